/*
 * Shows a plain list of three security categories and opens the matching activity when one is
 * tapped. The click handler maps the list position to an activity class, so the order of the
 * categories array and the switch cases must stay aligned.
 */
package com.ixvaren.android;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briralio.android.R;

public class SecurityListActivity extends BaseActivity {
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameras);

		ListView listviewCameras = (ListView ) findViewById(R.id.listview_cameras);

		Resources res = getResources();
		// The order here fixes positions 0, 1 and 2, which the click switch below relies on. An
		// item added without a matching case does nothing when tapped, because intent stays null.
		final String[] categories = new String[] {res.getString(R.string.camera), res.getString(R.string.lock), res.getString(R.string.security_sensor)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories);
		listviewCameras.setAdapter(adapter);
		listviewCameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = null;
				switch (position) {
					case 0:
						// Show Cameras View
						intent = new Intent(SecurityListActivity.this, CameraActivity.class);
						break;
					case 1:
						intent = new Intent(SecurityListActivity.this, SecurityTabsLockActivity.class);
						// Show Locks View
						break;
					case 2:
						intent = new Intent(SecurityListActivity.this, SecurityTabsSensorsActivity.class);
						// Show Security Sensors View
						break;
				}
				if (intent != null)  startActivity(intent);
			}
		});

	}
}
