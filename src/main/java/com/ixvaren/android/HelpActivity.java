/*
 * Screen that only runs the base setup and sets no layout.
 */
package com.ixvaren.android;

import android.os.Bundle;

public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
}
