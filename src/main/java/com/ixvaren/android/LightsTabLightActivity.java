/*
 * Builds one row for each light, with an on/off toggle, a status icon and, for dimmable lights, a
 * level seek bar. Each change starts a background thread that sends a lu_action request through
 * BackEnd, and it shows the row's progress bar until the reply is handled. The toggle and the seek
 * bar go back to the polled values right away, so the row shows the light's reported state. An
 * ERROR reply is kept in errorMessage and shown by a per-row runnable on the UI thread.
 */
package com.ixvaren.android;

import android.view.View;
import android.view.ViewGroup;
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

public class LightsTabLightActivity extends DeviceViewActivity {
	/**
	 * Worker threads write this when a request fails, and the alert runnable reads and trims it on
	 * the UI thread. All rows share it.
	 */
	private String errorMessage ="";

	@Override
	protected List<Device> getDeviceList() {
		Map<Integer, Device> allDevices = PollLoop.getInstance().getDevices();
		return Device.findLights(allDevices);
	}

	@Override
	protected View renderDevice(final Device light) {
		ViewGroup lightItemView = (ViewGroup) getLayoutInflater().inflate(R.layout.light_item_dimmable, null);
        setDeviceNameAndState(lightItemView, light);
        final ProgressBar progressLoading = (ProgressBar) lightItemView.findViewById(R.id.progress_loading);
        
        // This task will be run at the ui thread to finish the progress icon
		final Runnable hideProgressIconTask = new Runnable() {
			@Override
			public void run() {
				progressLoading.setVisibility(View.GONE);
			}
		};
		final Runnable showAlertFromThread = new Runnable() {
			@Override
			public void run() {
				if(errorMessage.startsWith("ERROR")){
					// Drops "ERROR" and the one character after it before the message is shown.
					errorMessage = errorMessage.substring(6);
				}
				showAlert("ERROR", ""+errorMessage);
			}
		};
		
        final ToggleButton switchButton = (ToggleButton)lightItemView.findViewById(R.id.buttonSwitch);
        // Status defaults to 0 when the setting is absent.
        int status = 0;
        if(light.settings.containsKey("status")) {
        	status = Integer.parseInt(light.settings.get("status"));
        }
        
        ImageView device_status_image = (ImageView) lightItemView.findViewById(R.id.device_status_image);
        // Any non-zero status shows the lit icon, but the switch is checked only for exactly 1.
        if(status==0){//0%
        	device_status_image.setImageResource(R.drawable.device_binary_0);
        } else {//100%
        	device_status_image.setImageResource(R.drawable.device_binary_1);
        }
        
        
        final int originalStatus = status;
        switchButton.setChecked(status == 1);
        
        SeekBar seekLevel = (SeekBar) lightItemView.findViewById(R.id.seek_light_level);
        // Check if the light is dimmable
        if(light.category==2) { // Light is dimmable, level is valid
        	int level = 0;
	        if(light.settings.containsKey("level")) {
			   	level = Integer.parseInt(light.settings.get("level"));
			}
	        
	        // The icon is chosen by quarter: level 0 exactly shows the 0 image, level 30 shows the
	        // 50 image, and anything above 75 shows the 100 image.
	        if(level==0){//0%
	        	device_status_image.setImageResource(R.drawable.device_dimmable_0);
	        }else if(level<=25){//25%
	        	device_status_image.setImageResource(R.drawable.device_dimmable_25);
	        }else if(level<=50){//50%
	        	device_status_image.setImageResource(R.drawable.device_dimmable_50);
	        }else if(level<=75){//75%
	        	device_status_image.setImageResource(R.drawable.device_dimmable_75);
	        }else{//100%
	        	device_status_image.setImageResource(R.drawable.device_dimmable_100);
	        }
        	
        	final int originalLevel=level;
            seekLevel.setProgress(level);
            seekLevel.setVisibility(View.VISIBLE);
            seekLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        		@Override
        		public void onStopTrackingTouch(SeekBar seekBar) {
        			progressLoading.setVisibility(View.VISIBLE);
        			
        			// The chosen level is read before the bar is reset below.
        			final int newValue = seekBar.getProgress();
        			
        			Thread thread = new Thread() {
	        			public void run() {
	        				String response = BackEnd.sendServiceActionWithResponse(
		        					PollLoop.getInstance().getEngine(),
		        					"lu_action",
		        					"urn:upnp-org:serviceId:Dimming1",
		        					"SetLoadLevelTarget",
		        					"DeviceNum=" + light.id +
		        					"&newLoadlevelTarget=" + newValue);
	        				if(response.startsWith("ERROR")) {
	        					errorMessage = response;
	        					runOnUiThread(showAlertFromThread);
	        				}
	        				runOnUiThread(hideProgressIconTask);			
	        			}
	        		};
        			thread.start();
        			// The bar snaps back to the polled level as soon as the request starts, so it
        			// never shows a value the light has not reported.
        			seekBar.setProgress(originalLevel);
        		}
        		@Override
        		public void onStartTrackingTouch(SeekBar seekBar) {}
        		@Override
        		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}        			
        	} );
        } else {
        	// Lights that are not dimmable hide the seek bar and keep only the switch.
        	seekLevel.setVisibility(View.GONE);
        }
        
        switchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Until the new state arrives, keep the switch at the original state
				// captured in originalStatus, so it cannot get out of sync with the light
				switchButton.setChecked(originalStatus==1);
				progressLoading.setVisibility(View.VISIBLE);
				Thread thread = new Thread() {
					public void run() {
						String response = BackEnd.sendServiceActionWithResponse(
		      				PollLoop.getInstance().getEngine(),
		      				"lu_action",
		      				"urn:upnp-org:serviceId:SwitchPower1",
		      				"SetTarget",
		      				"DeviceNum=" + light.id +"&newTargetValue=" +(1-originalStatus));
						if(response.startsWith("ERROR")) {
							errorMessage = response;
		        			runOnUiThread(showAlertFromThread);
						}
						runOnUiThread(hideProgressIconTask);
					}
				};
				thread.start();
			}
		});
        return lightItemView;
	}

}
