/*
 * Shows a menu list of three entries (camera, lock, security) and opens CameraActivity when the
 * first entry is tapped. The other positions build no intent, so tapping them does nothing.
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

public class CameraListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cameras);
		
		final ListView listviewCameras = (ListView) findViewById(R.id.listview_cameras);
		
		Resources res = getResources();
		String [] items = new String[]{res.getString(R.string.camera), res.getString(R.string.lock), res.getString(R.string.security)};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		listviewCameras.setAdapter(adapter);
		
		listviewCameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				// Start another activity
				Intent intent = null;
				
				// Positions follow the order of items. Any new entry needs its own case here, or
				// its intent stays null and the tap is ignored.
				switch(position) {
				case 0:
					intent = new Intent(CameraListActivity.this, CameraActivity.class);
					break;
				}
				
				if (null != intent)
					startActivity(intent);
			}
		});
	}
}
