/*
 * Lets the user pick a TV device, a codeset and a command for the button in static field button,
 * then test or assign that choice through the backend. Callers must set the static fields tab and
 * button before starting it, because onCreate reads them to build the command list. Choosing
 * another device in the radio group runs loadDevice, which fetches that device's codesets and
 * commands off the UI thread. On success it replaces commands, codes and loadedCodesets, and
 * initDevice then redraws both lists. testIt and useIt send whatever codeset and code the radio
 * and spinner listeners last stored.
 */
package com.ixvaren.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.TV;
import com.briralio.android.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TVSetupDifferentCommandActivity extends BaseActivity {

	/**
	 * Static hand-off fields set by the launching screen. button and tab are dereferenced in
	 * onCreate, so both must be non-null before launch.
	 */
	public static TV.TVButton button;
	public static TV tv;
	public static TV.TVTab tab;
	
	private RadioGroup radioCodesets;
	private TextView textDeviceName;
	private RadioGroup radioDevices;
	/**
	 * The device whose button is being configured, read once from the intent; it is sent as device
	 * in useIt and is never changed afterwards.
	 */
	private int deviceId;
	private String selectedCode;
	private String selectedCodeset;
	private String selectedCommand;
	private TextView textCodeset;
	private TextView textCommand;
	/**
	 * The device the codeset and command come from. It starts equal to deviceId and follows the
	 * device radio selection.
	 */
	private int targetDeviceID;
	private Device device;
	private View codesetContainerView;
	private View loadingIcon;
	private List<Device> tvs;
	
	private Spinner spinnerCommands;
	
	/**
	 * commands and codes are parallel arrays, so spinner position i maps to codes[i]. Both are
	 * always rebuilt together, in onCreate and in loadDevice.
	 */
	private String[] commands = new String[0];
	private String[] codes = new String[0];
	/**
	 * The target device's codesets as the engine listed them, once another device is chosen.
	 */
	private String[] loadedCodesets;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_setup_different_command);
		
		deviceId = getIntent().getIntExtra(DEVICE_ID, 0);
		targetDeviceID = deviceId;
		
		// Example: a tab with three buttons gives labels in commands[0..2] and their codes in
		// codes[0..2], at matching indices.
		commands = new String[tab.buttons.size()];
		codes = new String[commands.length];
		
		for (int i = 0; i < tab.buttons.size(); i++) {
			commands[i] = tab.buttons.get(i).toString();
			codes[i] = tab.buttons.get(i).code;
		}
		
		selectedCommand = button.toString();
		
		loadingIcon = findViewById(R.id.progress_loading);
		
		textDeviceName = (TextView)findViewById(R.id.text_device_name);
		
		radioDevices = (RadioGroup)findViewById(R.id.radio_devices);
		// Adds one radio per TV-category device, tagged with its integer id so the change listener
		// can read the id back, and pre-checks the current device.
		tvs = Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), TVActivity.TV_CATEGORY);
		for (Device d : tvs) {
			RadioButton radioDevice = new RadioButton(this);
			radioDevice.setText(d.toString());
			radioDevice.setTag(d.id);
			radioDevices.addView(radioDevice);
			if (d.id == deviceId) {
				radioDevice.setChecked(true);
			}
		}
		// The listener is attached only after the loop above, so pre-checking the current device
		// does not start a network load.
		radioDevices.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				Log.e("Checked Change", "Checked: " + i);
				// i is the view id of the checked radio, and its tag holds the device id that was
				// set when the radio was built.
				RadioButton radioButton = (RadioButton)radioGroup.findViewById( i );
    			targetDeviceID = (Integer)radioButton.getTag();
    			loadDevice(targetDeviceID);
			}
		});
		
		codesetContainerView = findViewById(R.id.codeset_container);
		textCodeset = (TextView)findViewById(R.id.text_tvsetup_codeset);
		textCommand = (TextView)findViewById(R.id.text_tvsetup_button);
		radioCodesets = (RadioGroup)findViewById(R.id.radio_codesets);
		radioCodesets.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The codeset name is read from the radio's label, which initDevice has already
				// trimmed.
				RadioButton radioButton = (RadioButton)group.findViewById( checkedId );
    			selectedCodeset = radioButton.getText().toString();
    			textCodeset.setText(getResources().getString(R.string.codeset, selectedCodeset));
			}
		});
		
		spinnerCommands = (Spinner) findViewById(R.id.spinnerCommands);
		spinnerCommands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Position i indexes codes because the adapter was built from commands, the array
				// that runs parallel to codes.
				selectedCommand = spinnerCommands.getSelectedItem().toString();
				textCommand.setText(getResources().getString(R.string.command) + " " + selectedCommand);
				selectedCode = codes[i];
			}

			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		Button buttonCancel = (Button)findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button buttonTest = (Button)findViewById(R.id.button_tvsetup_testit);
		buttonTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				testIt();
			}
		});
		
		Button buttonUse = (Button)findViewById(R.id.button_tvsetup_useit);
		buttonUse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				useIt();
			}
		});
		
		initDevice();
	}
	
	/**
	 * Rebuilds the device name, codeset radios and command spinner for targetDeviceID. It uses the
	 * engine's list in loadedCodesets once one has been loaded, and otherwise the codesets derived
	 * from the device itself. The old radios are removed first, so repeated calls after each load
	 * do not pile up.
	 */
	private void initDevice() {
		device = PollLoop.getInstance().getDevices().get(targetDeviceID);
		textDeviceName.setText(device.name);
		
		// This is only the starting value: pre-checking a radio below fires the codeset listener,
		// which overwrites selectedCodeset with that radio's trimmed label.
		selectedCodeset = device.settings.get("codeset");
		
		String[] codesets = loadedCodesets != null ? loadedCodesets : TV.getCodesetsFromDevice(device);
		radioCodesets.removeAllViews();
		for (String codeset : codesets) {
            RadioButton radioCodeset = new RadioButton(this);
            radioCodeset.setText(codeset.trim());
            radioCodesets.addView(radioCodeset);
            if (codeset.equals(selectedCodeset)) {
            	radioCodeset.setChecked(true);
            }
		}
		
		// Binding a new adapter on every call lets the spinner show the commands array after
		// loadDevice has replaced it.
		ArrayAdapter<String> commandAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, commands);
		commandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCommands.setAdapter(commandAdapter);
		
	}
	
	/**
	 * Sends an ir test action with the current codeset and code on a background thread, showing
	 * the loading icon until the call returns. Example: codeset A and code 7 produce
	 * codeset=A&code=7. The return value of sendAction is not checked.
	 */
	protected void testIt() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				BackEnd.sendAction(PollLoop.getInstance().getEngine(), "ir", "test", "codeset="+selectedCodeset+"&code="+selectedCode);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				loadingIcon.setVisibility(View.GONE);
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingIcon.setVisibility(View.VISIBLE);
			}
			
		};
		task.execute();
	}
	
	/**
	 * Sends an ir assign action carrying the codeset, the code, the configured device and the
	 * device the codeset was taken from. The loading icon is shown while the call runs.
	 */
	protected void useIt() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				BackEnd.sendAction(PollLoop.getInstance().getEngine(), "ir", "assign", "codeset="+selectedCodeset+"&code="+selectedCode+"&device="+deviceId+"&targetdevice="+targetDeviceID);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				loadingIcon.setVisibility(View.GONE);
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingIcon.setVisibility(View.VISIBLE);
			}
			
		};
		task.execute();
	}
	
	/**
	 * Fetches the codesets and the commands of the given device in two separate requests. The
	 * lists are shown again only if both requests yield their arrays.
	 */
	protected void loadDevice(final int targetDeviceID) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			Dialog dialog;
			
        	@Override
        	protected void onPreExecute() {
        		// The codeset container is hidden while loading, so the user cannot pick from the
        		// previous device's lists. The dialog is cancelable.
        		dialog = ProgressDialog.show(TVSetupDifferentCommandActivity.this, "", getResources().getString(R.string.wait_for_network), true, true);
        		codesetContainerView.setVisibility(View.GONE);
        		super.onPreExecute();
        	}
        	
			@Override
			protected Boolean doInBackground(Void... arg0) {
				
                JSONObject codesetData = BackEnd.getDataAsJson(PollLoop.getInstance().getEngine(), "id=ir&action=list_codeset&device="+targetDeviceID);
                Log.v("Codeset", ""+codesetData);
                
                JSONObject commandData = BackEnd.getDataAsJson(PollLoop.getInstance().getEngine(), "id=ir&action=list_command&device="+targetDeviceID);
                Log.v("Command List", ""+commandData);
                
                // A null response and a missing array key both count as a failure. The fields are
                // replaced only when both arrays are present, so a partial failure leaves the
                // earlier lists in place.
                JSONArray codesetList = codesetData == null ? null : codesetData.optJSONArray("codesets");
                JSONArray commandList = commandData == null ? null : commandData.optJSONArray("commands");
                boolean codesetsLoaded = codesetList != null;
                boolean commandsLoaded = commandList != null;
                if (codesetsLoaded && commandsLoaded) {
                	loadedCodesets = new String[codesetList.length()];
                	for (int i = 0; i < loadedCodesets.length; i++) {
                		loadedCodesets[i] = codesetList.optString(i);
                	}
                	commands = new String[commandList.length()];
                	codes = new String[commands.length];
                	for (int i = 0; i < commands.length; i++) {
                		// Each command entry is an object with name and code keys; optString
                		// yields an empty string when a key is absent.
                		commands[i] = commandList.optJSONObject(i).optString("name");
                		codes[i] = commandList.optJSONObject(i).optString("code");
                	}
                }
			    return codesetsLoaded && commandsLoaded;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
		        }
				
				// On failure the container stays hidden and a notification is shown. On success
				// initDevice rebuilds the views from the new arrays before the container is shown
				// again.
				if (result == false) {
					showNotification(R.string.error_getting_codeset_and_command);
				} else {
					initDevice();
					codesetContainerView.setVisibility(View.VISIBLE);
				}
			}
		};
		task.execute();
	}
}
