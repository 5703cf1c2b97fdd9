/*
 * Lists the devices that Device.findPlugins picks from the poll loop's current map. Each device
 * gets a row whose button opens the bed sensor plugin screen for that device.
 */
package com.ixvaren.android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

import java.util.List;
import java.util.Map;

public class PluginsActivity extends DeviceViewActivity {
	
	private String errorMessage = "";

	protected List<Device> getDeviceList() {
		Map<Integer, Device> devices = PollLoop.getInstance().getDevices();
		return Device.findPlugins(devices);
	}
	
	/**
	 * plugin is final so the click listener can capture it and read its id when the button is
	 * pressed.
	 */
	protected View renderDevice(final Device plugin) {
		ViewGroup pluginView = (ViewGroup) getLayoutInflater().inflate(R.layout.plugin_item, null);

		setDeviceNameAndState(pluginView, plugin);

		final ProgressBar progressLoading = (ProgressBar) pluginView.findViewById(R.id.progress_loading);
		final Runnable hideProgressIconTask = new Runnable() {
			public void run() {
				progressLoading.setVisibility(View.GONE);
			}
		};
		final Runnable showAlertFromThread = new Runnable() {
			public void run() { 
				if (errorMessage.startsWith("ERROR")) {
					errorMessage = errorMessage.substring(6);
				}
				showAlert("ERROR", "" + errorMessage);
			}
		};
		
		Button switchButton = (Button) pluginView.findViewById(R.id.buttonSwitch);
		switchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent myIntent = new Intent(PluginsActivity.this, Plugin_BedSensorsActivity.class);
				Settings.getInstance();
				// The selected id is passed in a static Settings field, not in the intent. It is
				// set before startActivity, and the next selection overwrites it.
				Settings.SELECTED_PLUGIN = plugin.id;
				startActivity(myIntent);
			}
		});
		
		return pluginView;
	}
}
