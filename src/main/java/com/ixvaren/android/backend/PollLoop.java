/*
 * Runs a background long-poll against one engine and keeps its scenes, rooms and devices in maps
 * shared with the rest of the app. Callers pick the engine with setEngine and then start the
 * thread. Each pass of run builds a URL from getAddress and getURLSuffix, fetches the data through
 * BackEnd, parses the JSON into the maps and fires the matching listeners. loadTime and
 * dataVersion from each answer go back in the next request, and a full answer clears the maps
 * before they are refilled. Failures are counted, slow the loop and in the end mark the engine as
 * failed; pause, resume and stop toggle flags the loop checks around each request.
 */
package com.ixvaren.android.backend;

import android.util.Log;

import com.ixvaren.android.TLog;
import com.ixvaren.android.Utils;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.model.Room;
import com.ixvaren.android.model.Scene;
import com.ixvaren.android.setting.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controls polling to a device.
 */
public class PollLoop implements Runnable {
	/**
	 * Sent as the timeout parameter of every poll request; the read timeout in NetworkOperation is
	 * set above it.
	 */
	private static final int DEFAULT_TIMEOUT = 60;
	private static final int DEFAULT_MINIMUM_DELAY = 2000;
	/**
	 * Evaluates to 0, so the request after a failure asks for no minimum delay.
	 */
	private static final int CURRENT_MINIMUM_DELAY = DEFAULT_MINIMUM_DELAY - 2000;
	/**
	 * Compared with >, so the failed state is reached on the fourth failure in a row.
	 */
	private static final int MAX_FAILURES = 3;
	private static final int SLEEP_TIME = 2000; // Sleep Time in milliseconds (2 sec).
	
	/**
	 * N until a mode is chosen, then L or R; starting at N makes the first chosen mode always
	 * count as a change and be announced.
	 */
	private String currentConnectionMode = "N";
	
	private Thread thread;
	
	private Engine engine;
	private String currentAddress;
	private boolean running;
	private ConnectionModeChangedListener connectionModeChangedListener;
	private List<String> remoteServerList;
	/**
	 * Echoed from the last parsed answer into the next URL, together with dataVersion; setEngine
	 * resets both to 0.
	 */
	private int loadTime;
	private int dataVersion;
	/**
	 * minimumdelay for the next request: 0 until the first pass ends, then DEFAULT_MINIMUM_DELAY
	 * after a success and CURRENT_MINIMUM_DELAY after a failure.
	 */
	private int delay;
	private boolean full;
	private int ir = 0;
	/**
	 * Last state passed to changeEngineState; listeners hear only about a different value.
	 */
	private int currentEngineState = -2;
	/**
	 * Set from other threads and read by the poll thread between and after requests.
	 */
	private volatile boolean paused;
	private boolean needToChangeAddress;
	private int numFailures = 0;
	/**
	 * Copy-on-write, so a listener may add or remove itself during a callback, and registration
	 * from another thread does not disturb a notification in progress.
	 */
	private List<SceneChangedListener> sceneChangedListeners = new CopyOnWriteArrayList<SceneChangedListener>();
	private List<DeviceChangedListener> deviceChangedListeners = new CopyOnWriteArrayList<DeviceChangedListener>();
	private List<RoomChangedListener> roomChangedListeners = new CopyOnWriteArrayList<RoomChangedListener>();
	private List<EngineStateChangedListener> engineStateChangedListeners = new CopyOnWriteArrayList<EngineStateChangedListener>();
	
	/**
	 * Keyed by the id of each JSON entry; cleared and filled on the poll thread.
	 */
	private Map<Integer, Scene> scenes = new HashMap<Integer, Scene>();
	private Map<Integer, Room> rooms = new HashMap<Integer, Room>();
	private Map<Integer, Device> devices = new HashMap<Integer, Device>();

	

