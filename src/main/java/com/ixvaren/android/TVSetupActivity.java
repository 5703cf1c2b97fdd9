/*
 * Shows the setup screen for one device, looked up in the poll loop by the id in the intent. It
 * reads the remote and the tab from the AVTVTabsActivity instance while that activity still shows
 * the panel that opened setup. The program-mode button hands both to TVSetupProgramActivity
 * through its static fields, then starts it with the same device id.
 */
package com.ixvaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.TV;
import com.briralio.android.R;

/**
 * Setup of an infrared TV, opened from a remote panel's setup button. Program mode lists the
 * buttons of the panel that setup was opened from.
 */
public class TVSetupActivity extends BaseActivity {

	/**
	 * Taken from the intent, with 0 when absent, and passed on to program mode.
	 */
	private int deviceId;

	private TV tv;

	private TV.TVTab tab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tv_setup);

		deviceId = getIntent().getIntExtra(DEVICE_ID, 0);
		Device device = PollLoop.getInstance().getDevices().get(deviceId);

		// The panel that opened setup is the remote host's current tab. Its tab and the loaded
		// remote are read now, while the host still holds them.
		AVTVTabsActivity host = AVTVTabsActivity.getInstance();
		// The cast throws ClassCastException unless the host's current tab is a panel tab
		// activity.
		AVTVTabsPanelTabActivity panel = (AVTVTabsPanelTabActivity) host.getCurrentActivity();
		tab = (TV.TVTab) panel.getIntent().getSerializableExtra(AVTVTabsPanelTabActivity.TAB_OBJECT);
		tv = host.getTv();

		TextView textName = (TextView) findViewById(R.id.text_tv_name);
		// The device lookup is not checked, so a device missing from the poll loop fails here.
		textName.setText(device.toString());

		Button buttonProgramMode = (Button) findViewById(R.id.button_program_mode);
		buttonProgramMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startProgramMode();
			}
		});
	}

	/**
	 * TVSetupProgramActivity reads the panel and the remote from its static fields, so they are
	 * set before it starts.
	 */
	private void startProgramMode() {
		TVSetupProgramActivity.tv = tv;
		TVSetupProgramActivity.tab = tab;
		Intent intent = new Intent(this, TVSetupProgramActivity.class);
		// The device id travels in the intent, while the remote and tab travel through the static
		// fields.
		intent.putExtra(DEVICE_ID, deviceId);
		startActivity(intent);
	}
}
