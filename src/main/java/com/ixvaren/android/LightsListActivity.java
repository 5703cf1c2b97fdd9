/*
 * List screen offering four device categories; tapping one opens that category's activity,
 * including the sensor screen, which has no tab in the tabbed lights screen.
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

public class LightsListActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);    
    setContentView(R.layout.lights2);
    ListView listviewLight = (ListView) findViewById(R.id.listview_lights);
    
    Resources res = getResources();
    // The order here must match the switch cases below: position 0 is lights, 1 climate, 2
    // windows, 3 sensors. Reordering one without the other opens the wrong screen.
    String[] categories = new String[] { 
        res.getString(R.string.lights), res.getString(R.string.climate), 
        res.getString(R.string.windows), res.getString(R.string.sensors) 
    };
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories);
    listviewLight.setAdapter(adapter);
    listviewLight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        switch (position) {
        case 0: // lights
          intent = new Intent(LightsListActivity.this, LightsTabLightActivity.class);
          break;
        case 1: // climate
          intent = new Intent(LightsListActivity.this, LightsTabClimateActivity.class);
          break;
        case 2: // windows
          intent = new Intent(LightsListActivity.this, LightsTabWindowsActivity.class);
          break;
        case 3: // sensors
          intent = new Intent(LightsListActivity.this, LightsTabSensorActivity.class);
          break;
        }
        // A position outside 0 to 3 leaves intent null, so nothing is started.
        if (intent != null)
          startActivity(intent);
      }
    });
  }
}
