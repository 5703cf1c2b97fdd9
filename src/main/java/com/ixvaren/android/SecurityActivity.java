/*
 * Builds a four-tab screen in which each tab hosts its own activity (camera, lock, sensors, help),
 * started through an Intent. Every tab label comes from createTabIndicator, which uses one shared
 * custom layout. Tabs appear in the order they are added.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.briralio.android.R;

public class SecurityActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab);

		TabHost tabHost = getTabHost(); // The activity TabHost
		// One TabSpec variable is reassigned for each tab, so addTab must run right after each
		// assignment, before the next spec replaces it.
		TabHost.TabSpec spec; // Reusable TabSpec for each tab


		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("lightTab1").setIndicator(createTabIndicator(R.string.camera)).setContent(new Intent(this, CameraActivity.class));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("lightTab2").setIndicator(createTabIndicator(R.string.lock)).setContent(new Intent(this, SecurityTabsLockActivity.class));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("lightTab3").setIndicator(createTabIndicator(R.string.sensors)).setContent(new Intent(this, SecurityTabsSensorsActivity.class));
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("lightTab4").setIndicator(createTabIndicator(R.string.help)).setContent(new Intent(this, SecurityTabsHelpActivity.class));
		tabHost.addTab(spec);
	}

	private View createTabIndicator(int title) {
		final View view = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
		// A title of 0 is not a string resource, so the indicator keeps whatever text its layout
		// defines.
		if (title != 0) {
			TextView title_view = (TextView) view.findViewById(R.id.textTopTab);
			title_view.setText(title);
		}
		return view;
	}
}
