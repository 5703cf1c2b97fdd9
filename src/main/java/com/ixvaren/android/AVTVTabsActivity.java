/*
 * Opens a tab screen for one TV, chosen by the id and type passed in the launching Intent. It
 * keeps itself in a static field so the panel tabs can read its state. onCreate looks the TV up
 * among the poll loop's devices for type 1, or among the home screen's engines for other types.
 * loadTV then fetches the TV model off the main thread, and initTVTabs builds one panel tab per TV
 * tab once it arrives. For types other than 1, authenticate then opens the TV socket and runs a
 * handshake whose reply is checked per type; the socket stays open for the panels until onDestroy
 * closes it.
 */
package com.ixvaren.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.backend.TVBackEnd;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.model.TV;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

import java.io.IOException;
import java.net.Socket;

public class AVTVTabsActivity extends TabActivity {

	/**
	 * Set in onCreate and not cleared here, so it points at the most recently created screen. The
	 * panel tabs read the TV id, type, model, engine and socket through it.
	 */
	private static AVTVTabsActivity instance;
	
	public static AVTVTabsActivity getInstance() {
		return instance;
	}

	public final static String TV_ID = "com.ixvaren.android.AVTVTabsActivity.TV";

	public final static String TV_TYPE = "com.ixvaren.android.AVTVTabsActivity.TVType";

	private int tvId;
	
	private int tvType;
	
	private Device tvDevice;
	
	private Engine tvEngine;
	
	private Socket tvSocket;
	
	private TV tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		Intent intent = getIntent();
		// Both extras default to 0 when absent, and a type other than 1 takes the engine branch
		// below.
		this.tvId = intent.getIntExtra(TV_ID, 0);
		this.tvType = intent.getIntExtra(TV_TYPE, 0);
		
		// Type 1 picks a device from the poll loop and any other type picks an engine from the
		// home screen, both looked up by tvId.
		if ( tvType == 1 ) {
			tvDevice = PollLoop.getInstance().getDevices().get(tvId);
		} else {
			tvEngine = HomeTabsEngineActivity.getInstance().getEngines().get(tvId);
		}

		// loadTV returns at once, so the title below is set before the TV model has been fetched.
		loadTV();
		
