/*
 * Builds one thermostat row for each device whose category is 5. Each row has mode radio buttons,
 * a fan toggle, the current temperature, and heat and cool setpoint buttons that open a picker
 * dialog. Every control sends a lu_action service request through BackEnd on a new background
 * thread, using the engine from PollLoop, and shows the row's progress view until the call
 * returns. Right after a tap, each control goes back to the device's polled state, so the row
 * keeps showing the polled values. An ERROR reply is stored in the shared errorMessage field and
 * shown on the UI thread by showAlertFromThread.
 */
package com.ixvaren.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.briralio.android.R;

import java.util.List;
import java.util.Map;

public class LightsTabClimateActivity extends DeviceViewActivity {
	
    /**
     * MODES holds the names sent to the device and compared with its "mode" setting, and
     * MODES_VALUE holds the labels shown for them. They are paired by index, so both arrays must
     * keep the same order and length.
     */
    private static final String[] MODES = { "Off", "AutoChangeOver", "CoolOn", "HeatOn" };
    private static final String[] MODES_FAN = { "Off", "Auto" };
    /**
     * Worker threads write this field when a request fails, and showAlertFromThread reads it on
     * the UI thread. All rows share it, so it holds whichever failure wrote it last.
     */
    private String errorMessage ="";
    /**
     * These are the starting labels; getDeviceList replaces them with localized strings before the
     * rows use them.
     */
    private String[] MODES_VALUE =  {"Off", "Auto", "Cool", "Heat"};
	
	@Override
	protected List<Device> getDeviceList() {
		
		//Rewrite available modes to take into account native language		
		MODES_VALUE= new String[4];
		// Index i here must match MODES[i] in this order: off, auto-changeover, cool, heat.
		MODES_VALUE[0] = getResources().getString(R.string.off);
		MODES_VALUE[1] = getResources().getString(R.string.auto);
		MODES_VALUE[2] = getResources().getString(R.string.cool);
		MODES_VALUE[3] = getResources().getString(R.string.heat);
		
		
		// Returns the devices whose category is 5 from the map that PollLoop keeps.
		Map<Integer, Device> allDevices = PollLoop.getInstance().getDevices();
		return Device.findDevicesByCategory(allDevices, 5); 
	}

