/*
 * Builds the bed sensor screen entirely in code rather than from a layout file. The screen is a
 * table with two rows: a bold, centred title row whose single label spans four cells, and a header
 * row with four column labels for device number, name, armed and tripped. All label texts come
 * from string resources, so they follow the app's language. No other rows are added here, and once
 * the table is complete it replaces the activity's content.
 */
package com.ixvaren.android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.briralio.android.R;

public class BedSensors_BedSensorsTabActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);

		// Setup the UI
		
		// TABLE
		TableLayout table = new TableLayout(this);
		// Stretching and shrinking every column together makes the four header columns share the
		// screen width, neither leaving a gap nor overflowing.
		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(true);

		// TITLE ROW
		// Row that contains the title of page
		TableRow tableTitleRow = new TableRow(this);
		
		// Displays Title
		TextView tabletitleLabel = new TextView(this);
		tabletitleLabel.setText(getResources().getString(R.string.android_lang_bed_sensors));
		tabletitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tabletitleLabel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tabletitleLabel.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
	        
		// Set title to take up 4 cells
		TableRow.LayoutParams tableTitleRowParams = new TableRow.LayoutParams();
		// A span of 4 matches the four column labels added below, so the title is centred across
		// the whole table width.
		tableTitleRowParams.span = 4;

		tableTitleRow.addView(tabletitleLabel,tableTitleRowParams);
		
		// Row that contains labels
		TableRow columnTitlesRow = new TableRow(this);
		// This background marks the header row off from the title above it.
		columnTitlesRow.setBackgroundResource(R.drawable.toptab_selected);

		// Device #
		TextView deviceidLabel = new TextView(this);
		deviceidLabel.setText(getResources().getString(R.string.android_lang_device) + " #");
		columnTitlesRow.addView(deviceidLabel);

		// Device Name
		TextView devicenameLabel = new TextView(this);
		devicenameLabel.setText(getResources().getString(R.string.android_lang_device_name));
		columnTitlesRow.addView(devicenameLabel);

		// Armed
		TextView devicearmedLabel = new TextView(this);
		devicearmedLabel.setText(getResources().getString(R.string.android_lang_armed));
		columnTitlesRow.addView(devicearmedLabel);

		// Tripped
		TextView devicetrippedLabel = new TextView(this);
		devicetrippedLabel.setText(getResources().getString(R.string.android_lang_tripped));
		columnTitlesRow.addView(devicetrippedLabel);

		
		// Adding the rows
		table.addView(tableTitleRow);
		table.addView(columnTitlesRow);
		
		// Both rows must be added before this call, because the table itself becomes the whole
		// content view.
		setContentView(table);
	}

	
	

}