		//----Display the activity heading
		String title = "";
		if ( tvType == 1 ) {
			title = getResources().getString(R.string.app_name) + " - " + tvDevice.toString();
		} else {
			title = getResources().getString(R.string.app_name) + " - " + tvEngine.toString();
		}
		setTitle(title);
	}

	/**
	 * Loads the TV remote in the background.
	 */
	private void loadTV() {
		String remote = "";
		if ( tvType == 1 ) {
			// Type 1 reads the remote from the device's settings map. Other types turn the
			// engine's remote into text by concatenating it with an empty string.
			remote = tvDevice.settings.get("remote");
		} else {
			remote = tvEngine.getRemote() + "";
		}
		// Copied into a final local so the anonymous task can capture it.
		final String remoteSetting = remote;
		
		AsyncTask<Void, Void, TV > task = new AsyncTask<Void, Void, TV>() {
			Dialog dialog = null;
			
			@Override
			protected void onPreExecute() {
				// The dialog is indeterminate and not cancelable, so the user waits until
				// onPostExecute dismisses it.
				dialog = ProgressDialog.show(AVTVTabsActivity.this, "", getResources().getString(R.string.loading), true, false);
			}
			
			@Override
			protected TV doInBackground(Void... params) {
				Log.e("let's get a tv", "a tv");
				// Runs on a worker thread, and whatever BackEnd.getTV returns goes to
				// onPostExecute on the main thread.
				return BackEnd.getTV(AVTVTabsActivity.this, remoteSetting);
			}
			
			@Override
			protected void onPostExecute(TV tv) {
				if ( dialog != null ) {
					dialog.dismiss();
				}
				// The TV is stored before the tabs are built, because initTVTabs and each panel
				// tab read it. Authentication starts only after the tabs exist.
				AVTVTabsActivity.this.tv = tv;
				AVTVTabsActivity.this.initTVTabs();
				if ( tvType != 1 ) {
					authenticate();
				}
			}
		};
		task.execute();
	}
	
	@Override
	protected void onDestroy() {
		// The TV's socket, opened by authenticate(), is released with the screen.
		if (tvSocket != null) {
			try {
				tvSocket.close();
			} catch (IOException e) {
			}
		}
		super.onDestroy();
	}

	public Socket getTvSocket() {
		return tvSocket;
	}

	public Device getTvDevice() {
		return tvDevice;
	}

	public Engine getTvEngine() {
		return tvEngine;
	}

	public int getTvId() {
		return tvId;
	}

	public int getTvType() {
		return tvType;
	}
	
	public TV getTv() {
		return tv;
	}

	private void initTVTabs() {
		LayoutInflater inflater = (LayoutInflater) getSystemService( 
				Context.LAYOUT_INFLATER_SERVICE); 
		// The tab layout is set here rather than in onCreate, so the screen shows no tabs until
		// the fetch has finished.
		View view = inflater.inflate(R.layout.tab, null ); 
		setContentView( view );
		TabHost tabHost = getTabHost();
		// With no TV (its remote could not be had) no panel tab is added.
		if (tv != null) {
			for (TV.TVTab tab : tv.tabs.values()) {
				Intent intent = new Intent(this, AVTVTabsPanelTabActivity.class).putExtra(AVTVTabsPanelTabActivity.TAB_OBJECT, tab);
				// Each tab's name serves as both its TabHost tag and its indicator label. The
				// TVTab object travels to the panel activity as a Serializable extra.
				tabHost.addTab(tabHost.newTabSpec(tab.name).setIndicator(createTabIndicator(tab.name)).setContent(intent));
			}
		}
		
		Log.e("MSG","TABS CREATED");
	}
	
	/**
	 * Builds a tab label from the top-tab indicator layout, with the given name as its text.
	 */
	private View createTabIndicator(String name) {
		View view = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
		TextView textView = (TextView) view.findViewById(R.id.textTopTab);
		textView.setText(name);
		return view;
	}

	private void authenticate() {
		AsyncTask<Void, Void, String > task = new AsyncTask<Void, Void, String>() {
			Dialog dialog = null;
			
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(AVTVTabsActivity.this, "", getResources().getString(R.string.loading), true, false);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				// With no IP address on the engine, host and port come from the server address
				// BackEnd.server gives for its default. Otherwise the engine's address is used
				// with port 55000.
				String ipAddress = tvEngine.getIpAddress();
				int port = 55000;
				if ( Utils.isEmpty(ipAddress) ) {
					java.net.URI relay = java.net.URI.create(BackEnd.server("tcp://relay.example:21"));
					ipAddress = relay.getHost();
					port = relay.getPort();
				}
				// Stored in the field before the handshake, so onDestroy and the panel tabs can
				// reach the socket.
				tvSocket = TVBackEnd.openSocket(ipAddress, port);
				
				return TVBackEnd.authenticate(tvSocket, tvType);
			}
			

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				dialog.dismiss();
				
				// An empty reply counts as failure. Otherwise types 2 and 3 each get their own
				// check, and no other type is checked further.
				if ( Utils.isEmpty(result) ) {// did some error happen?
					reportAuthFailed();
					return;
				}
				
				if ( tvType == 2 ) {
					processLocalAuthResult(result);
				} else if ( tvType == 3 ) {
					processRemoteAuthResult(result);
				}
				
			}
			
		};
		task.execute();
	}


	private String remoteProtocolVersion;
	
	/**
	 * The result of authentication call on recipient tv.  
	 */
	protected void processRemoteAuthResult(String result) {
		// The first five characters hold the remote protocol version
		if (result.length()<6) {
			// A reply shorter than six characters fails, since at least one character must follow
			// the five-character version.
			reportAuthFailed();
			return;
		}
		// For a reply "12345XYZ", the version is "12345" and the random part below is "XYZ".
		remoteProtocolVersion = result.substring(0, 5);
		
		// MD5 of the hardware key and the random part of the response
		String randomKey = result.substring(5, result.length());
		String HWKey = Settings.getInstance().getHwKey(); 
		String encodeString = HWKey + randomKey; 
		// The hardware key comes before the random part in the hashed string. Only the first 16
		// hex characters of the digest go into the reply.
		String md5Hex = Utils.stringToMD5Hex(encodeString); //hex string
		String md5keyFirstSixteenHexChars = md5Hex.substring(0, 16);//first 16 hex characters
		
		// IP address
		String ipAddress = tvSocket.getLocalAddress().getHostAddress();
		String ipAddressHex = Utils.ipToHex(ipAddress);
	
		// Serial number 
		int serialInteger = Settings.getInstance().getPkAccessory();
		String serialNoHex = Utils.intToHex(serialInteger, 8);
		// The reply concatenates, with no separators: the version, a literal "A", the serial as 8
		// hex digits, the IP in hex, and the 16 hash characters.
		final String auth = "" + remoteProtocolVersion + "A" + serialNoHex + ipAddressHex + md5keyFirstSixteenHexChars;
		Log.e("IxvaRen", "Random: " + randomKey + ", Serial NO: " + serialInteger + 
				", IP: " + ipAddress +	", auth: " + auth);

		AsyncTask<Void, Void, String > task = new AsyncTask<Void, Void, String>() {	
			Dialog dialog = null;
			// This is both the text sent in the second step and the exact echo that counts as
			// success: "t" plus the engine's serial number as 8 hex digits.
			String tvHex = "t" + Utils.intToHex(tvEngine.getSerialNumber(), 8);
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(AVTVTabsActivity.this, "", getResources().getString(R.string.loading), true, false);
			}
			@Override
			protected String doInBackground(Void... params) {
				String result = TVBackEnd.sendText(tvSocket, auth);//2nd authentication
				// Only an exact "AS" reply to the auth string leads to sending tvHex. Any other
				// reply is returned as is, and it fails the check in onPostExecute.
				if ("AS".equals(result)) {
					result = TVBackEnd.sendText(tvSocket, tvHex);
				}
				return result;
			}	
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				dialog.dismiss();
				
				// Success requires the TV to send tvHex back exactly. A null result also counts as
				// failure here.
				if ( !tvHex.equals(result) ) {// failed
					reportAuthFailed();
				}
				
			}
		};
		task.execute();
	}

	/**
	 * Failures are only logged. The screen stays open and its tabs stay in place.
	 */
	private void reportAuthFailed() {
		Log.e("IxvaRen", "Authentication failed");
	}
	
	/**
	 * The result of authentication call on local tv.  
	 */
	protected void processLocalAuthResult(String result) {
		// Success is judged only by the reply's ending. A null reply, or one with any other
		// ending, is reported as a failure.
		if ( result != null && result.endsWith("040064000100") ) {//success 
			return;
		}
		reportAuthFailed();
	}
	
}// end of this class
