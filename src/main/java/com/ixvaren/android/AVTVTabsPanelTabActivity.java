/*
 * Shows one tab's button panel for the TV the tab screen is handling. It reads the TV id, type,
 * model and engine from that screen's static instance, and the tab from its own Intent. Button
 * events from TVTabView come back through tvButtonEventListener and are routed by type. For type
 * 1, each press and release is sent as an "ir" action through BackEnd, together with the device's
 * current codeset. For other types, the button code is sent on release only, over the tab screen's
 * socket. Type 1 panels also wire a codeset button, which cycles through the device's codesets and
 * saves the choice locally and on the engine, plus a setup button.
 */
package com.ixvaren.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.backend.TVBackEnd;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.model.TV;
import com.ixvaren.android.view.TVTabView;
import com.briralio.android.R;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity is to display the panel of a tab of TV.
 *
 */
public class AVTVTabsPanelTabActivity extends BaseActivity {
	
	/**
	 * Extra key under which the tab screen passes the Serializable TVTab that this panel shows.
	 */
	public final static String TAB_OBJECT = "com.ixvaren.android.AVTVTabsPanelTabActivity.Panel";
	
	private int tvId;
	
	private int tvType;
	
	private Device device;
	
	private Engine engine;
	
	private TV tv;
	
	private ProgressBar loadingBar;
	
	private TV.TVTab tab;
	
	private TVTabView tvTabView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		tab = (TV.TVTab) intent.getSerializableExtra(TAB_OBJECT);
		// The tab screen must already exist, since all TV state is read through its static
		// instance.
		tvId = AVTVTabsActivity.getInstance().getTvId();
		tvType = AVTVTabsActivity.getInstance().getTvType();
		// The tab screen adds panels only after storing the fetched TV, so this is its model at
		// the time the tabs were built.
		tv = AVTVTabsActivity.getInstance().getTv();
		if ( tvType == 1 ) {
			device = PollLoop.getInstance().getDevices().get(tvId);
		} else {
			// Other types reuse the engine the tab screen already resolved rather than looking it
			// up again.
			engine = AVTVTabsActivity.getInstance().getTvEngine();
		}
		

		LayoutInflater inflater = (LayoutInflater) getSystemService( 
				Context.LAYOUT_INFLATER_SERVICE); 
		View view = inflater.inflate(R.layout.tv, null ); 
		setContentView( view );
		
		loadingBar = (ProgressBar) findViewById(R.id.progress_loading);
		TextView textView = (TextView) findViewById(R.id.text_tv_name);
		
		// device is set only on the type 1 path, so this branch follows the TV type.
		if ( device != null ) {
			textView.setText(device.toString());
		} else {
			textView.setText(engine.toString());
		}
		
		if ( device != null ) {
			// The codeset and setup buttons are wired only for devices, that is, type 1.
			initMiosTV();
		}
		
		tvTabView = (TVTabView) findViewById(R.id.tv_tab_view);
		