	/**
	 * Null until createNewInstance runs; each call replaces the instance without stopping the
	 * previous one's thread.
	 */
	private static PollLoop instance = null;
	public static void createNewInstance() {
		instance = new PollLoop();
	}

	public static PollLoop getInstance() {
		return instance;
	}

	/**
	 * Resets only when the serial number differs, so passing the same engine again keeps its data
	 * and counters. engine must be non-null, because it is dereferenced even when no engine was
	 * set before.
	 */
	public void setEngine (Engine engine) {
		if (this.engine == null || this.engine.getSerialNumber() != engine.getSerialNumber()) {
			this.engine = engine;
			loadTime = 0;
			ir = 0;
			this.dataVersion = 0;
			numFailures = 0;
			currentEngineState = -2;
			currentConnectionMode = "N";
			remoteServerList = getRemoteServerList(engine);
			// Clears the maps and notifies listeners, so views drop the previous engine's items.
			purgeData();
			TLog.e("New engine has been set");
		}
	}
	
	public Engine getEngine() {
		return engine;
	}
	
	/**
	 * Synchronized and guarded by running, so a second call while the thread is alive does not
	 * start another one.
	 */
	public synchronized void start() {
		if (!running) {
			thread = new Thread(this);
			paused = false;
			running = true;
			thread.start();
		}
	}

	/**
	 * Does not wait for the thread: clearing running ends the loop after its current pass, and
	 * interrupt cuts short the sleep between passes. The maps are cleared at once on the calling
	 * thread.
	 */
	public void stop() {
		Log.d("IxvaRen", "Stopping PollLoop...");
		BackEnd.abort();
		paused = false;
		running = false;
		dataVersion = 0;
		if (thread != null) {
			try {
				thread.interrupt();
			} catch (Exception e) {
				
			}
		}
		purgeData();
	}



	/**
	 * Not synchronized, so it takes effect even while a request is in flight; run checks paused
	 * after the fetch and discards that answer.
	 */
	public void pause() {
		BackEnd.abort();
		paused = true;
	}
	
	/**
	 * Synchronized on the same lock as a poll pass, so it returns only after any pass in progress
	 * has finished.
	 */
	public synchronized void resume() {
		paused = false;
	}
	
