package com.ixvaren.android;

import android.os.Bundle;

import com.briralio.android.R;

/**
 * Static help page for the lights tabs; it only shows a layout.
 */
public class LightsTabsHelpActivity extends BaseActivity {
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_lights);
    }
}
