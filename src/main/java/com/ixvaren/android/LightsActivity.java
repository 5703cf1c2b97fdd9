/*
 * Tab screen for device categories: lights, climate, windows and help, each hosted as a child
 * activity under its own tab with an inflated text indicator.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.briralio.android.R;

public class LightsActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Reuses the same tab container layout as the home screen.
		this.setContentView(R.layout.lights);
		TabHost tabHost = this.getTabHost();

		tabHost.addTab(tabHost.newTabSpec("lightTab1")
				.setIndicator(createTabIndicator(R.string.lights))
				.setContent(new Intent(this, LightsTabLightActivity.class)));

		tabHost.addTab(tabHost.newTabSpec("lightTab2")
				.setIndicator(createTabIndicator(R.string.climate))
				.setContent(new Intent(this, LightsTabClimateActivity.class)));
		
		tabHost.addTab(tabHost.newTabSpec("lightTab3")
				.setIndicator(createTabIndicator(R.string.windows))
				.setContent(new Intent(this, LightsTabWindowsActivity.class)));		

		tabHost.addTab(tabHost.newTabSpec("lightTab5")
				.setIndicator(createTabIndicator(R.string.help))
				.setContent(new Intent(this, LightsTabsHelpActivity.class)));		
		

	}

	private View createTabIndicator(int textId) {
		
		View view = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
		// A zero resource id keeps the indicator text from the layout.
		if (textId != 0) {
			TextView textView = (TextView) view.findViewById(R.id.textTopTab);
			textView.setText(textId);
		}
		return view;
	}
	
}
