/*
 * Shows and edits one setting of the device chosen in Settings.SELECTED_PLUGIN. The edit box is
 * filled from the device's stored "seconds_2b_tripped" value, and pressing Save sends the typed
 * text to the controller as a variable-set request built from the poll loop's address.
 */
package com.ixvaren.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

public class BedSensors_AdvancedTabActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bedsensors_advanced_tab);
		
		// The device is looked up in the poll loop's current device list, and the code below uses
		// it without a null check.
		final Device device = Device.findDeviceById(PollLoop.getInstance().getDevices(), Settings.SELECTED_PLUGIN);
		
		final EditText edittext = (EditText) findViewById(R.id.editText1);
		// When the setting is absent the box shows "0".
		if (device.settings.containsKey("seconds_2b_tripped"))
			edittext.setText(device.settings.get("seconds_2b_tripped"));
		else
			edittext.setText("0");
		
		Button save = (Button)findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newVal = edittext.getText().toString();
			
		        // The typed text is appended to the query exactly as entered, and the response
		        // from fetchURL is not used here.
		        String url = PollLoop.getInstance().getAddress() + "/data_request?id=variableset&DeviceNum="+
		        device.id + "&serviceId=urn:micasaverde-com:serviceId:BedSensors1&Variable=Seconds2bTripped&Value=" + newVal;
		        BackEnd.fetchURL(url);
				
			}
		});

		
		
	}

}
