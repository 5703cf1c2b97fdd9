/*
 * Builds a table of the poll loop's devices in category 4, one row each with the device's id, name
 * and a checkbox, and adds a save button below it. Check states are tracked in sensorsSts by
 * device id, and every entry starts as false. The layout's main container receives the table first
 * and the button second.
 */
package com.ixvaren.android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.briralio.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BedSensors_AddRemoveTabActivity extends BaseActivity {

	/**
	 * Maps each listed device's id to whether its checkbox is checked. onCreate rebuilds it with
	 * every entry false, and devices that share an id would share one entry.
	 */
	private Map<Integer, Boolean> sensorsSts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bedsensors_addremove_tab);

		LinearLayout main = (LinearLayout) findViewById(R.id.main);

		// Choose devices of the sensor category
		List<Device> allSensors = Device.findDevicesByCategory(PollLoop
				.getInstance().getDevices(), 4);

		sensorsSts = new HashMap<Integer, Boolean>();

		TableLayout table = new TableLayout(this);
		// Stretching and shrinking all columns makes the three columns share the row width.
		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(true);

		TableRow tableTitleRow = new TableRow(this);
		TextView tabletitleLabel = new TextView(this);
		tabletitleLabel.setText(getResources().getString(R.string.android_lang_security_sensors));
		tabletitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		tabletitleLabel.setGravity(Gravity.CENTER);
		tabletitleLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		TableRow.LayoutParams tableTitleRowParams = new TableRow.LayoutParams();
		// The heading spans all three columns used by the rows below.
		tableTitleRowParams.span = 3;
		tableTitleRow.addView(tabletitleLabel, tableTitleRowParams );

		TableRow columnTitlesRow = new TableRow(this);
		TextView deviceidLabel = new TextView(this);
		deviceidLabel.setText(getResources().getString(R.string.android_lang_device) + " #");
		columnTitlesRow.addView(deviceidLabel);
		TextView devicenameLabel = new TextView(this);
		devicenameLabel.setText(getResources().getString(R.string.android_lang_device_name));
		columnTitlesRow.addView(devicenameLabel);
		TextView devicestatusLabel = new TextView(this);
		devicestatusLabel.setText(getResources().getString(R.string.android_lang_bed_sensor));
		columnTitlesRow.addView(devicestatusLabel);

		// The heading row comes first, then the column titles, then one row per device in list
		// order.
		table.addView(tableTitleRow);
		table.addView(columnTitlesRow);

		for (int i = 0; i < allSensors.size(); i++) {

			// One row for each device of this category
			final Device selected = allSensors.get(i);
			// Each sensor starts unchecked, matching setChecked(false) below.
			sensorsSts.put(selected.id, false);

			TableRow columnDeviceRow = new TableRow(this);
			TextView deviceid = new TextView(this);
			deviceid.setText(selected.id + "");	
			columnDeviceRow.addView(deviceid);
			
			TextView devicename = new TextView(this);
			devicename.setText(selected.name);
			columnDeviceRow.addView(devicename);
			
			final CheckBox devicestatus = new CheckBox(this);
			// The box is unchecked before its listener is attached, so this setting fires no
			// listener call.
			devicestatus.setChecked(false);
			columnDeviceRow.addView(devicestatus);
			devicestatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// selected is a new final variable on each pass, so each listener updates only
					// its own device's entry.
					sensorsSts.put(selected.id, isChecked);
				}
				
			});
			table.addView(columnDeviceRow);
		}

		main.addView(table);

		// Save button
		Button save = new Button(this);
		// Wrap-content parameters keep the button only as large as its label.
		save.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		save.setText(getResources().getString(R.string.android_lang_save));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("MIOS", "Save pressed");
			}
		});

		main.addView(save);
	}
}
