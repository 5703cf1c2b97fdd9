/*
 * Shows one fixed-size button for each entry in the static tab's buttons, for the device named in
 * the intent. Tapping one stores tv, tab and that button in TVSetupCodesetActivity's static fields
 * and opens it with the same device id. Callers must set tab before launch; tv is only passed
 * along.
 */
package com.ixvaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.TV;
import com.briralio.android.R;

public class TVSetupProgramActivity extends BaseActivity {
	
	public static TV.TVTab tab;
	public static TV tv;
	
	private int deviceID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_start_program_setup);
		
		deviceID = getIntent().getIntExtra(DEVICE_ID, 0);
		
		Device device = PollLoop.getInstance().getDevices().get(deviceID);
		TextView nameView = (TextView)findViewById(R.id.text_tv_name);
		nameView.setText(device.toString());
		
		ViewGroup buttonContainer = (ViewGroup)findViewById(R.id.button_container);
		
		for (TV.TVButton tvButton : tab.buttons) {
			Button button = new Button(this);
			button.setText(tvButton.toString());
			// LinearLayout.LayoutParams takes pixels, so each button is 160 by 75 pixels whatever
			// the screen density.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(160, 75);
			button.setLayoutParams(layoutParams);
			// A new listener per button, so each one carries its own TVButton.
			ButtonClickListener listener = new ButtonClickListener();
			listener.button = tvButton;
			button.setOnClickListener(listener);
			buttonContainer.addView(button);
		}
		
		buttonContainer.requestLayout();
		
		Button buttonStop = (Button)findViewById(R.id.button_cancel);
		buttonStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private class ButtonClickListener implements View.OnClickListener {
		
		public TV.TVButton button;

		@Override
		public void onClick(View v) {
			// These are assigned before startActivity so they are in place when the next screen is
			// created.
			TVSetupCodesetActivity.tv = tv;
			TVSetupCodesetActivity.tab = tab;
			TVSetupCodesetActivity.button = button;
			Intent intent = new Intent(TVSetupProgramActivity.this, TVSetupCodesetActivity.class);
			intent.putExtra(DEVICE_ID, deviceID);
			startActivity(intent);
		}
	}
}
