/*
 * Displays the static help layout as a tab page, with no other logic.
 */
package com.ixvaren.android;

import android.os.Bundle;

import com.briralio.android.R;

public class SecurityTabsHelpActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_cameras);
	}
}
