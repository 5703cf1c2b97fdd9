/*
 * Keeps the app's settings in a lazily created singleton. The private constructor reads the
 * persisted values once from the "settings" SharedPreferences file, setters change only the fields
 * in memory, and save() writes them all back. A changed value therefore survives a restart only if
 * save() is called afterwards. lastIP, sim and pollingResult live only in memory, and the two
 * static fields are shared across the process without going through the instance.
 */
package com.ixvaren.android.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvaren.android.IxvaRenApplication;
import com.ixvaren.android.TLog;

/**
 * The app's settings, one instance kept in the application's SharedPreferences: loaded when the
 * instance is created, written by save().
 */
public class Settings {

	/** The Plugins tab and its screens are part of the app. */
	public static final boolean PLUGINS_ENABLED = true;

	/** The id of the plugin device whose screens are open, set by PluginsActivity. */
	public static int SELECTED_PLUGIN;

	private static final String PREFERENCES = "settings";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_REMEMBER_PASSWORD = "remember_password";
	private static final String KEY_HW_KEY = "hw_key";
	private static final String KEY_PK_ACCESSORY = "pk_accessory";
	private static final String KEY_LAST_PK_ACCESS_POINT = "last_pk_access_point";
	private static final String KEY_LAST_WIFI = "last_wifi";

	/**
	 * Created on the first getInstance call; the constructor reads the preferences through
	 * IxvaRenApplication.getInstance(), so the application must exist by then.
	 */
	private static Settings instance;

	private SharedPreferences preferences;

	private String username;
	private String password;
	private boolean rememberPassword;
	private String hwKey;
	private int pkAccessory;
	private int lastPkAccessPoint;
	private boolean lastWifi;
	private String lastIP;
	private boolean sim;
	private String pollingResult = "";

	/**
	 * synchronized, so two threads calling at once cannot both create an instance and load the
	 * preferences twice.
	 */
	public static synchronized Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	private Settings() {
		preferences = IxvaRenApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Missing keys give the defaults: null strings, 0 ints and false flags, so a first launch
		// has no username, password or hardware key.
		username = preferences.getString(KEY_USERNAME, null);
		password = preferences.getString(KEY_PASSWORD, null);
		rememberPassword = preferences.getBoolean(KEY_REMEMBER_PASSWORD, false);
		hwKey = preferences.getString(KEY_HW_KEY, null);
		pkAccessory = preferences.getInt(KEY_PK_ACCESSORY, 0);
		lastPkAccessPoint = preferences.getInt(KEY_LAST_PK_ACCESS_POINT, 0);
		lastWifi = preferences.getBoolean(KEY_LAST_WIFI, false);
	}

	/**
	 * Writes the settings to the SharedPreferences. The password is kept only while remember
	 * password is on.
	 */
	public synchronized void save() {
		TLog.d("Saving settings...");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_USERNAME, username);
		// When remember password is off, the stored password is removed, so the next launch reads
		// null, while the password in memory stays for this run.
		if (rememberPassword) {
			editor.putString(KEY_PASSWORD, password);
		} else {
			editor.remove(KEY_PASSWORD);
		}
		editor.putBoolean(KEY_REMEMBER_PASSWORD, rememberPassword);
		// Every field is written on each save, so a null hwKey or username is stored as given
		// rather than skipped.
		editor.putString(KEY_HW_KEY, hwKey);
		editor.putInt(KEY_PK_ACCESSORY, pkAccessory);
		editor.putInt(KEY_LAST_PK_ACCESS_POINT, lastPkAccessPoint);
		editor.putBoolean(KEY_LAST_WIFI, lastWifi);
		// commit writes synchronously, so save blocks its caller until the preferences have been
		// written.
		editor.commit();
	}

	/**
	 * @return the simulation flag: the engine is treated as having an infrared blaster and learns
	 * codes in simulation. Nothing in the app turns it on.
	 */
	public boolean sim() {
		return sim;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}

	public String getHwKey() {
		return hwKey;
	}

	public void setHwKey(String hwKey) {
		this.hwKey = hwKey;
	}

	public int getPkAccessory() {
		return pkAccessory;
	}

	public void setPkAccessory(int pkAccessory) {
		this.pkAccessory = pkAccessory;
	}

	public int getLastPkAccessPoint() {
		return lastPkAccessPoint;
	}

	public void setLastPkAccessPoint(int lastPkAccessPoint) {
		this.lastPkAccessPoint = lastPkAccessPoint;
	}

	public boolean isLastWifi() {
		return lastWifi;
	}

	public void setLastWifi(boolean lastWifi) {
		this.lastWifi = lastWifi;
	}

	public void setLastIP(String lastIP) {
		this.lastIP = lastIP;
	}

	/**
	 * @return the last answer of the poll loop; never null.
	 */
	public String getPollingResult() {
		return pollingResult;
	}

	/**
	 * Keeps the answer of the last poll; an empty answer (null) is kept as "".
	 */
	public void setPollingResult(String pollingResult) {
		this.pollingResult = pollingResult == null ? "" : pollingResult;
	}
}
