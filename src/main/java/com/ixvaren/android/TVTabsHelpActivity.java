/*
 * Displays the TV help layout and has no other state or behavior.
 */
package com.ixvaren.android;

import android.os.Bundle;

import com.briralio.android.R;

public class TVTabsHelpActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help_tvs);
	}
}