	public void run() {
		while (running) {
			TLog.v("Running a loop...");
			int sleep = 0;
			// The lock is held for the whole pass, fetch included, so synchronized methods such as
			// start and resume wait for it.
			synchronized (this) {
				
				if (paused) {
					// A paused loop sends no request until it is resumed.
					sleep = 500;
				} else if (engine != null) {
					
					boolean error = false;
		
					// Kept for comparison after the fetch, because setEngine is not synchronized
					// and may swap the engine while this thread waits on the network.
					Engine polled = engine;
					String url = getAddress() + getURLSuffix();
					needToChangeAddress = false;
					
					String currentSData = null;
				
					try {
						currentSData = BackEnd.fetchSData(url);
						Settings.getInstance().setPollingResult(currentSData);
						Log.e("SDATA", "" + currentSData);
					} catch (Exception e) {
						
						TLog.v("Error while getting sdata", e);
						Log.e("Error", "Error while getting sdata");
						error = true;
					}
					// An answer for an engine that is no longer the loop's engine, or one that comes
					// after a pause, is not taken.
					if (polled != engine || paused) continue;
					JSONObject json = null;
					try {
						json = new JSONObject(currentSData);
					} catch (Exception e) {
						Log.e("Invalid sdata", "" + currentSData);
						TLog.v("Invalid SData", e);
						error = true;
					}
					if (json == null) {
						Log.e("Polloop", "Empty SData");
						error = true;
					}
		
					if (error) {
						Log.e("PollLoop failed: ", "" + numFailures);
						// Trace with MAX_FAILURES 3: failures one to three only set state -2 and a
						// delay of 0. The fourth and later failures also set -1 and engine state
						// 3. Because -2 is set first on every failed pass, each pass past the
						// limit notifies listeners twice.
						changeEngineState(-2, " ");
						needToChangeAddress = true;
						++numFailures;
						sleep = SLEEP_TIME;
						if (numFailures > MAX_FAILURES) {
							changeEngineState(-1, "Connection failed");
							getEngine().setState(3);
						} else {
							delay = CURRENT_MINIMUM_DELAY;
						}
					} else {
						// Handle Response JSON
						if (json != null) {
							// json is always non-null on this branch, because a null json sets
							// error.
							parseResponse(json);
						}
						delay = DEFAULT_MINIMUM_DELAY;
						numFailures = 0;
						// Success waits only 100 ms before the next request, failure waits
						// SLEEP_TIME, and a paused or engineless loop waits 500 ms.
						sleep = 100;
					}
				} else {
					Log.e("Probleme", "No engine is selected");
					sleep = 500;
				}
			}
			
			// Skipped once stop has cleared running, so the loop exits without a final wait.
			if (running) sleep(sleep);
		} // END while loop

		TLog.e("PollLoop has exited");
	}

	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {

		}
	}
	
	private void checkConnection() {
	}

	/**
	 * Reads the engine through the singleton, not this object, so it matches this instance only
	 * while it is the current one. getIpAddress must not return null. An IP shorter than 7
	 * characters, such as an empty one, selects the active server over HTTPS; any other IP is
	 * reached directly on port 3480. With no engine, the result is an empty string.
	 */
	public String getAddress() {
		
		String address = "";
		
		if (getInstance().getEngine() == null) {
			// Don't do anything if there is no engine
		} else {
			
			String currIp = getInstance().getEngine().getIpAddress();
			
			if (currIp.length() < 7) {
				address = "https://" + getInstance().getEngine().getActiveServer();
			} else {
				address = "http://" + currIp + ":3480";
			}
			
		}
		return address;
	}
	
	/**
	 * Chooses local access only when the last network was WiFi and the engine has an IP; otherwise
	 * it uses the active server. The mode listener is called only when the mode actually changes.
	 */
	private String getAddressFirstTime() {
		if (engine == null) TLog.e("--- Engine is NULL");
		String address;
		String connectionMode;
		if (Settings.getInstance().isLastWifi() && !Utils.isEmpty(engine.getIpAddress())) {
			address = "http://" + engine.getIpAddress() + ":3480";
			connectionMode = "L";
		} else {
			address = "https://" + engine.getActiveServer();
			connectionMode = "R";
		}
		
		if (!currentConnectionMode.equals(connectionMode)) {
			currentConnectionMode = connectionMode;
			notifyConnectionModeChanged();
		}
		
		return address;
	}
	
	/**
	 * Makes a list of the engine's remote server addresses.
	 * @param engine
	 * @return a non-null list of addresses
	 */
	private List<String> getRemoteServerList(Engine engine) {
		List<String> addressList = new ArrayList<String>();
		
		addressList.add("https://" + engine.getActiveServer());
		
		// Add the forward servers.
		// Do not duplicate it with the previously added address.
		for (Engine.ForwardServer fSrv : engine.getForwardServers()) {
			String address = "https://" + fSrv.getHostName();
			if (!addressList.contains(address)) addressList.add(address);
		}
		
		return addressList;
	}

	/**
	 * Only a change away from the current mode raises the flag, that is, losing WiFi while local
	 * or gaining it while remote; mode N never does.
	 */
	public void setNetworkChanged(boolean connectedToWifi) {
		if (!connectedToWifi && "L".equals(currentConnectionMode)) {
			needToChangeAddress = true;
		} else if (connectedToWifi && "R".equals(currentConnectionMode)) {
			needToChangeAddress = true;
		}
	}
	
	/**
	 * Notifies devices, rooms and scenes even when the maps were already empty.
	 */
	private void purgeData() {
		scenes.clear();
		rooms.clear();
		devices.clear();
		
		notifyDeviceChanged();
		notifyRoomChanged();
		notifySceneChanged();
	}
	
	private void parseResponse(JSONObject json) {
		// With full equal to 1, the maps are emptied first so the arrays below rebuild them;
		// otherwise entries are merged by id into what is kept.
		Integer full = json.optInt("full", 0);
		
		if (full == 1) {
			this.full = true;
		} else {
			this.full = false;
		}
		
		if (this.full) {
			purgeData();
		}
		
			String temperature = json.optString("temperature", "");
			if (temperature.length() != 0) {
				getEngine().setTemperature(temperature);
			}
			
		// optInt gives 0 when a key is missing, which resets the value echoed in the next URL.
		dataVersion = json.optInt("dataversion");
		loadTime = json.optInt("loadtime");
		
		try {
			full = json.optInt("full");
			if (full == 1){
				// ir changes only on full answers; partial answers keep the last value.
				ir = json.optInt("ir");
			}
		} catch (Exception ee) {
			
		}
		
		
		// Stays -1 when the answer has no state key.
		int state = -1;
		
		
		if (json.has("state")) state = json.optInt("state");
		String comment = json.optString("comment");
		// Comments under three characters are replaced by six spaces before listeners see them.
		if (comment.length() < 3) {
			changeEngineState(state, "      ");
		} else {
			changeEngineState(state, comment);
		}
		
		// Sections and categories are handed on but not used; rooms, scenes and devices each fire
		// their own listeners in that order.
		JSONArray sections = json.optJSONArray("sections");
		if (sections != null) parseSections(sections, this.full);
		
		JSONArray rooms = json.optJSONArray("rooms");
		if (rooms != null) parseRooms(rooms, this.full);
		
		JSONArray scenes = json.optJSONArray("scenes");
		if (scenes != null) parseScenes(scenes, this.full);
		
		JSONArray devices = json.optJSONArray("devices");
		if (devices != null) parseDevices(devices, this.full);
		
		JSONArray categories = json.optJSONArray("categories");
		if (categories != null) parseCategories(categories, this.full);
		
		String model = json.optString("model");
		if (model != null)
			getEngine().setModel(model);
		else
			getEngine().setModel("");
	}
	
	
	private void parseCategories(JSONArray categories, boolean full) {
		// IxvaRen doesn't use categories
	}

	/**
	 * Existing devices are updated in place, so fields missing from this answer keep their earlier
	 * values. Any key not named below is stored as a string in settings.
	 */
	private void parseDevices(JSONArray devices, boolean full) {
		int len = devices.length();
		
		for (int i = 0; i < len; i++) {
			
			JSONObject dev = devices.optJSONObject(i);
			int id = dev.optInt("id");
			Device d;
			if (this.devices.containsKey(id)) {
				d = this.devices.get(id);
			} else {
				d = new Device();
				d.id = id;
				this.devices.put(id, d);
			}

			Iterator<String> iter = dev.keys();
			
			while (iter.hasNext()) {
				String key = iter.next();
				
				if ("name".equals(key)) {
					d.name = dev.optString(key);
				} else if ("room".equals(key)) {
					d.room = dev.optInt(key);
				} else if ("altid".equals(key)) {
					d.altid = dev.optInt(key);
				} else if ("category".equals(key)) {
					d.category = dev.optInt(key);
					// For category 0 with plugins enabled, a second request runs right here on the
					// poll thread while the pass holds its lock. Its comma-separated answer sets
					// the type only when it has exactly three parts, for example a,b,c gives c.
					// Any error leaves the type empty.
					if (d.category == 0) {
						if (Settings.PLUGINS_ENABLED) {
							Log.e("MIOS","Plugin found, get type");
							d.type = "";
							
							String finddevice = "";
							try {
				
								finddevice = NetworkOperation.get(getAddress() + "/data_request?id=finddevice&devnum=" + d.id);
							} catch (Exception u) {
				
							}
							if (finddevice != null && !finddevice.equals("")) {
								String[] finddevice_items = finddevice.split(",");
								if (finddevice_items.length == 3) {
									d.type = finddevice_items[2];
								}
							}
							Log.e("MIOS","Plugin type is " + d.type);
						}
					}
				} else if ("subcategory".equals(key)) {
					d.subcategory = dev.optInt(key);
				} else if ("state".equals(key)) {
					d.state = dev.optInt(key);
				} else if ("comment".equals(key)) {
					d.comment = dev.optString(key);
				} else {
					d.settings.put(key, dev.optString(key));
				}
			}
			
			// A device entry without state is marked -1, even if an earlier answer gave it one.
			if (!dev.has("state")) d.state = -1;
			
		}
		
		notifyDeviceChanged();
	}

	private void parseScenes(JSONArray scenes, boolean full) {
		int len = scenes.length();
		for (int i = 0; i < len; i++) {
			JSONObject json = scenes.optJSONObject(i);
			Scene s;
			
			int id = json.optInt("id");
			
			// Entries that carry notification_only, whatever its value, are skipped and never
			// added to the map.
			if (json.has("notification_only")) continue;
			
			if (this.scenes.containsKey(id)) {
				s = this.scenes.get(id);
			} else {
				s = new Scene();
				s.id = id;
				this.scenes.put(id, s);
			}
			Iterator<String> iter = json.keys();
			
			while (iter.hasNext()) {
				String key = iter.next();
				if ("active".equals(key)) {
					// Active only when the value is exactly 1.
					s.active = json.optInt(key) == 1;
				} else if ("comment".equals(key)) {
					s.comments = json.optString(key);
				} else if ("name".equals(key)) {
					s.name = json.optString(key);
				} else if ("room".equals(key)) {
					s.room = json.optInt(key);
				} else if ("state".equals(key)) {
					s.state = json.optInt(key);
				}
				
			}
			
			if (!json.has("state")) s.state = -1;
		}
		
		notifySceneChanged();
	}
	
	public Boolean hasInfraredBlaster() {
		Log.e("IR", "" + ir);
		// True when the last full answer had ir equal to 1, or when the simulation setting is on.
		if ((ir==1) || Settings.getInstance().sim()) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * Unlike devices and scenes, each room is rebuilt from its JSON and replaces the stored one,
	 * so a missing name or section becomes empty or 0. Rooms absent from a partial answer stay in
	 * the map.
	 */
	private void parseRooms(JSONArray rooms, boolean full) {
		int len = rooms.length();
		
		List<Room> newRooms = new ArrayList<Room>();
		Room r;
		
		for (int i = 0; i < len; i++) {
			JSONObject json = rooms.optJSONObject(i);
			r = new Room();
			r.id = json.optInt("id");
			r.name = json.optString("name");
			r.section = json.optInt("section");
			newRooms.add(r);
			this.rooms.put(r.id, r);
		}
		
		notifyRoomChanged();
	}

	private void parseSections(JSONArray sections, boolean full) {
		// IxvaRen doesn't use sections
	}

	public String getURLSuffix() {
		Settings s = Settings.getInstance();
		String suffix;
		// When the engine cannot be reached locally, the username, password and serial number go
		// before the same query as path segments. For a new instance, the first query ends in
		// loadtime=0&dataversion=0&timeout=60&minimumdelay=0.
		if (engine.canConnectLocally()) {
			suffix = "/data_request?id=lu_sdata&loadtime=" + loadTime + "&dataversion=" + dataVersion + "&timeout=" + DEFAULT_TIMEOUT + "&minimumdelay=" + delay;
		} else {
			suffix = "/" + s.getUsername() + "/" + s.getPassword() + "/" + engine.getSerialNumber() + "/data_request?id=lu_sdata&loadtime=" + loadTime + "&dataversion=" + dataVersion + "&timeout=" + DEFAULT_TIMEOUT + "&minimumdelay=" + delay;
		}
		
		return suffix;
	}

	/**
	 * Returns the live map, which the poll thread clears and refills in place.
	 */
	public Map <Integer, Scene> getScenes() {
		return scenes;
	}
	
	public Map <Integer, Room> getRooms() {
		return rooms;
	}
	
	public Map <Integer, Device> getDevices() {
		return devices;
	}
	
	private void notifyEngineStateChanged(int state, String comment) {
		if (engineStateChangedListeners != null) {
			for (EngineStateChangedListener el : engineStateChangedListeners) {
				el.stateChanged(state, comment);
			}
		}
	}
	
	public void addEngineStateChangedListener(EngineStateChangedListener listener) {
		// Duplicates are ignored here, unlike the scene, device and room add methods, which
		// register the same listener twice if asked.
		if (!engineStateChangedListeners.contains(listener)) {
			engineStateChangedListeners.add(listener);
		}
	}
	
	public void removeEngineStateChangedListener(EngineStateChangedListener listener) {
		if (engineStateChangedListeners.contains(listener)) {
			engineStateChangedListeners.remove(listener);
		}
	}

	private void notifyConnectionModeChanged() {
		// Only one mode listener is kept; setting a new one replaces the old.
		if (connectionModeChangedListener != null) {
			connectionModeChangedListener.connectionModeChanged(currentConnectionMode);
		}
	}

	public void setConnectionModeChangedListener(ConnectionModeChangedListener connectionModeChangedListener) {
		this.connectionModeChangedListener = connectionModeChangedListener;
	}
	

	public void addSceneChangedListener(SceneChangedListener listener) {
		sceneChangedListeners.add(listener);
	}
	
	public void removeSceneChangedListener(SceneChangedListener listener) {
		if (sceneChangedListeners.contains(listener)) {
			sceneChangedListeners.remove(listener);
		}
	}
	
	
	public void addDeviceChangedListener(DeviceChangedListener listener) {
		deviceChangedListeners.add(listener);
	}
	
	public void addRoomChangedListener(RoomChangedListener listener) {
		roomChangedListeners.add(listener);
	}

	public void removeDeviceChangedListener(DeviceChangedListener listener) {
		if (deviceChangedListeners.contains(listener)) {
			deviceChangedListeners.remove(listener);
		}
	}
	
	public void removeRoomChangedListener(RoomChangedListener listener) {
		if (roomChangedListeners.contains(listener)) {
			roomChangedListeners.remove(listener);
		}
	}

	private void notifySceneChanged() {
		for (SceneChangedListener listener : sceneChangedListeners) {
			listener.scenesChanged();
		}
	}
	
	private void notifyDeviceChanged() {
		for (DeviceChangedListener listener : deviceChangedListeners) {
			listener.deviceChanged();
		}
	}
	
	private void notifyRoomChanged() {
		for (RoomChangedListener listener : roomChangedListeners) {
			listener.roomChanged();
		}
	}

	public boolean isConnectingRemotely() {
		return false;
	}
	
	public boolean isUsingMios() {
		// True as soon as any device has been parsed; purgeData makes it false again.
		if (devices.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	
	private void changeEngineState(int state, String comment) {
		// Repeated values are dropped, so listeners hear each state once; the engine object is
		// updated only when one is set.
		if (currentEngineState != state) {
			currentEngineState = state;
			if (engine != null) engine.setState(state);
			notifyEngineStateChanged(currentEngineState, comment);
		}		
	}

	public String getConnectionMode() {
		return currentConnectionMode;
	}
	
	/**
	 * Indicates if the polling loop is running or not. 
	 * @return true if the polling loop is running, or false otherwise.
	 */
	public boolean isRunning() {
		// Turns false as soon as stop runs, possibly before the thread has left run.
		return running;
	}
	public boolean isPaused() {
		return paused;
	}
}
