/*
 * Drives the engine tab. On creation it makes sure provision values exist, then that a username
 * and password are stored, showing a login or registration form if they are not, and then fetches
 * the engine map from the back end in a background task. Engines returned by
 * Engine.findMiosEngines are listed, and the shared PollLoop is connected to the last engine used,
 * else the first with an IP address, else the first listed. The loop reports state changes through
 * a listener that stores the state and message in fields and refreshes the list on the UI thread.
 * The chain must run checkProvision, then checkUsername, then run, because each step starts the
 * next only after its own work succeeds.
 */
package com.ixvaren.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.EngineStateChangedListener;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.model.Provision;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class HomeTabsEngineActivity extends BaseActivity {
	/**
	 * Set in onCreate to the most recently created activity; getInstance returns null until an
	 * onCreate has run.
	 */
	private static HomeTabsEngineActivity instance;

	// Retrieving engines
	private Map<Integer, Engine> engines;

	/**
	 * Backs the list adapter, which reads it on every call, so it must be assigned before
	 * initMainUI installs the adapter.
	 */
	private List<Engine> miosEngines;
	// Engine panel
	private ListView listViewEngine;
	/**
	 * Written by startEngine, getView, the state listener and connectEngine, which resets it to 0.
	 */
	private int engineState;
	/**
	 * Comment from the latest state change; setEngineState shows it unless the loop's engine is in
	 * state 0, and connectEngine clears it to null.
	 */
	private String engineMessage;

	public static HomeTabsEngineActivity getInstance() {
		return instance;
	}

	/**
	 * The listener is registered before the provision check starts, so states reported by the loop
	 * after connectEngine reach this activity.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PollLoop.getInstance().addEngineStateChangedListener(
				engineStateChangedListener);

		HomeTabsEngineActivity.instance = this;
		checkProvision();
	}

	@Override
	public void onConfigurationChanged(Configuration c) {
		Log.e("Configuration", "Changed");
		// The reported orientation is overwritten with portrait before the base class handles the
		// change.
		c.orientation = Configuration.ORIENTATION_PORTRAIT;
		super.onConfigurationChanged(c);
	}

	@Override
	protected void onSaveInstanceState(Bundle currentInstance) {
		super.onSaveInstanceState(currentInstance);
	}

	private void checkProvision() {
		TLog.d("Checking provision...");
		// Provision is fetched only when pkAccessory is 0 or the hardware key is empty; otherwise
		// the chain moves straight to the username check.
		if ((Settings.getInstance().getPkAccessory() == 0)
				|| (Utils.isEmpty(Settings.getInstance().getHwKey()))) {
			AsyncTask<Void, Void, Provision> task = new AsyncTask<Void, Void, Provision>() {
				Dialog dialog = null;

				@Override
				protected void onPreExecute() {
					// The dialog is cancelable; cancelling calls cancel(true), and a cancelled
					// AsyncTask skips onPostExecute, so neither the network error nor
					// checkUsername runs.
					dialog = ProgressDialog.show(getParent(), "", getResources()
							.getString(R.string.wait_for_network), true, true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
				}

				@Override
				protected Provision doInBackground(Void... params) {
					Provision result = BackEnd.getProvision();
					return result;
				}

				@Override
				protected void onPostExecute(Provision result) {
					if (dialog != null) {
						dialog.dismiss();
					}

					// A null provision shows the network error and ends the chain; otherwise both
					// values go into Settings before the username check.
					if (result == null) {
						showNetworkError();
					} else {
						Settings settings = Settings.getInstance();
						settings.setPkAccessory(result.getPkAccessory());
						settings.setHwKey(result.getHwKey());

						Log.d("IxvaRen", "Setting provision values hwkey=<hidden> and pkAccessory="+result.getPkAccessory());
						checkUsername();
					}
				}

			};

			task.execute();
		} else {
			TLog.d("Provision exists");
			checkUsername();
		}
	}

	/**
	 * With either credential empty the login form is shown, and goLogin or goRegister calls run
	 * itself after success; otherwise run starts the engine fetch.
	 */
	public void checkUsername() {
		TLog.d("Checking username and password...");
		String username = Settings.getInstance().getUsername();
		String password = Settings.getInstance().getPassword();
		if (Utils.isEmpty(username) || Utils.isEmpty(password)) {
			login();
		} else {
			run();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TLog.e("On Login Result");
		if (resultCode == RESULT_OK) {

			boolean loginSuccess = data != null
					&& data.getBooleanExtra(LOGIN_SUCCESS, false);
			if (loginSuccess) {
				TLog.d("Login success");
				run();
			}
		}
	}

	/**
	 * Both branches call getMiosSystems, so engines cached in the application do not change the
	 * outcome and a network fetch happens either way.
	 */
	public void run() {
		Log.d("IxvaRen", "Running MAIN_1...");

		Map<Integer, Engine> engines = IxvaRenApplication.getInstance()
				.getEngines();
		if ((engines == null) || (engines.size() == 0)) {
			getMiosSystems();
		} else {
			getMiosSystems();
		}
	}

	public void getMiosSystems() {
		getMiosSystemsFromNetwork();
	}

	private void getMiosSystemsFromNetwork() {
		Log.i("IxvaRen", "Getting MIOS systems...");

		AsyncTask<Void, Void, Map<Integer, Engine>> task = new AsyncTask<Void, Void, Map<Integer, Engine>>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", getResources()
						.getString(R.string.fetching_trick_extenders), true, true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}

			@Override
			protected Map<Integer, Engine> doInBackground(Void... params) {
				// Sends the hardware key, pkAccessory and username saved in Settings by the
				// provision and login steps.
				return BackEnd.fetchEngines(
						HomeTabsEngineActivity.this, Settings
								.getInstance().getHwKey(), Settings
								.getInstance().getPkAccessory(), Settings
								.getInstance().getUsername());
			}

			@Override
			protected void onPostExecute(Map<Integer, Engine> result) {
				if (dialog != null) {
					dialog.dismiss();
				}

				// An empty map is handled as a network failure; a non-empty one becomes the
				// activity's engine map.
				if (result.size() == 0) {
					showNetworkError();
				} else {
					initFromEngines(result);
				}
			}

		};

		task.execute();

	}

	/**
	 * The map is stored on both the activity and the application. With no engines from
	 * findMiosEngines the empty layout is shown and the loop is not touched; otherwise initMainUI
	 * runs before startEngine because connectEngine reads listViewEngine's adapter.
	 */
	private void initFromEngines(Map<Integer, Engine> engines) {
		this.engines = engines;
		IxvaRenApplication.getInstance().setEngines(engines);
		miosEngines = Engine.findMiosEngines(engines);
		if (miosEngines.isEmpty()) {
			setContentView(R.layout.engine_empty);
		} else {
			initMainUI();
			startEngine();
		}
	}

	/**
	 * With the loop already running, it is resumed if paused and its engine's state copied;
	 * otherwise an engine is chosen and connected.
	 */
	protected void startEngine() {
		Log.e("Debug", "1.0");
		if (PollLoop.getInstance().isRunning()) {
			Log.e("Debug", "1.1");
			if (PollLoop.getInstance().isPaused()) {
				// PollLoop.resume is called on a new thread rather than on the UI thread.
				Thread thread = new Thread() {
					public void run() {
						PollLoop.getInstance().resume();
					}
				};
				thread.start();
			}

			engineState = PollLoop.getInstance().getEngine().getState();

		} else {
			Log.e("Debug", "1.2");
			// Choice order is the saved serial, then the first engine from findMiosEngines with a
			// non-empty IP, then the first such engine. Example: no saved serial and engines [A
			// without IP, B with IP, serial 200] gives pk 200.
			int pk = Settings.getInstance().getLastPkAccessPoint();

			if (pk == 0) {
				Iterator<Engine> iterator = miosEngines.iterator();
				while (iterator.hasNext()) {
					Engine engine = iterator.next();
					if (!Utils.isEmpty(engine.getIpAddress())) {
						pk = engine.getSerialNumber();
						break;
					}
				}
			}
			if (pk == 0 && miosEngines.size() > 0) {
				pk = miosEngines.get(0).getSerialNumber();
			}

			if (pk != 0 && miosEngines.size() > 0) {
				// The serial is looked up in the full engines map, so a saved serial missing from
				// the map leaves the loop unconnected.
				Engine engine = engines.get(pk);
				if (engine != null) {
					connectEngine(engine);
				}
			}
		}
		Log.e("Debug", "1.3");
	}

	protected void initMainUI() {
		setContentView(R.layout.engine);
		listViewEngine = (ListView) findViewById(R.id.list_engines);
		listViewEngine.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// The adapter reads miosEngines directly, so notifyDataSetChanged redraws rows
				// from its current contents.
				return miosEngines.size();
			}

			@Override
			public Object getItem(int position) {
				return miosEngines.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused and every field below is rewritten for the new
				// position.
				if (convertView == null) {
					 convertView = getLayoutInflater().inflate(
					 R.layout.engine_list_item, null);
				}

				final Engine engine = miosEngines.get(position);
				TextView firmware_alert = (TextView) convertView.findViewById(R.id.engine_list_firmware_alert);
				// The alert is visible only when hasValidFirmware returns false.
				if(!hasValidFirmware(engine.getFirmwareVersion())){
					firmware_alert.setText("Your MIOS system is using an older firmware. Please upgrade it to the current version.");
					firmware_alert.setVisibility(View.VISIBLE);
				} else{
					firmware_alert.setText("GOOD: " + engine.getFirmwareVersion());
					firmware_alert.setVisibility(View.GONE);
				}

				// Name
				final CheckBox engineCheck = (CheckBox) convertView
						.findViewById(R.id.engine_list_check);

				final TextView statusView = (TextView) convertView
						.findViewById(R.id.engine_list_text_loading);
				// A null or empty engine name falls back to the noname string.
				engineCheck.setText(engine.getName() != null
						&& engine.getName().length() != 0 ? engine.getName()
						: getResources().getString(R.string.noname));

				// IP
				TextView textIP = (TextView) convertView
						.findViewById(R.id.engine_list_text_ip);
				// A non-empty IP shows the address with the local icon; otherwise the active
				// server is shown with the internet icon.
				final boolean fastConnection = (!Utils.isEmpty(engine
						.getIpAddress()));
				String text = fastConnection ? engine.getIpAddress() : engine
						.getActiveServer();
				
				textIP.setText(text);

				int idResource = (fastConnection) ? R.drawable.network_local
						: R.drawable.network_internet;
				Drawable d = getResources().getDrawable(idResource);
				textIP.setCompoundDrawablesWithIntrinsicBounds(null, null, d,
						null);

				// Checked state and status are set only when the loop has an engine, matched to
				// the row by serial number.
				if ((PollLoop.getInstance().getEngine() != null)) {
					boolean checked = PollLoop.getInstance().getEngine()
							.getSerialNumber() == engine.getSerialNumber();

					engineCheck.setChecked(checked);
					if (checked) {
						engineState = engine.getState();
						statusView.setVisibility(View.VISIBLE);
						setEngineState(statusView);
						// Connection mode "R" switches the icon to the internet one even for a row
						// that has an IP.
						if ("R".equals(PollLoop.getInstance()
								.getConnectionMode())) {
							textIP.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.network_internet, 0);
						}
					} else {
						statusView.setVisibility(View.GONE);
					}
					
				}

				// A new listener is attached on every getView, so a recycled row's checkbox acts
				// on the engine of its current position.
				engineCheck.setOnClickListener(new View.OnClickListener() {
					private Engine selectedEngine;
					{
						selectedEngine = engine;
					}
					public void onClick(View v) {

						// Check: User can only change the checked but
						// NOT unchecked
						CheckBox checkbox = (CheckBox) v;
						
						boolean checked = checkbox.isChecked();

						// Checking a row switches the loop to that engine; unchecking the active
						// row checks it again, so the active engine cannot be deselected.
						if (checked) {
							changeEngine(selectedEngine);
						} else {

							// Compared by serial number with the loop's engine, as getView checks
							// the row. Unchecking any other row is left as is.
							if (PollLoop.getInstance().getEngine() != null && selectedEngine
									.getSerialNumber() == PollLoop.getInstance().getEngine().getSerialNumber()) {
								checkbox.setChecked(true);
							}
						}
					}
				});

				TextView textId = (TextView) convertView
						.findViewById(R.id.engine_list_text_id);
				textId.setText("#" + engine.getSerialNumber());

				return convertView;
			}	

		});
		// The list allows one chosen row at a time.
		listViewEngine.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	}
	
	/**
	 * Compares a dotted version with 1.1.1200 part by part: a major above 1 passes and below 1
	 * fails, then the minor is checked the same way, and only at 1.1 is the third part required to
	 * be at least 1200. Examples: "1.1.1350" passes, "1.1.1199" fails, "2.0" passes without
	 * reading further. A null string, too few parts or a non-numeric part throws, and the catch
	 * returns false.
	 */
	private Boolean hasValidFirmware(String fw) {
		Boolean valid;
		
		try {
			String[] codes = fw.split("\\.");
			if(Integer.parseInt(codes[0])>1) valid = true;
			else if(Integer.parseInt(codes[0])<1) valid = false;
			else if(Integer.parseInt(codes[1])>1) valid = true;
			else if(Integer.parseInt(codes[1])<1) valid = false;
			else {
				if(Integer.parseInt(codes[2])>=1200)
						valid = true;
				else valid = false;
			}
		} catch (Exception e) {
			Log.e("check firmware", "error" + e.getMessage());
			valid = false;
		}
		
		return valid;
	}

	/**
	 * State 4 triggers Settings.save before the state and message are stored; the list refresh is
	 * posted with runOnUiThread because views may only be changed on the UI thread.
	 */
	private EngineStateChangedListener engineStateChangedListener = new EngineStateChangedListener() {
		@Override
		public void stateChanged(final int newState, final String comment) {
			if (newState == 4) {
				Settings.getInstance().save();
			}

			engineState = newState;
			engineMessage = comment;
			runOnUiThread(updateUI);
		}

		Runnable updateUI = new Runnable() {
			public void run() {
				((BaseAdapter) listViewEngine.getAdapter()).notifyDataSetChanged();
			}
		};
	};

	/**
	 * Getting local ip address
	 */
	private String getLocalIpAddress() {
		// Returns the host address of the first non-loopback address across all interfaces in
		// enumeration order, whether IPv4 or IPv6, or null when there is none or enumeration
		// throws.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("IxvaRen", "Error while getting IP", ex);
		}
		return null;
	}

	public boolean isWiFiEnabled() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * State is reset to 0 on the activity and the engine, so the row shows wait_for_network until
	 * the loop reports a new state. The loop is paused before its engine is swapped, the list is
	 * refreshed so the new row appears checked, and the rest runs on a background thread.
	 */
	protected void connectEngine(final Engine engine) {
		Log.e("E. " + engine.getName(), " state "+engine.getState());
		engineState = 0;
		engine.setState(0);
		engineMessage = null;

		Log.d("IxvaRen", "Setting Engine...");
		if (!PollLoop.getInstance().isPaused()) {
			PollLoop.getInstance().pause();
		}
		PollLoop.getInstance().setEngine(engine);
		// The adapter is set only by initMainUI.
		if (listViewEngine.getAdapter() != null) {
			((BaseAdapter) listViewEngine.getAdapter()).notifyDataSetChanged();
		}

		Thread thread = new Thread() {
			public void run() {
				Log.d("IxvaRen", "Setting Engine...");
				// The saved serial is the first choice in startEngine next time.
				Settings.getInstance().setLastPkAccessPoint(
						engine.getSerialNumber());
				if (PollLoop.getInstance().isPaused()) {
					PollLoop.getInstance().resume();
				}
				// The first connection starts the loop; later switches find it running and only
				// resume it.
				if (!PollLoop.getInstance().isRunning()) {
					PollLoop.getInstance().start();
				}
			}
		};
		thread.start();
		
	}

	private void changeEngine(Engine engine) {
		connectEngine(engine);
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before the loop is stopped.
		PollLoop.getInstance().removeEngineStateChangedListener(
				engineStateChangedListener);
		PollLoop.getInstance().stop();
		// A login or registration still running ends with the screen: cancelled tasks skip
		// onPostExecute, so no credentials are stored and run() is not called.
		if (loginTask != null) {
			loginTask.cancel(true);
		}

		if (registerTask != null) {
			registerTask.cancel(true);
		}
		super.onDestroy();
	}

	public Map<Integer, Engine> getEngines() {
		return engines;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped until initMainUI has built the list, since the login form has no engine list.
		if(listViewEngine!=null && listViewEngine.getAdapter()!=null) {
		((BaseAdapter) listViewEngine.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * The icon comes from State.getStateIcon for the loop engine's state. State 0 shows
	 * wait_for_network, otherwise any stored message is shown, and with no message the text is
	 * left as it was. Exceptions, such as the loop having no engine, are logged and leave the view
	 * unchanged.
	 */
	protected void setEngineState(TextView statusView) {
		try {
			String text = engineMessage;
			Drawable d = getResources()
					.getDrawable(
							com.ixvaren.android.model.State.getStateIcon(PollLoop
									.getInstance().getEngine().getState()));
			
			if (d == null && engineMessage == null) {
				return;
			}
			if (d != null) {
				statusView.setCompoundDrawablesWithIntrinsicBounds(d, null,
						null, null);
			}

			if (PollLoop.getInstance().getEngine().getState() == 0) {
				statusView.setText(R.string.wait_for_network);
			} else if (text != null) {
				statusView.setText(text);
			}

		} catch (Exception err) {
			Log.e("error", "Exception in setEngineState");
		}
	}
	
	// ************************************************************
	// * User Login
	// ************************************************************
	
	private AsyncTask<Void, Void, Boolean> registerTask = null;
	/**
	 * Kept so onDestroy can cancel it; each press of Go replaces it with a new task.
	 */
	private AsyncTask<Void, Void, Boolean> loginTask = null;
	
	private Button buttonGo;
	
	private RadioButton radioLogin;
	private EditText textLoginUsername;
	private EditText textLoginPassword;
	private CheckBox checkRememberPassword;
	
	private RadioButton radioRegister;
	private EditText textRegisterUsername;
	private EditText textRegisterEmail;
	private EditText textRegisterPassword;
	private EditText textRegisterConfirmPassword;
	
	/**
	 * Any edit to a form field re-runs checkCanGo to enable or disable the Go button.
	 */
	private TextWatcher textChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			checkCanGo();
		}
	};

	/**
	 * Replaces the content with the user form. Each radio's listener unchecks the other, swaps
	 * which table is visible and rechecks the button.
	 */
	private void login() {

		setContentView(R.layout.user);

		radioLogin = (RadioButton) findViewById(R.id.radioLogin);
		final View tableLogin = findViewById(R.id.tableLogin);
		radioRegister = (RadioButton) findViewById(R.id.radioRegister);
		final View tableRegister = findViewById(R.id.tableRegister);
		radioLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					tableLogin.setVisibility(View.VISIBLE);
					tableRegister.setVisibility(View.GONE);
					radioRegister.setChecked(false);

					checkCanGo();
				}
			}
		});

		radioRegister.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					tableLogin.setVisibility(View.GONE);
					radioLogin.setChecked(false);
					tableRegister.setVisibility(View.VISIBLE);

					checkCanGo();
				}
			}
		});

		textLoginUsername = (EditText) findViewById(R.id.textLoginUsername);
		// The saved username is filled in before the watcher is attached, so checkCanGo does not
		// run while buttonGo is still unset; the password is not prefilled.
		textLoginUsername.setText(Settings.getInstance().getUsername());
		textLoginUsername.addTextChangedListener(textChangedListener);

		textLoginPassword = (EditText) findViewById(R.id.textLoginPassword);
		textLoginPassword.addTextChangedListener(textChangedListener);

		checkRememberPassword = (CheckBox) findViewById(R.id.checkRememberPassword);
		checkRememberPassword.setChecked(Settings.getInstance()
				.isRememberPassword());

		textRegisterUsername = (EditText) findViewById(R.id.textRegisterUsername);
		textRegisterUsername.addTextChangedListener(textChangedListener);

		textRegisterEmail = (EditText) findViewById(R.id.textRegisterEmail);
		textRegisterEmail.addTextChangedListener(textChangedListener);

		textRegisterPassword = (EditText) findViewById(R.id.textRegisterPassword);
		textRegisterPassword.addTextChangedListener(textChangedListener);

		textRegisterConfirmPassword = (EditText) findViewById(R.id.textRegisterConfirmPassword);
		textRegisterConfirmPassword.addTextChangedListener(textChangedListener);

		// Losing focus on the email field in register mode shows a toast for an invalid trimmed
		// address; it does not block input.
		textRegisterEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && radioRegister.isChecked()) {
					if (!Utils.isValidEmail(textRegisterEmail.getText()
							.toString().trim())) {
						Toast.makeText(getParent(),
								R.string.invalid_email, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		textRegisterConfirmPassword
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus && radioRegister.isChecked()) {
							if (!matchPassword()) {
								Toast.makeText(
										getParent(),
										R.string.confirm_password_not_match,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		buttonGo = (Button) findViewById(R.id.button_go);
		// The keyboard is hidden for the fields of the visible table before go runs.
		buttonGo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (radioLogin.isChecked()) {
					mgr.hideSoftInputFromWindow(textLoginUsername.getWindowToken(), 0);
					mgr.hideSoftInputFromWindow(textLoginPassword.getWindowToken(), 0);
				} else {
					mgr.hideSoftInputFromWindow(textRegisterUsername.getWindowToken(), 0);
					mgr.hideSoftInputFromWindow(textRegisterEmail.getWindowToken(), 0);
					mgr.hideSoftInputFromWindow(textRegisterPassword.getWindowToken(), 0);
					mgr.hideSoftInputFromWindow(textRegisterConfirmPassword.getWindowToken(), 0);
				}

				go();
			}
		});

	}

	/**
	 * Login mode needs both fields filled. Register mode stops at the first failing check:
	 * username, email present, email valid, password, confirmation, match. Example: valid username
	 * and email with passwords "abc" and "abd" disables the button. With neither radio checked it
	 * stays enabled.
	 */
	private void checkCanGo() {
		boolean canGo = true;

		if (radioLogin.isChecked()) {
			if (isEmpty(textLoginUsername)
					|| isEmpty(textLoginPassword)) {
				canGo = false;
			}
		} else if (radioRegister.isChecked()) {
			if (isEmpty(textRegisterUsername)) {
				canGo = false;
			} else if (isEmpty(textRegisterEmail)) {
				canGo = false;
			} else if (!Utils.isValidEmail(textRegisterEmail
					.getText().toString().trim())) {
				canGo = false;
			} else if (isEmpty(textRegisterPassword)) {
				canGo = false;
			} else if (isEmpty(textRegisterConfirmPassword)) {
				canGo = false;
			} else if (!matchPassword()) {
				canGo = false;
			}
		}

		buttonGo.setEnabled(canGo);
	}

	/**
	 * The login radio decides the action; any other state registers.
	 */
	protected void go() {

		if (radioLogin.isChecked()) {
			goLogin();
		} else {
			goRegister();
		}

	}

	/**
	 * Trimmed values are captured before the task starts, and the progress dialog cannot be
	 * cancelled.
	 */
	private void goLogin() {
		final String username = textLoginUsername.getText().toString()
				.trim();
		final String password = textLoginPassword.getText().toString()
				.trim();

		loginTask = new AsyncTask<Void, Void, Boolean>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", getResources()
						.getString(R.string.logging_in), true, false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return BackEnd.login(username, password);
			}

			@Override
			protected void onPostExecute(Boolean result) {

				// Only a non-null result is handled; true stores the credentials and remember
				// flag, saves Settings and continues to run, false shows an alert.
				if (result != null) {
					if (dialog != null) {
						dialog.dismiss();
					}

					if (result) {
						Settings.getInstance().setUsername(username);
						Settings.getInstance().setPassword(password);
						Settings.getInstance().setRememberPassword(
								checkRememberPassword.isChecked());
						Settings.getInstance().save();
						run();
					} else {
						showAlert("", getResources().getString(
								R.string.login_not_valid));
					}
				}
			}

		};

		loginTask.execute();
	}

	/**
	 * The confirmation field is not sent; checkCanGo has already required it to match.
	 */
	private void goRegister() {
		final String username = textRegisterUsername
				.getText().toString().trim();

		final String email = textRegisterEmail.getText().toString()
				.trim();

		final String password = textRegisterPassword.getText().toString()
				.trim();

		registerTask = new AsyncTask<Void, Void, Boolean>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(getParent(), "", getResources()
						.getString(R.string.registering), true, false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return BackEnd.register(username, password, email);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result != null) {

					if (dialog != null) {
						dialog.dismiss();
					}

					// Success stores username and password and saves; the remember-password flag
					// is left unchanged here.
					if (result) {
						Settings.getInstance().setUsername(username);
						Settings.getInstance().setPassword(password);
						Settings.getInstance().save();
						run();
					} else {
						showAlert("",
								getResources().getString(
										R.string.username_in_use));
					}
				}
			}

		};

		registerTask.execute();
	}

	/**
	 * Both sides are trimmed, so "abc " matches "abc"; two empty fields also match, and checkCanGo
	 * rejects those separately.
	 */
	private boolean matchPassword() {
		return (textRegisterPassword.getText().toString().trim().equals(
				textRegisterConfirmPassword.getText().toString().trim()));
	}

}