		if ( tvType == 1 ) {
			tvTabView.setData(device, tv, this.tab);
		} else {
			tvTabView.setData(engine, tv, this.tab);
		}
		tvTabView.setListener(tvButtonEventListener);
	}
	
	/**
	 * Routes each view event by the tvType read in onCreate.
	 */
	private TVTabView.TVButtonEventListener tvButtonEventListener = new TVTabView.TVButtonEventListener() {
		
		@Override
		public void onButtonEvent(TVTabView tvView, TVTabView.TVButtonEvent event) {
			if ( tvType == 1 ) {
				processButtonEventForMiosTV(event);
			} else {
				processButtonEventForSamsungTV(event);
			}
		}
	};
	
	private Button buttonCodeset;
	
	/**
	 * Trimmed entries of the device's "codesets" setting. The list is built only when there are at
	 * least two entries; otherwise it stays null and the codeset button is hidden.
	 */
	private List<String> codesets;
	/**
	 * The current order number of code sets, start from 1
	 */
	private int currentCodesetPosition ;

	void initMiosTV() {
		buttonCodeset = (Button) findViewById(R.id.button_codeset);
		String codesetsString = "";
		if ( device.settings.containsKey("codesets") ) {
			codesetsString = device.settings.get("codesets");
		}
		
		// An absent setting gives an empty string, which splits into a single element, so the
		// button is hidden. The value "a, b, c" becomes [a, b, c].
		String[] codesetStrings = codesetsString.split("\\,");
		if ( codesetStrings.length >= 2 ) {
			codesets = new ArrayList<String>();
			for ( String codeset : codesetStrings ) {
				codesets.add(codeset.trim());
			}
			
			String codeset = "";// The current code set
			if ( device.settings.containsKey("codeset") ) {
				codeset = device.settings.get("codeset");
			}
			// indexOf returns -1 for a missing or unset codeset, so the button then shows 0.
			// Otherwise the position is 1-based: codeset "b" in [a, b, c] shows 2.
			currentCodesetPosition = codesets.indexOf(codeset) + 1;
			
			//show the current order number as a title of the button
			buttonCodeset.setText(" " + currentCodesetPosition + " "); 
			
			buttonCodeset.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					processCodeset();
				}
			});
		} else {
			buttonCodeset.setVisibility(View.GONE);
		}
		
		Button buttonSetup = (Button) findViewById(R.id.button_setup);
		buttonSetup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AVTVTabsPanelTabActivity.this, TVSetupActivity.class);
				intent.putExtra(BaseActivity.DEVICE_ID, tvId);
				startActivity(intent);
				// Setup receives the TV id as the device id, and this panel closes after starting
				// it.
				finish();
			}
		});
		
	}
	
	protected void processButtonEventForMiosTV(final TVTabView.TVButtonEvent event) {
		
		AsyncTask<Void, Void, Boolean > task = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// A press is sent as button_down and any other event type as button_up, so both
				// edges reach the engine.
				String eventType = event.eventType == TVTabView.EVENT_PRESS ? "button_down" : "button_up";
				String code = event.button.code;
				// The codeset is read at send time, so a change made by processCodeset applies to
				// the next press. It stays empty if unset.
				String codeset = "";
				if ( device.settings.containsKey("codeset") ) {
					codeset = device.settings.get("codeset");
				}
								
				// Send the command to MiOS
				return BackEnd.sendAction(PollLoop.getInstance().getEngine(), "ir", 
						eventType, "device=" + device.id + "&code=" + code + "&codeset=" + codeset);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				loadingBar.setVisibility(View.GONE);
				
				// The button's error mark follows the latest send: a failure marks it and a
				// success clears it, each only when the state changes.
				if ( !result ) {
					if ( !tvTabView.isErrorButton(event.button) ) {
						tvTabView.markErrorButton(event.button);
					}
				} else {
					if ( tvTabView.isErrorButton(event.button) ) {
						tvTabView.unmarkErrorButton(event.button);
					}
				}
			}
			
		};
		task.execute();
	}
	
	protected void processCodeset() {
		//get next code set
		final String codeset = codesets.get(currentCodesetPosition % codesets.size()); 
		currentCodesetPosition++;
		if ( currentCodesetPosition > codesets.size() ) {
			currentCodesetPosition = 1;
		}
		//Calculate and show the next order number
		buttonCodeset.setText(" " + currentCodesetPosition + " ");
		// This entry is always the same codeset chosen above. It is stored locally before the
		// engine call, so the next press uses it whatever the call's outcome.
		device.settings.put("codeset", codesets.get(currentCodesetPosition - 1)); 
		
		AsyncTask<Void, Void, Boolean > task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingBar.setVisibility(View.VISIBLE);
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				// Sets the device's Codeset variable on the poll loop's engine. The result only
				// hides the progress bar.
				String args= "&DeviceNum=" + device.id + "&Variable=Codeset&Value=" + codeset;
				// Send the command to MiOS
				return BackEnd.sendServiceAction(PollLoop.getInstance().getEngine(), "variableset", 
						"urn:micasaverde-com:serviceId:IrDevice1", "", args);
			}	
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				loadingBar.setVisibility(View.GONE);
			}
		};
		task.execute();
	}
	
	protected void processButtonEventForSamsungTV(TVTabView.TVButtonEvent event) {
		if ( event.eventType == TVTabView.EVENT_RELEASE ) {//take no action on button down
			processSamsungTVButton(event.button);
		}
	}
	
	private void processSamsungTVButton(final TV.TVButton button) {
		AsyncTask<Void, Void, String > task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(Void... params) {
				// The socket is read from the tab screen at send time, so it is the one that
				// screen's authentication opened.
				Socket tvSocket = AVTVTabsActivity.getInstance().getTvSocket();
				Log.e("IxvaRen", "Command: " + button.code);
				return TVBackEnd.sendCommand(tvSocket, button.code, tvType);
			}
			@Override
			protected void onPostExecute(String result) {
				// The reply is only logged; these buttons get no error marking.
				Log.d("IxvaRen", "Command Result: " + result);
			}
		};
		task.execute();
	}
	
}// end of this class
