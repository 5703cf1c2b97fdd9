/*
 * Gathers devices of categories 16, 17, 18, 21 and 4 from the poll loop into one list and renders
 * a row for each. Categories 17, 16 and 21 show a reading taken from the device settings. Every
 * other category gets a tripped/armed row whose toggle sends an Armed variable change on a
 * background thread. Errors come back through the shared errorMessage field and an alert posted to
 * the UI thread, and the progress bar is hidden afterwards.
 */
package com.ixvaren.android;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.briralio.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SecurityTabsSensorsActivity extends DeviceViewActivity {
	@Override
	protected List<Device> getDeviceList() {
		// The result holds category 16 first, then 17, 18, 21 and 4, each group in the order
		// findDevicesByCategory returns it.
		List<Device> allSensors = new ArrayList<Device>();

		Map<Integer,Device> allDevices = PollLoop.getInstance().getDevices();
		List<Device> humiditySensors = Device.findDevicesByCategory(allDevices, 16);
		allSensors.addAll(humiditySensors);
		List<Device> temperatureSensor = Device.findDevicesByCategory(allDevices, 17);
		allSensors.addAll(temperatureSensor);
		List<Device> lightSensors = Device.findDevicesByCategory(allDevices, 18);
		allSensors.addAll(lightSensors);
		List<Device> powerMeterSensors = Device.findDevicesByCategory(allDevices, 21);
		allSensors.addAll(powerMeterSensors);
		List<Device> sensors = Device.findDevicesByCategory(allDevices, 4);
		allSensors.addAll(sensors);

		return allSensors;
	}

	private String errorMessage = "";
	
	/**
	 * Runs on the UI thread after a worker has stored the failing response in errorMessage.
	 */
	final Runnable showAlertFromThread = new Runnable() {
	    public void run() {
	        // Strips "ERROR" and the next character, so "ERROR:no route" is shown as "no route".
	        if (errorMessage.startsWith("ERROR")) {
	            errorMessage = errorMessage.substring(6);
	        }
	        showAlert("ERROR", "" + errorMessage);
	    }
	};

	@Override
	protected View renderDevice(final Device device) {
		View view;
		// Only 17, 16 and 21 get the reading row. Category 18, category 4 and anything else fall
		// through to the tripped/armed row.
		if (device.category == 17 ||
				device.category == 16 ||
				device.category == 21) {
			view = getLayoutInflater().inflate(R.layout.temperature_sensor_item, null);
			ImageView device_status_image = (ImageView)view.findViewById(R.id.device_status_image);
			device_status_image.setImageResource(R.drawable.device_default);
			if (device.category == 17) {
				device_status_image.setImageResource(R.drawable.device_temperature_sensor);
			} else if (device.category == 16) {
				device_status_image.setImageResource(R.drawable.device_humidity_sensor);
			} else if (device.category == 21) {
				device_status_image.setImageResource(R.drawable.device_power_meter);
			}

			setDeviceNameAndState(view, device);

			TextView valueText = (TextView) view.findViewById(R.id.value_text);
			switch (device.category) {
				case 17: {
					String val = device.settings.get("temperature");
					// A missing reading is shown as "0" rather than left blank.
					if (val==null) val="0";
					valueText.setText(val);
				}
				break;
				case 16: {
					String val = device.settings.get("humidity");
					if (val==null) val="0";
					valueText.setText(val);
				}
				break;
				case 21: {
					String val = device.settings.get("watts");
					String val2 = device.settings.get("kwh");
					// Each missing part becomes "0". For example, watts "120" with no kwh value
					// gives "120 watts   0 kwh".
					if (val==null) val="0";
					if (val2==null) val2="0";
					valueText.setText(val+ " watts   " + val2 + " kwh");
				}
				break;
			}
			return view;
		}

		view = getLayoutInflater().inflate(R.layout.security_sensor_item, null);
		setDeviceNameAndState(view, device);

		int trip = 0;
		// Only a parsed value of exactly 1 counts as tripped. A missing or unparsable value leaves
		// trip at 0.
		if (device.settings.containsKey("tripped")) {
			try {
				trip = Integer.parseInt(device.settings.get("tripped"));
			}catch (java.lang.NumberFormatException e) {}
		}

		TextView trippedText = (TextView) view.findViewById(R.id.is_tripped);
		boolean tripped  = (trip==1);
		if (tripped) {
			trippedText.setText(R.string.android_lang_tripped);
			trippedText.setTextColor(Color.RED);
		} else {
			trippedText.setText(R.string.android_lang_not_tripped);
			trippedText.setTextColor(Color.WHITE);
		}

		final ToggleButton armButton = (ToggleButton) view.findViewById(R.id.buttonSwitch);
		int arm = 0;
		// The same rule applies here: anything other than 1 leaves the toggle unchecked.
		if (device.settings.containsKey("armed")) {
			try {
				arm = Integer.parseInt(device.settings.get("armed"));
			}catch (java.lang.NumberFormatException e) {}
		}

		boolean armed = (arm==1);
		armButton.setChecked(armed);
		
		ImageView device_status_image = (ImageView)view.findViewById(R.id.device_status_image);
		// Four icons cover the combinations: tripped and armed, tripped and bypassed, and the two
		// untripped counterparts.
		if (tripped) {
			if (armed) {
				device_status_image.setImageResource(R.drawable.device_arm_triggered);
			} else {
				device_status_image.setImageResource(R.drawable.device_bypass_triggered);
			}
		} else {
			if (armed) {
				device_status_image.setImageResource(R.drawable.device_arm_nottriggered);
			} else {
				device_status_image.setImageResource(R.drawable.device_bypass_nottriggered);
			}
		}


		final ProgressBar progressLoading = (ProgressBar) view.findViewById(R.id.progress_loading);

		final Runnable hideProgressIconTask = new Runnable() {
			@Override
			public void run() {
				progressLoading.setVisibility(View.GONE);
			}
		};

		// This is captured at render time, so each click asks for the opposite of the drawn state:
		// armed rows send Value=0 and unarmed rows send Value=1.
		final boolean wasArmed = armed;
		armButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressLoading.setVisibility(View.VISIBLE);
				// A ToggleButton flips its own checked state before onClick runs. This reverts it,
				// so the toggle keeps showing the last rendered state, not the requested one.
				armButton.setChecked(wasArmed);
				Thread thread = new Thread() {
					public void run() {
						// Sends a "variableset" request with an empty action name that sets the
						// device's Armed variable.
						String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().getEngine(),
								"variableset",
								"urn:micasaverde-com:serviceId:SecuritySensor1",
								"",
								("DeviceNum=" + device.id +"&Variable=Armed" +
										"&Value=" +
										(wasArmed?"0":"1")));
                        
                        if (response.startsWith("ERROR")) {
                            errorMessage = response;
                            runOnUiThread(showAlertFromThread);
                        }
                        
						// The progress bar is hidden whether or not an error alert was posted.
						runOnUiThread(hideProgressIconTask);
					}
				};
				thread.start();
			}
		});
		return view;
	}
}
