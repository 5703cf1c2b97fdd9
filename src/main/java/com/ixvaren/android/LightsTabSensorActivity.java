/*
 * Lists humidity, temperature, light and power meter sensors, and renders each as a read-only row
 * with the device name, state and one labelled reading. The reading's settings key and label are
 * chosen from the device's category.
 */
package com.ixvaren.android;

import android.view.View;
import android.widget.TextView;

import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.briralio.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LightsTabSensorActivity extends DeviceViewActivity {

	private String errorMessage ="";
	
	@Override
	protected List<Device> getDeviceList() {
		// The list is grouped by category in the order humidity, temperature, light, power meter,
		// which is the order the rows appear in.
		List<Device> allSensors = new ArrayList<Device>();
		Map<Integer, Device> allDevices = PollLoop.getInstance().getDevices();

		// Humidity
		List<Device> humiditySensors = Device.findDevicesByCategory(allDevices, 16);
		allSensors.addAll(humiditySensors);

		// Temperature
		List<Device> temperatureSensor = Device.findDevicesByCategory(allDevices, 17);
		allSensors.addAll(temperatureSensor);
		
		// Light
		List<Device> lightSensors = Device.findDevicesByCategory(allDevices, 18);
		allSensors.addAll(lightSensors);
		
		// Power Meter
		List<Device> powerMeterSensors = Device.findDevicesByCategory(allDevices, 21);
		allSensors.addAll(powerMeterSensors);

		return allSensors;
	}

	@Override
	protected View renderDevice(Device device) {
		View sensorItemView = getLayoutInflater().inflate(R.layout.sensor_item, null);
		setDeviceNameAndState(sensorItemView, device);

		TextView valueView = (TextView)sensorItemView.findViewById(R.id.text_sensor_value);
		
		String keyName = null;
		int keyText = 0;
		// Maps the category to the settings key holding the reading and the string resource used
		// as its label.
		switch (device.category) {
		case 16:
			keyName = "humidity";
			keyText = R.string.humidity;
			break;
		case 17:
			keyName = "temperature";
			keyText = R.string.temperature;
			break;
		case 18:
			keyName = "light";
			keyText = R.string.light;
			break;
		case 21:
			keyName = "watts";
			keyText = R.string.watts;
			break;
		}
		
		// get the proper value for the sensor
		String keyValue = "0";
		// The reading shows "0" when the device has no value under the chosen key.
		if(keyName != null && device.settings.containsKey(keyName)) {
			keyValue = device.settings.get(keyName);
		}
		
		String value = getResources().getString(keyText) + ": " + keyValue;
		valueView.setText(value);

		return sensorItemView;
	}
	
	   /**
	    * Drops "ERROR" and the one character after it from errorMessage, then shows the rest in an
	    * alert. It must run on the UI thread.
	    */
	   final Runnable showAlertFromThread = new Runnable() {
			@Override
			public void run() {
				if(errorMessage.startsWith("ERROR")){
					errorMessage = errorMessage.substring(6);
				}
				showAlert("ERROR", ""+errorMessage);
			}
		};


}
