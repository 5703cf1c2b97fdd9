/*
 * Shows the scenes help layout as a fixed screen with no other behaviour.
 */
package com.ixvaren.android;

import android.os.Bundle;

import com.briralio.android.R;

public class SceneTabsHelpActivity extends BaseActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_scenes);
	}
}
