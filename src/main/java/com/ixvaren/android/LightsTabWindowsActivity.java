/*
 * Builds one row per window-covering device for a device list screen: getDeviceList picks the
 * devices from the poll loop's current map, and renderDevice inflates and wires up a row for each.
 * Every control shows a spinner, sends one lu_action request to the back end on a new thread, and
 * resets its widget to the state read when the row was rendered, leaving the next poll to show the
 * real result. Worker threads report a failure by storing the response in errorMessage and posting
 * showAlertFromThread to the UI thread.
 */
package com.ixvaren.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.briralio.android.R;

import java.util.List;
import java.util.Map;

public class LightsTabWindowsActivity extends DeviceViewActivity {
	
	/**
	 * A worker thread writes this field just before it posts showAlertFromThread, so the alert
	 * shows the latest failed response. Every row on this screen shares the field.
	 */
	private String errorMessage = "";
	final Runnable showAlertFromThread = new Runnable() {
		public void run() { 
			// Drops the first six characters, which are the "ERROR" prefix and the one character
			// after it, so a response such as "ERROR:timeout" is shown as "timeout".
			if (errorMessage.startsWith("ERROR")) {
				errorMessage = errorMessage.substring(6);
			}
			showAlert("ERROR", "" + errorMessage);
		}
	};

	protected List<Device> getDeviceList() {
		Map<Integer, Device> devices = PollLoop.getInstance().getDevices();
		// category 8: window coverings
		return Device.findDevicesByCategory(devices, 8);
	}
	
