/*
 * Fetches category 7 devices from the poll loop and turns each into a row. Category 7 rows have a
 * lock button whose image shows the state; rows of any other category have a radio group of arm
 * modes. A tap starts a background thread that sends the backend request and then posts back to
 * the UI thread. There it hides the progress bar and, for a response beginning with "ERROR",
 * raises an alert using the errorMessage field.
 */
package com.ixvaren.android;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.briralio.android.R;

import java.util.List;

public class SecurityTabsLockActivy extends DeviceViewActivity {
	/**
	 * Reported mode strings. Index i pairs with label i of MODES_VALUE when choosing the checked
	 * button.
	 */
	private static final String[] MODES = new String[] {
		"Armed", "Stay", "Disarmed"
	};
	/**
	 * Radio labels. Each getDeviceList call replaces them with localized text, keeping three slots
	 * in the same order.
	 */
	private String[] MODES_VALUE = { "Arm away", "Arm stay", "Disarm" };

	@Override
	protected List<Device> getDeviceList() {
		MODES_VALUE = new String[3];
		MODES_VALUE[0] = getResources().getString(R.string.android_lang_arm_away);
		MODES_VALUE[1] = getResources().getString(R.string.android_lang_arm_stay);
		MODES_VALUE[2] = getResources().getString(R.string.android_lang_disarm);
		List<Device> locks = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), 7);
		return locks;
	}

	/**
	 * Shared between threads: the worker writes the response here, then the posted Runnable reads
	 * it on the UI thread.
	 */
	private String errorMessage = "";
	
	final Runnable showAlertFromThread = new Runnable() {
	    public void run() {
	        // substring(6) removes "ERROR" plus the character after it, e.g. "ERROR:busy" is shown
	        // as "busy". Text without the prefix is left whole.
	        if (errorMessage.startsWith("ERROR")) {
	            errorMessage = errorMessage.substring(6);
	        }
	        showAlert("ERROR", "" + errorMessage);
	    }
	};

	@Override
	protected View renderDevice(final Device device) {
		View view;
		if (device.category != 7) {
			view = getLayoutInflater().inflate(R.layout.climate_item, null);
			final View progressView = view.findViewById(R.id.progress_loading);
			
			final Runnable hideProgressTask = new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			};

			setDeviceNameAndState(view, device);
			String mode = device.settings.get("detailedarmmode");
			// Empty or unknown modes, e.g. "Away", fall back to "Disarmed", so exactly one MODES
			// entry can match.
			if (Utils.isEmpty(mode)) {
				mode = "Disarmed";
			} else {
				if (!mode.equals("Armed") && !mode.equals("Stay")) {
					mode = "Disarmed";
				}
			}

			RadioGroup radioMode = (RadioGroup) view.findViewById(R.id.radio_mode);
			radioMode.removeAllViews();

			int deviceSelectedMode = 0;
			for (int i=0; i < MODES_VALUE.length; i++) {
				String m = MODES_VALUE[i];
				RadioButton radioButton = new RadioButton(this);
				radioButton.setText(m);
				radioMode.addView(radioButton);
				// The comparison ignores case. Thanks to the fallback above, one button always
				// ends up checked, and the group-assigned id of that button is saved.
				if (mode.equalsIgnoreCase(MODES[i])) {
					radioButton.setChecked(true);
					deviceSelectedMode = radioButton.getId();
				}
			}
			final int finalDeviceSelectedMode = deviceSelectedMode;

			radioMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final RadioGroup group, final int checkedId) {
					// Restoring the old selection below triggers this listener a second time with
					// the saved id. The test skips that call, so only user changes reach the
					// backend.
					if (checkedId != finalDeviceSelectedMode) {
						final String newCheckedMode = ((RadioButton) group.findViewById(checkedId)).getText().toString();
						progressView.setVisibility(View.VISIBLE);
						((RadioButton) group.findViewById(finalDeviceSelectedMode)).setChecked(true);
						Thread thread = new Thread() {
							public void run() {
	                            String response = BackEnd.sendServiceActionWithResponse(
	                                    PollLoop.getInstance().getEngine(),
	                                    "lu_action",
	                                    "urn:upnp-org:serviceId:HVAC_UserOperatingMode1",
	                                    "SetModeTarget",
	                                    ("DeviceNum=" + device.id +"&NewModeTarget=" + newCheckedMode));
	                            
	                            if (response.startsWith("ERROR")) {
	                                errorMessage = response;
	                                runOnUiThread(showAlertFromThread);
	                            }
	                            
	                            // This runs after any alert is posted, so the progress view hides
	                            // on success and on error.
	                            runOnUiThread(hideProgressTask);
							}
						};
						thread.start();
					}
				}
			});
			return view;
		}

		view = getLayoutInflater().inflate(R.layout.lock_item, null);
		setDeviceNameAndState(view, device);

        final ImageButton lockButton = (ImageButton) view.findViewById(R.id.button_lock);
        int status=0;
		// Only a parsed 1 means locked. An absent or unparsable "locked" value keeps status at 0,
		// so the open image is used.
		if (device.settings.containsKey("locked")) {
			try {
				status = Integer.parseInt(device.settings.get("locked"));
			}catch (java.lang.NumberFormatException e) {}
		}

		boolean locked = (status==1);
		if (locked) {
			lockButton.setImageResource(R.drawable.lock_close);
		} else {
			lockButton.setImageResource(R.drawable.lock_open);
		}


		final ProgressBar progressLoading = (ProgressBar) view.findViewById(R.id.progress_loading);
		
		final Runnable hideProgressIconTask = new Runnable() {
			@Override
			public void run() {
				progressLoading.setVisibility(View.GONE);
			}
		};

		// This is fixed when the row is built, so each click requests the reverse of the shown
		// state. For example, an unlocked row sends newTargetValue=1 on every click.
		final boolean wasLocked = locked;
		lockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressLoading.setVisibility(View.VISIBLE);
				Thread thread = new Thread() {
					public void run() {
						String response = BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().getEngine(),
								"lu_action",
								"urn:micasaverde-com:serviceId:DoorLock1",
								"SetTarget",
								("DeviceNum=" + device.id +"&newTargetValue=" +
								(wasLocked?"0":"1")));
                        
                        if (response.startsWith("ERROR")) {
                            errorMessage = response;
                            runOnUiThread(showAlertFromThread);
                        }
                        
						runOnUiThread(hideProgressIconTask);
					}
				};
				thread.start();
			}
		});
		return view;
	}
}