	@Override
	protected View renderDevice(Device device) {
		View climateItemView = getLayoutInflater().inflate(R.layout.climate_item, null);
		final View progressView = climateItemView.findViewById(R.id.progress_loading);
        
		// This task will be run at the ui thread to finish the progress icon
		final Runnable hideProgressTask = new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
			}
		};
		
		setDeviceNameAndState(climateItemView, device);
		
		ImageView device_status_image = (ImageView) climateItemView.findViewById(R.id.device_status_image);
		device_status_image.setImageResource(R.drawable.device_thermostat);
		
		String mode = device.settings.get("mode");
		// A missing or empty mode counts as "Off", which checks the first button.
		if(Utils.isEmpty(mode)){
			mode = "Off";
		}
		RadioGroup radioMode = (RadioGroup) climateItemView.findViewById(R.id.radio_mode);
		// Clears any buttons left in the layout's group before the four are added in MODES order.
		radioMode.removeAllViews();
		// This stays -1 (no button) when the device mode matches none of MODES, so no button is
		// checked.
		int deviceSelectedMode =-1;
		for(int i=0; i<MODES_VALUE.length; i++) {
			String m = MODES_VALUE[i];
			RadioButton radioButton = new RadioButton(this);
			radioButton.setText(m);
			// The hint carries the untranslated MODES name, and the listener reads it back to
			// build the request, so the shown label can be localized without changing what is
			// sent.
			radioButton.setHint(MODES[i]);
			radioMode.addView(radioButton);
			// Case is ignored here, so a device mode of "heaton" checks the Heat button.
			if (mode.equalsIgnoreCase(MODES[i])) {
				radioButton.setChecked(true);
				deviceSelectedMode = radioButton.getId();
			}
			
			// Hide "Auto" and "Cool" for subcategory 2
			if(device.subcategory==2 && ( i==1 || i==2)){
				radioButton.setVisibility(View.GONE);
			}
	     }

		final int finalDeviceSelectedMode = deviceSelectedMode;
		radioMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { 
        	public void onCheckedChanged(RadioGroup group, int checkedId) { 
        		// The reverting check call below fires this listener again with
        		// finalDeviceSelectedMode. This guard ignores that call, so the revert does not
        		// send a second request.
        		if (checkedId != finalDeviceSelectedMode) {
        			// Reads the chosen mode from the hint, not from the localized text, giving for
        			// example "CoolOn".
        			final String newCheckedMode = 
        				((RadioButton)group.findViewById(checkedId)).getHint().toString();
        			progressView.setVisibility(View.VISIBLE);
        			// Puts the group back to the device's current mode before the request is sent,
        			// so the row keeps showing the polled value.
        			group.check(finalDeviceSelectedMode);
		        	Thread thread = new Thread() {
						public void run() {
							// This call blocks the worker thread only; the UI thread sees nothing
							// back except the two posted runnables.
							String response = BackEnd.sendServiceActionWithResponse(
				      				PollLoop.getInstance().getEngine(),
				      				"lu_action",
				      				"urn:upnp-org:serviceId:HVAC_UserOperatingMode1",
				      				"SetModeTarget",
				      				"DeviceNum=" + device.id + "&NewModeTarget="+ newCheckedMode);
							if(response.startsWith("ERROR")) {
								errorMessage = response;
			        			runOnUiThread(showAlertFromThread);
							}
							// The progress view is hidden after both success and error, and on
							// error the alert is posted before it.
							runOnUiThread(hideProgressTask);
						}
					};
					thread.start();
        		}
        	} 
        });
		
		final String fan = device.settings.get("fanmode");
		
		final ToggleButton switchButton = (ToggleButton) climateItemView.findViewById(R.id.buttonSwitch);
		// autoFan is true only for an exact, case-sensitive "Auto". Any other value, including
		// null, leaves the switch checked.
		boolean autoFan = "Auto".equals(fan);		
		switchButton.setChecked(!autoFan);
		
		switchButton.setOnClickListener(new View.OnClickListener() {
			// fanOn is fixed when the row is rendered. A click sends the opposite fan mode: a
			// checked switch (not Auto) sends "Auto", and an unchecked one sends "ContinuousOn".
			final boolean fanOn= !autoFan;
			
			public void onClick(View v) {
				// Revert to original state while the connection is attempted
				switchButton.setChecked(fanOn);
				
				progressView.setVisibility(View.VISIBLE);
				Thread thread = new Thread() {
					public void run() {
						String response = BackEnd.sendServiceActionWithResponse(
			      				PollLoop.getInstance().getEngine(),
			      				"lu_action",
			      				"urn:upnp-org:serviceId:HVAC_FanOperatingMode1",
			      				"SetMode",
			      				"DeviceNum=" + device.id + "&NewMode="+ (fanOn ? "Auto" : "ContinuousOn"));
						if(response.startsWith("ERROR")) {
							errorMessage = response;
		        			runOnUiThread(showAlertFromThread);
						}
						runOnUiThread(hideProgressTask);
					}
				};
				thread.start();
			}
		});
		
		String currenttemp = device.settings.get("temperature");
		// A missing temperature is shown as 0.
		if(Utils.isEmpty(currenttemp)){
			currenttemp = "0";
		}
		
		TextView textCurTemp = (TextView) climateItemView.findViewById(R.id.textCurrentTemp);
		// The engine's unit letter is appended, giving text such as "22 °C". The setpoint dialogs
		// rely on this "number, space" prefix.
		textCurTemp.setText(currenttemp+" °"+PollLoop.getInstance().getEngine().getTemperature());
		
		String heatsp = device.settings.get("heatsp");
		if(Utils.isEmpty(heatsp)){
			heatsp = "0";
		}
		
		TextView textHeat = (TextView) climateItemView.findViewById(R.id.textHeat);
		textHeat.setText(getResources().getString(R.string.heat)+": ");
		
		final Button buttonHeat = (Button) climateItemView.findViewById(R.id.buttonHeat);
		buttonHeat.setText(heatsp+" °"+PollLoop.getInstance().getEngine().getTemperature());
		
		buttonHeat.setOnClickListener(new View.OnClickListener() {
			// The scale is read once, when the listener is created, and not on each click.
			private final boolean isCelsius  = "C".equalsIgnoreCase(PollLoop.getInstance().getEngine().getTemperature());
			int selectedIndex = -1;
			public void onClick(View v) {
				// tempEnd is exclusive. Celsius gives 5 to 40 (36 entries), and any other scale
				// gives 60 to 104 (45 entries).
				int tempStart = isCelsius ?  5 : 60;
				int tempEnd = isCelsius ? 41 : 105;
				final String[] temps = new String[tempEnd - tempStart];
				for (int i = 0; i < temps.length; i++) {
					String temp = "" + (tempStart + i);
					// This preselects the current setpoint: for "21 °C" in Celsius, the prefix "21
					// " matches at index 16 (21 - 5). If nothing matches, selectedIndex keeps its
					// earlier value.
					if (buttonHeat.getText().toString().startsWith(temp + " ")) {
						selectedIndex = i;
					}
					temps[i] = temp;
				}
				
                // The dialog uses the parent activity (a tab host) when there is one, else this one.
                AlertDialog.Builder alert = new AlertDialog.Builder(getParent() != null ? getParent() : LightsTabClimateActivity.this);
                alert.setTitle(R.string.heat);
                alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
 
                    	 // No request is sent when the chosen entry is the button's setpoint. The
                    	 // dialog closes either way.
                    	 if(!buttonHeat.getText().toString().startsWith(temps[item] + " ")){
                        	 // The entry always holds plain digits built above, so parsing it
                        	 // gives the whole-degree setpoint to send.
                        	 final Integer temp2send =  Integer.parseInt(temps[item]);
                				
                				progressView.setVisibility(View.VISIBLE);
                				Thread thread = new Thread() {
                					public void run() {
                						String response = BackEnd.sendServiceActionWithResponse(
                			      				PollLoop.getInstance().getEngine(),
                			      				"lu_action",
                			      				"urn:upnp-org:serviceId:TemperatureSetpoint1_Heat",
                			      				"SetCurrentSetpoint",
                			      				"DeviceNum=" + device.id + "&NewCurrentSetpoint="+ String.valueOf(temp2send));
                						if(response.startsWith("ERROR")) {
                							errorMessage = response;
                		        			runOnUiThread(showAlertFromThread);
                						}
                						runOnUiThread(hideProgressTask);
                					}
                				};
                				thread.start();
                		}
                        // The dialog closes after every choice, whether or not a request was sent.
                        dialog.dismiss();
                    }
                });
                alert.show();					

			}
		});

		
		String coolsp = device.settings.get("coolsp");
		if(Utils.isEmpty(coolsp)){
			coolsp = "0";
		}
		
		TextView textCool = (TextView) climateItemView.findViewById(R.id.textCool);
		textCool.setText(getResources().getString(R.string.cool)+": ");
		
		final Button buttonCool = (Button) climateItemView.findViewById(R.id.buttonCool);
		buttonCool.setText(coolsp+" °"+PollLoop.getInstance().getEngine().getTemperature());
		
		//Add onclick for cool
		buttonCool.setOnClickListener(new View.OnClickListener() {
			private final boolean isCelsius  = "C".equalsIgnoreCase(PollLoop.getInstance().getEngine().getTemperature());
			int selectedIndex = -1;
			public void onClick(View v) {
				int tempStart = isCelsius ?  5 : 60;
				int tempEnd = isCelsius ? 41 : 105;
				final String[] temps = new String[tempEnd - tempStart];
				for (int i = 0; i < temps.length; i++) {
					String temp = "" + (tempStart + i);
					if (buttonCool.getText().toString().startsWith(temp + " ")) {
						selectedIndex = i;
					}
					temps[i] = temp;
				}
				

                // This works like the heat dialog, but it is titled and sent for the cool setpoint
                // service.
                AlertDialog.Builder alert = new AlertDialog.Builder(getParent() != null ? getParent() : LightsTabClimateActivity.this);
                alert.setTitle(R.string.cool);
                alert.setSingleChoiceItems(temps, selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
 
                    	 // Picking the value already on the button sends nothing, as in the heat
                    	 // dialog.
                    	 if(!buttonCool.getText().toString().startsWith(temps[item] + " ")){
                        	 final Integer temp2send =  Integer.parseInt(temps[item]);
                				
                				progressView.setVisibility(View.VISIBLE);
                				Thread thread = new Thread() {
                					public void run() {
                						String response = BackEnd.sendServiceActionWithResponse(
                			      				PollLoop.getInstance().getEngine(),
                			      				"lu_action",
                			      				"urn:upnp-org:serviceId:TemperatureSetpoint1_Cool",
                			      				"SetCurrentSetpoint",
                			      				"DeviceNum=" + device.id + "&NewCurrentSetpoint="+ String.valueOf(temp2send));
                						if(response.startsWith("ERROR")) {
                							errorMessage = response;
                		        			runOnUiThread(showAlertFromThread);
                						}
                						runOnUiThread(hideProgressTask);
                					}
                				};
                				thread.start();
                		}
                        dialog.dismiss();
                    }
                });
                alert.show();					

			}
		});
		
		// Hide Cool and Fan for subcategory 2
		try{
			// With Auto and Cool already hidden in the mode group, subcategory 2 is left with the
			// Off and Heat modes only, and no cool or fan controls.
			if(device.subcategory==2){
				climateItemView.findViewById(R.id.ll_cool_container).setVisibility(View.GONE);
				climateItemView.findViewById(R.id.ll_fan_container).setVisibility(View.GONE);
			}
		} catch (Exception E){
			// If the layout lacks either container, findViewById returns null and setVisibility
			// throws. The exception is caught here and only logged.
			Log.e("IxvaRen","Eroare in subcategorie");
		}
		
		return climateItemView;
	}
	
	   /**
	    * Runs on the UI thread through runOnUiThread. A message starting with "ERROR" loses its
	    * first six characters: "ERROR" and the one after it, so "ERROR: no route" is shown as " no
	    * route".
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