	protected View renderDevice(Device window) {
		ViewGroup windowView = (ViewGroup) getLayoutInflater().inflate(R.layout.windows_item, null);

		ImageView device_status_image = (ImageView) windowView.findViewById(R.id.device_status_image);
		device_status_image.setImageResource(R.drawable.device_window_covering);

		setDeviceNameAndState(windowView, window);

		final ProgressBar progressLoading = (ProgressBar) windowView.findViewById(R.id.progress_loading);
		final Runnable hideProgressIconTask = new Runnable() {
			public void run() {
				progressLoading.setVisibility(View.GONE);
			}
		};
		 		
		final ToggleButton switchButton = (ToggleButton) windowView.findViewById(R.id.buttonSwitch);
		// A missing "status" key leaves the value at 0. A value that is not an integer makes
		// parseInt throw NumberFormatException out of renderDevice.
		int status = 0;
		if (window.settings.containsKey("status")) {
			status = Integer.parseInt(window.settings.get("status"));
		} 
		// This is a snapshot taken when the row is rendered. The listeners below compare against
		// it, not against the live device, so it stays fixed until the row is rendered again.
		final int currentStatus = status;

		final SeekBar seekLevel = (SeekBar) windowView.findViewById(R.id.seek_light_level);
		int level = 0;
		if (window.settings.containsKey("level")) {
			level = Integer.parseInt(window.settings.get("level"));
		} 
		final int currentLevel = level;
		// The switch reads as on for any level above 0: level 40 checks it, and level 0 leaves it
		// off.
		switchButton.setChecked(currentLevel > 0);
		seekLevel.setProgress(currentLevel);
		seekLevel.setVisibility(View.VISIBLE);
		
        seekLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			// Only the end of a drag sends a command. Progress changes during the drag are
			// ignored, so one gesture makes one request.
			public void onStopTrackingTouch(SeekBar seekBar) { 
				progressLoading.setVisibility(View.VISIBLE);
				
				// The value is read on the UI thread and captured as final, so the worker thread
				// sends the position where the drag ended.
				final int newValue = seekBar.getProgress();
				Thread userThread = new Thread() {
					public void run() {
						String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().getEngine(), "lu_action", 
								"urn:upnp-org:serviceId:Dimming1", 
								"SetLoadLevelTarget", 
								"DeviceNum=" + window.id + "&newLoadlevelTarget=" + newValue);
						if (response.startsWith("ERROR")) {
							errorMessage = response;
							runOnUiThread(showAlertFromThread);
						}
						// This is posted after any alert, so the spinner is hidden whether the
						// request succeeded or failed.
						runOnUiThread(hideProgressIconTask);
					}
				};
				userThread.start();

				// For example, with a stored level of 40 and a drag to 75, the request sends 75
				// while the bar jumps back to 40.
				seekBar.setProgress(currentLevel); // show current progress and update by next poll
			}
		});

		switchButton.setOnClickListener(new View.OnClickListener() {
			// The ToggleButton has already flipped itself when this runs, so its checked state is
			// reset to match the rendered level.
			public void onClick(View v) {
				// show current level and update by next poll
				switchButton.setChecked(currentLevel > 0);
				progressLoading.setVisibility(View.VISIBLE);	
				Thread userThread = new Thread() {
					public void run() {
						// Toggles by level: any level above 0 sends 0, and a level of 0 sends 100.
						// So a level of 30 becomes 0, and a level of 0 becomes 100.
						String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().getEngine(), 
								"lu_action", 
								"urn:upnp-org:serviceId:Dimming1", 
								"SetLoadLevelTarget", 
								"DeviceNum=" + window.id + "&newLoadlevelTarget=" + ((currentLevel > 0) ? 0 : 100));
						
						if (response.startsWith("ERROR")) {
							errorMessage = response;
							runOnUiThread(showAlertFromThread);
						}
						runOnUiThread(hideProgressIconTask);
					}
				};
				userThread.start();
			}
		});
		
		Button up_button = (Button) windowView.findViewById(R.id.button_window_up);
		up_button.setOnClickListener(new View.OnClickListener(){
			
			// Up, Down and Stop follow the same pattern and differ only in the WindowCovering1
			// action name. Each resets the switch to on only when the rendered status is 1.
			@Override
			public void onClick(View v) {
				// show current status and update by next poll
				switchButton.setChecked(currentStatus == 1);
				progressLoading.setVisibility(View.VISIBLE);	
				Thread userThread = new Thread() {
					public void run() {
					   String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().getEngine(), 
						                   "lu_action", 
										   "urn:upnp-org:serviceId:WindowCovering1", 
										   "Up", 
										   "DeviceNum=" + window.id);
					   if (response.startsWith("ERROR")) {
						   errorMessage = response;
						   runOnUiThread(showAlertFromThread);
					   }
					   runOnUiThread(hideProgressIconTask);
					}
				};
				userThread.start();
			}
		});
		
		 Button down_button = (Button) windowView.findViewById(R.id.button_window_down);
		 down_button.setOnClickListener(new View.OnClickListener(){
					
						@Override
						public void onClick(View v) {
							// show current status and update by next poll
							switchButton.setChecked(currentStatus == 1);
							progressLoading.setVisibility(View.VISIBLE);	
							Thread userThread = new Thread() {
								public void run() {
								   String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().getEngine(), 
									                   "lu_action", 
													   "urn:upnp-org:serviceId:WindowCovering1", 
													   "Down", 
													   "DeviceNum=" + window.id);
								   if (response.startsWith("ERROR")) {
									   errorMessage = response;
									   runOnUiThread(showAlertFromThread);
								   }
								   runOnUiThread(hideProgressIconTask);
								}
							};
							userThread.start();
						}
		 });
		 
		 Button stop_button = (Button) windowView.findViewById(R.id.button_window_stop);
		 stop_button.setOnClickListener(new View.OnClickListener(){
				
					@Override
					public void onClick(View v) {
						// show current status and update by next poll
						switchButton.setChecked(currentStatus == 1);
						progressLoading.setVisibility(View.VISIBLE);	
						Thread userThread = new Thread() {
							public void run() {
							   String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().getEngine(), 
								                   "lu_action", 
												   "urn:upnp-org:serviceId:WindowCovering1", 
												   "Stop", 
												   "DeviceNum=" + window.id);
							   if (response.startsWith("ERROR")) {
								   errorMessage = response;
								   runOnUiThread(showAlertFromThread);
							   }
							   runOnUiThread(hideProgressIconTask);
							}
						};
						userThread.start();
					}
	     });
		
		return windowView;
	}
}
