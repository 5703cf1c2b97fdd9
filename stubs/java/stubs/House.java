/*
 * Keeps a whole house in memory behind one monitor. HTTP GETs reach handle, which dispatches
 * data_request ids to handlers that lock the house, and every change goes through bump, which
 * raises dataVersion and wakes waiters. sdata answers long polls with either full data or only the
 * rooms, scenes and devices whose version exceeds the caller's; a removal forces full data. The
 * ticker started by start() and each scene's thread change state under the same lock, and stop()
 * ends holds, the ticker, streams and scene runs. Tests read the state back through the public
 * synchronized getters.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The home-automation engine's stand-in, on 127.0.0.1:3480: a house kept in memory (rooms,
 * scenes, devices with their variables) and the data_request calls that read and change it.
 * Every change bumps the data version, so lu_sdata reports it to the pollers it holds.
 * <p>
 * Devices (id: category): 1 dimmable light (2), 2 and 3 switches (3), 4 security sensor (4),
 * 5 thermostat (5), 6 heat-only thermostat (5, subcategory 2), 7 door lock (7), 8 window covering
 * (8), 9 and 10 infrared TVs (15), 11 camera with an MJPEG stream and 12 camera without (6),
 * 13 humidity (16), 14 temperature (17), 15 light sensor (18), 16 power meter (21), 20 bed sensor
 * plugin (0, type BedSensors). Rooms 1 Living room, 2 Kitchen, 3 Bedroom, 4 Hall. Scenes 1 to 3 in
 * rooms, 4 in none.
 */
public class House {

	/**
	 * Services by the name their serviceId ends in ("urn:...:serviceId:" + name); the app's full
	 * serviceId is matched on that name.
	 */
	static final String SWITCH = "SwitchPower1";
	static final String DIMMING = "Dimming1";
	static final String WINDOW = "WindowCovering1";
	static final String MODE = "HVAC_UserOperatingMode1";
	static final String FAN = "HVAC_FanOperatingMode1";
	static final String HEAT = "TemperatureSetpoint1_Heat";
	static final String COOL = "TemperatureSetpoint1_Cool";
	static final String LOCK = "DoorLock1";
	static final String SECURITY = "SecuritySensor1";
	static final String GATEWAY = "HomeAutomationGateway1";

	/** The longest an lu_sdata request is held while nothing changes. */
	private static final int MAX_HOLD_SECONDS = 60;

	/** A room of the house. */
	static class Room {
		int id;
		String name;
		int section = 1;
		int version;
	}

	/** A device and its variables, under the names lu_sdata gives them. */
	static class Device {
		int id;
		String name;
		int room;
		int category;
		int subcategory;
		String type = "";
		int state = -1;
		String comment = "";
		final Map<String, String> vars = new LinkedHashMap<String, String>();
		int version;
	}

	/** One step of a scene or of a recording: an action on a device, or a pause when action is null. */
	static class Step {
		int id;
		int device;
		String service;
		String action;
		Map<String, String> arguments = new LinkedHashMap<String, String>();
		int delay;
	}

	/** A scene: its steps run in order when it runs. */
	static class Scene {
		int id;
		String name;
		int room;
		int state = -1;
		boolean active;
		String comment = "";
		List<Step> steps = new ArrayList<Step>();
		int version;
	}

	private final Map<Integer, Room> rooms = new TreeMap<Integer, Room>();
	private final Map<Integer, Scene> scenes = new TreeMap<Integer, Scene>();
	private final Map<Integer, Device> devices = new TreeMap<Integer, Device>();

	private final int loadTime = (int) (System.currentTimeMillis() / 1000);
	private int dataVersion = 100;
	/** The data version of the last removal, which only a full answer can tell. */
	private int removedVersion;
	private int engineState = 4;
	private String engineComment = "Ready";
	private int nextRoom = 5;
	private int nextScene = 5;

	private boolean recording;
	private final List<Step> recorded = new ArrayList<Step>();
	private int nextRecord = 1;

	/** Window coverings moving after Up or Down: device id -> target level. */
	private final Map<Integer, Integer> moving = new TreeMap<Integer, Integer>();
	private long meterTime = System.currentTimeMillis();
	private double meterKwh = 12.5;

	private final List<String> irSent = new ArrayList<String>();
	/** "device:code" -> the codeset or learned code a button sends instead of its own. */
	private final Map<String, String> irAssigned = new TreeMap<String, String>();
	private int learnCalls = -1;
	/** Set when the engine sends infrared while learning: its own signal spoils the capture. */
	private boolean learnSpoiled;
	private String learnedCode;
	private int learnedCount;

	private final Map<Integer, Integer> cameraFrames = new TreeMap<Integer, Integer>();

	private volatile boolean stopped;
	private Thread ticker;

	House() {
		synchronized (this) {
			seed();
		}
	}

	// ************************************************************
	// * The seeded house
	// ************************************************************

	private void seed() {
		room(1, "Living room");
		room(2, "Kitchen");
		room(3, "Bedroom");
		room(4, "Hall");

		device(1, "Ceiling light", 1, 2, 0, "status", "0", "level", "0");
		device(2, "Kitchen lamp", 2, 3, 0, "status", "1");
		device(3, "Porch light", 0, 3, 0, "status", "0");
		device(4, "Front door sensor", 4, 4, 1, "tripped", "0", "armed", "1");
		device(5, "Thermostat", 1, 5, 1, "mode", "HeatOn", "fanmode", "Auto", "temperature", "21", "heatsp", "21",
				"coolsp", "25");
		device(6, "Bedroom heater", 3, 5, 2, "mode", "Off", "temperature", "19", "heatsp", "18");
		device(7, "Front door lock", 4, 7, 0, "locked", "1");
		device(8, "Living room blinds", 1, 8, 0, "status", "0", "level", "0");
		device(9, "Living room TV", 1, 15, 0, "codesets", "1042,1043,1044", "codeset", "1042", "remote",
				"" + StubServer.IR_REMOTE);
		device(10, "Bedroom TV", 3, 15, 0, "codesets", "2001,2002", "codeset", "2001", "remote",
				"" + StubServer.IR_REMOTE);
		// videourls: colon fields, field 2 = scheme,flag,...,mode letters; field 3 = stream path
		device(11, "Porch camera", 4, 6, 0, "ip", "127.0.0.1", "videourls", "MJPEG:320x240:http,1,0,0,0,0,0,w:stream/11");
		device(12, "Garage camera", 0, 6, 0, "ip", "127.0.0.1");
		device(13, "Humidity sensor", 2, 16, 0, "humidity", "45");
		device(14, "Temperature sensor", 3, 17, 0, "temperature", "20");
		device(15, "Light sensor", 1, 18, 0, "light", "310");
		device(16, "Power meter", 0, 21, 0, "watts", "0", "kwh", "12.500");
		device(20, "Bed sensors", 3, 0, 0, "seconds_2b_tripped", "30");
		devices.get(20).type = "BedSensors";

		Scene scene = scene(1, "All lights on", 1);
		scene.steps.add(step(1, SWITCH, "SetTarget", "newTargetValue", "1"));
		scene.steps.add(step(2, SWITCH, "SetTarget", "newTargetValue", "1"));
		scene.steps.add(step(3, SWITCH, "SetTarget", "newTargetValue", "1"));
		scene = scene(2, "Good night", 3);
		scene.steps.add(step(1, SWITCH, "SetTarget", "newTargetValue", "0"));
		scene.steps.add(step(2, SWITCH, "SetTarget", "newTargetValue", "0"));
		scene.steps.add(step(7, LOCK, "SetTarget", "newTargetValue", "1"));
		scene.steps.add(step(5, HEAT, "SetCurrentSetpoint", "NewCurrentSetpoint", "18"));
		scene = scene(3, "Breakfast", 2);
		scene.steps.add(step(2, SWITCH, "SetTarget", "newTargetValue", "1"));
		scene.steps.add(step(1, DIMMING, "SetLoadLevelTarget", "newLoadlevelTarget", "60"));
		scene = scene(4, "Leave home", 0);
		scene.steps.add(step(1, SWITCH, "SetTarget", "newTargetValue", "0"));
		scene.steps.add(step(2, SWITCH, "SetTarget", "newTargetValue", "0"));
		scene.steps.add(step(3, SWITCH, "SetTarget", "newTargetValue", "0"));
		scene.steps.add(step(4, SECURITY, "SetArmed", "newArmedValue", "1"));
		scene.steps.add(step(7, LOCK, "SetTarget", "newTargetValue", "1"));

		updateMeter();
		updateScenes();
	}

	private void room(int id, String name) {
		Room room = new Room();
		room.id = id;
		room.name = name;
		room.version = dataVersion;
		rooms.put(id, room);
	}

	private void device(int id, String name, int room, int category, int subcategory, String... vars) {
		Device device = new Device();
		device.id = id;
		device.name = name;
		device.room = room;
		device.category = category;
		device.subcategory = subcategory;
		for (int i = 0; i + 1 < vars.length; i += 2) {
			device.vars.put(vars[i], vars[i + 1]);
		}
		device.version = dataVersion;
		devices.put(id, device);
	}

	private Scene scene(int id, String name, int room) {
		Scene scene = new Scene();
		scene.id = id;
		scene.name = name;
		scene.room = room;
		scene.version = dataVersion;
		scenes.put(id, scene);
		return scene;
	}

	private static Step step(int device, String service, String action, String argument, String value) {
		Step step = new Step();
		step.device = device;
		step.service = service;
		step.action = action;
		step.arguments.put(argument, value);
		return step;
	}

	// ************************************************************
	// * For tests: what the house holds now
	// ************************************************************

	/**
	 * @return a device's variable under its lu_sdata name (e.g. "status", "level", "locked",
	 * "codeset"), or its "name", "room" or "state"; null for an unknown device or variable
	 */
	public synchronized String getDeviceVariable(int deviceId, String name) {
		Device device = devices.get(deviceId);
		if (device == null) {
			return null;
		}
		if ("name".equals(name)) {
			return device.name;
		} else if ("room".equals(name)) {
			return "" + device.room;
		} else if ("state".equals(name)) {
			return "" + device.state;
		}
		return device.vars.get(name);
	}

	/**
	 * @return the rooms, id -> name
	 */
	public synchronized Map<Integer, String> getRooms() {
		Map<Integer, String> result = new TreeMap<Integer, String>();
		for (Room room : rooms.values()) {
			result.put(room.id, room.name);
		}
		return result;
	}

	/**
	 * @return the scenes, id -> "name|room|state|steps" (e.g. "Good night|3|4|4")
	 */
	public synchronized Map<Integer, String> getScenes() {
		Map<Integer, String> result = new TreeMap<Integer, String>();
		for (Scene scene : scenes.values()) {
			result.put(scene.id, scene.name + "|" + scene.room + "|" + scene.state + "|" + scene.steps.size());
		}
		return result;
	}

	/**
	 * @return the infrared codes sent so far, one line each, e.g.
	 * "button_down device=9 code=6 codeset=1042"
	 */
	public synchronized List<String> getIrSent() {
		return new ArrayList<String>(irSent);
	}

	public synchronized int getDataVersion() {
		return dataVersion;
	}

	// ************************************************************
	// * Life
	// ************************************************************

	/** Starts the ticker that moves window coverings. */
	synchronized void start() {
		ticker = new Thread("stub-house-ticker") {
			public void run() {
				while (!stopped) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						break;
					}
					tick();
				}
			}
		};
		ticker.setDaemon(true);
		ticker.start();
	}

	synchronized void stop() {
		stopped = true;
		if (ticker != null) {
			ticker.interrupt();
		}
		notifyAll();
	}

	private synchronized void tick() {
		if (moving.isEmpty()) {
			return;
		}
		for (Integer id : new ArrayList<Integer>(moving.keySet())) {
			Device device = devices.get(id);
			int target = moving.get(id);
			if (device == null) {
				moving.remove(id);
				continue;
			}
			int level = intVar(device, "level");
			// Coverings move 5 levels per 300 ms tick, so 20 ticks or 6 s from closed to open,
			// whatever the device; a real covering's level follows its motor.
			int next = level < target ? Math.min(target, level + 5) : Math.max(target, level - 5);
			device.vars.put("level", "" + next);
			device.vars.put("status", next > 0 ? "1" : "0");
			if (next == target) {
				moving.remove(id);
				device.state = 4;
			} else {
				device.state = 1;
			}
			changed(device);
		}
		updateScenes();
	}

	private int bump() {
		dataVersion++;
		notifyAll();
		return dataVersion;
	}

	private void changed(Device device) {
		device.version = bump();
	}

	private void changed(Scene scene) {
		scene.version = bump();
	}

	private static int intVar(Device device, String name) {
		try {
			return (int) Math.round(Double.parseDouble(device.vars.get(name)));
		} catch (Exception e) {
			return 0;
		}
	}

	// ************************************************************
	// * HTTP
	// ************************************************************

	void handle(StubServer.Request request) throws IOException {
		String path = request.path;
		if (!"GET".equals(request.method)) {
			request.send(405, "text/plain", "only GET");
		} else if (path.endsWith("/data_request")) {
			dataRequest(request);
		} else if (path.startsWith("/stream/")) {
			int camera;
			try {
				camera = Integer.parseInt(path.substring("/stream/".length()));
			} catch (NumberFormatException e) {
				camera = -1;
			}
			stream(request, camera);
		} else {
			request.send(404, "text/plain", "Not found: " + path);
		}
	}

	private void dataRequest(StubServer.Request request) throws IOException {
		String id = request.param("id");
		String action = request.param("action");
		if (id == null) {
			request.sendText("ERROR: No id");
		} else if (id.equals("lu_sdata") || id.equals("sdata")) {
			request.sendJson(sdata(request));
		} else if (id.equals("lu_action") || id.equals("action")) {
			answerAction(request, action(request));
		} else if (id.equals("variableset")) {
			answerAction(request, variableSet(request));
		} else if (id.equals("lu_device")) {
			request.sendText(luDevice(action, request));
		} else if (id.equals("lu_scene")) {
			request.sendText(luScene(action, request));
		} else if (id.equals("scene")) {
			if ("listrecord".equals(action)) {
				request.sendJson(listRecord());
			} else {
				request.sendText(scene(action, request));
			}
		} else if (id.equals("room")) {
			request.sendText(room(action, request));
		} else if (id.equals("finddevice")) {
			request.sendText(findDevice(request.intParam("devnum", -1)));
		} else if (id.equals("ir")) {
			Object answer = ir(action, request);
			if (answer instanceof String) {
				request.sendText((String) answer);
			} else {
				request.sendJson(answer);
			}
		} else if (id.equals("request_image") || id.equals("cam_image")) {
			int camera = request.intParam("cam", request.intParam("Device_Num", -1));
			byte[] jpeg = cameraImage(camera, "tn".equals(request.param("size")));
			if (jpeg == null) {
				request.send(404, "text/plain", "ERROR: No such camera");
			} else {
				request.send(200, "image/jpeg", jpeg);
			}
		} else if (id.equals("request_video")) {
			stream(request, request.intParam("cam", -1));
		} else if (id.equals("relay")) {
			request.sendText(relay(request.intParam("device", -1)));
		} else {
			request.sendText("ERROR: Unknown request " + id);
		}
	}

	/**
	 * Answers an action: an error as text; success as JSON whose first key holds "OK":"OK" when
	 * JSON was asked for, else as "OK".
	 */
	private void answerAction(StubServer.Request request, String error) throws IOException {
		if (error != null) {
			request.sendText(error);
		} else if ("json".equals(request.param("output_format"))) {
			String action = request.param("action");
			String name = "u:" + (isBlank(action) ? request.param("id") : action) + "Response";
			request.sendJson(Json.map(name, Json.map("OK", "OK", "JobID", "" + getDataVersion())));
		} else {
			request.sendText("OK");
		}
	}

	// ************************************************************
	// * lu_sdata
	// ************************************************************

	/**
	 * Full data for a first call (dataversion 0, an other loadtime, or full=1) or after a removal;
	 * else what changed since the caller's dataversion, holding the call while nothing has changed,
	 * up to its timeout (at most 60 s).
	 */
	private Map<String, Object> sdata(StubServer.Request request) {
		int callerVersion = request.intParam("dataversion", 0);
		int callerLoad = request.intParam("loadtime", 0);
		int timeout = Math.max(0, Math.min(request.intParam("timeout", MAX_HOLD_SECONDS), MAX_HOLD_SECONDS));
		synchronized (this) {
			boolean full = "1".equals(request.param("full")) || callerVersion == 0 || callerLoad != loadTime
					|| callerVersion < removedVersion || callerVersion > dataVersion;
			if (!full) {
				// waited in slices, without reading a clock: only a change or stop() wakes it early,
				// and either ends the hold
				long left = timeout * 1000L;
				while (dataVersion <= callerVersion && !stopped && left > 0) {
					long slice = Math.min(left, 500);
					try {
						wait(slice);
					} catch (InterruptedException e) {
						break;
					}
					left -= slice;
				}
				full = callerVersion < removedVersion;
			}
			return full ? fullData() : changes(callerVersion);
		}
	}

	private Map<String, Object> header(boolean full) {
		return Json.map("full", full ? 1 : 0, "loadtime", loadTime, "dataversion", dataVersion, "state",
				engineState, "comment", engineComment);
	}

	private Map<String, Object> fullData() {
		Map<String, Object> data = header(true);
		// Fixed version and model strings; a real engine reports its own.
		data.put("version", "*1.1.1245*");
		data.put("model", "Stand-in engine");
		data.put("temperature", "C");
		data.put("ir", 1);
		data.put("sections", Collections.singletonList(Json.map("id", 1, "name", "My Home")));
		data.put("rooms", roomsSince(-1));
		data.put("scenes", scenesSince(-1));
		data.put("devices", devicesSince(-1));
		List<Object> categories = new ArrayList<Object>();
		String[] names = { "Plugin", "", "Dimmable light", "Switch", "Security sensor", "Thermostat", "Camera",
				"Door lock", "Window covering", "", "", "", "", "", "", "Infrared TV", "Humidity sensor",
				"Temperature sensor", "Light sensor", "", "", "Power meter" };
		for (int i = 0; i < names.length; i++) {
			if (names[i].length() > 0) {
				categories.add(Json.map("id", i, "name", names[i]));
			}
		}
		data.put("categories", categories);
		return data;
	}

	private Map<String, Object> changes(int since) {
		Map<String, Object> data = header(false);
		List<Object> changedRooms = roomsSince(since);
		List<Object> changedScenes = scenesSince(since);
		List<Object> changedDevices = devicesSince(since);
		if (!changedRooms.isEmpty()) {
			data.put("rooms", changedRooms);
		}
		if (!changedScenes.isEmpty()) {
			data.put("scenes", changedScenes);
		}
		if (!changedDevices.isEmpty()) {
			data.put("devices", changedDevices);
		}
		return data;
	}

	private List<Object> roomsSince(int since) {
		List<Object> result = new ArrayList<Object>();
		for (Room room : rooms.values()) {
			if (room.version > since) {
				result.add(Json.map("id", room.id, "name", room.name, "section", room.section));
			}
		}
		return result;
	}

	private List<Object> scenesSince(int since) {
		List<Object> result = new ArrayList<Object>();
		for (Scene scene : scenes.values()) {
			if (scene.version > since) {
				result.add(Json.map("id", scene.id, "name", scene.name, "room", scene.room, "active",
						scene.active ? 1 : 0, "state", scene.state, "comment", scene.comment));
			}
		}
		return result;
	}

	private List<Object> devicesSince(int since) {
		List<Object> result = new ArrayList<Object>();
		for (Device device : devices.values()) {
			if (device.version > since) {
				Map<String, Object> json = Json.map("id", device.id, "name", device.name, "room", device.room,
						"altid", "" + device.id, "category", device.category, "subcategory", device.subcategory,
						"state", device.state, "comment", device.comment);
				json.putAll(device.vars);
				result.add(json);
			}
		}
		return result;
	}

	// ************************************************************
	// * Actions
	// ************************************************************

	/**
	 * lu_action (or action): a service action on a device, or RunScene on the gateway. While
	 * recording, each action that succeeds is added to the recording.
	 *
	 * @return null on success, else the error text
	 */
	private synchronized String action(StubServer.Request request) {
		String service = request.param("serviceId");
		String action = request.param("action");
		int deviceNum = request.intParam("DeviceNum", 0);
		Map<String, String> arguments = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> param : request.params.entrySet()) {
			String name = param.getKey();
			if (!name.equalsIgnoreCase("id") && !name.equalsIgnoreCase("serviceId") && !name.equalsIgnoreCase("action")
					&& !name.equalsIgnoreCase("DeviceNum") && !name.equalsIgnoreCase("output_format")) {
				arguments.put(name, param.getValue());
			}
		}
		String error;
		if (deviceNum == 0 && GATEWAY.equals(serviceName(service))) {
			error = gatewayAction(action, arguments);
		} else {
			Device device = devices.get(deviceNum);
			if (device == null) {
				return "ERROR: Invalid Device: " + deviceNum;
			}
			error = apply(device, service, action, arguments);
		}
		if (error == null && recording) {
			Step step = new Step();
			step.id = nextRecord++;
			step.device = deviceNum;
			step.service = service;
			step.action = action;
			step.arguments = arguments;
			recorded.add(step);
		}
		return error;
	}

	private String gatewayAction(String action, Map<String, String> arguments) {
		if ("RunScene".equals(action)) {
			int id = parseInt(arguments.get("SceneNum"), -1);
			Scene scene = scenes.get(id);
			if (scene == null) {
				return "ERROR: No such scene: " + id;
			}
			runScene(scene);
			return null;
		}
		return "ERROR: No implementation of " + action;
	}

	/**
	 * Applies a service action to a device, as the device of its category does.
	 *
	 * @return null on success, else the error text
	 */
	private String apply(Device device, String service, String action, Map<String, String> arguments) {
		int category = device.category;
		String s = serviceName(service);
		String a = action == null ? "" : action;
		if (s.equals(SWITCH) && a.equals("SetTarget") && (category == 2 || category == 3 || category == 8)) {
			String value = arguments.get("newTargetValue");
			if (!"0".equals(value) && !"1".equals(value)) {
				return "ERROR: Invalid newTargetValue: " + value;
			}
			if (category == 8) {
				moving.put(device.id, "1".equals(value) ? 100 : 0);
				device.state = 1;
			} else {
				device.vars.put("status", value);
				if (category == 2) {
					int level = intVar(device, "level");
					if ("1".equals(value) && level == 0) {
						device.vars.put("level", "100");
					} else if ("0".equals(value)) {
						device.vars.put("level", "0");
					}
				}
				device.state = 4;
			}
		} else if (s.equals(DIMMING) && a.equals("SetLoadLevelTarget") && (category == 2 || category == 8)) {
			int level = parseInt(arguments.get("newLoadlevelTarget"), -1);
			if (level < 0 || level > 100) {
				return "ERROR: Invalid newLoadlevelTarget: " + arguments.get("newLoadlevelTarget");
			}
			moving.remove(device.id);
			device.vars.put("level", "" + level);
			device.vars.put("status", level > 0 ? "1" : "0");
			device.state = 4;
		} else if (s.equals(WINDOW) && category == 8 && (a.equals("Up") || a.equals("Down") || a.equals("Stop"))) {
			if (a.equals("Stop")) {
				moving.remove(device.id);
				device.state = 4;
			} else {
				moving.put(device.id, a.equals("Up") ? 100 : 0);
				device.state = 1;
			}
		} else if (s.equals(MODE) && a.equals("SetModeTarget") && category == 5) {
			String mode = arguments.get("NewModeTarget");
			boolean heatOnly = device.subcategory == 2;
			if (!"Off".equals(mode) && !"HeatOn".equals(mode)
					&& (heatOnly || (!"CoolOn".equals(mode) && !"AutoChangeOver".equals(mode)))) {
				return "ERROR: Invalid NewModeTarget: " + mode;
			}
			device.vars.put("mode", mode);
			device.state = 4;
		} else if (s.equals(FAN) && a.equals("SetMode") && category == 5 && device.subcategory != 2) {
			String mode = arguments.get("NewMode");
			if (!"Auto".equals(mode) && !"ContinuousOn".equals(mode) && !"PeriodicOn".equals(mode)) {
				return "ERROR: Invalid NewMode: " + mode;
			}
			device.vars.put("fanmode", mode);
			device.state = 4;
		} else if ((s.equals(HEAT) || (s.equals(COOL) && device.subcategory != 2)) && a.equals("SetCurrentSetpoint")
				&& category == 5) {
			String value = arguments.get("NewCurrentSetpoint");
			if (parseInt(value, -1000) == -1000) {
				return "ERROR: Invalid NewCurrentSetpoint: " + value;
			}
			device.vars.put(s.equals(HEAT) ? "heatsp" : "coolsp", "" + parseInt(value, 0));
			device.state = 4;
		} else if (s.equals(LOCK) && a.equals("SetTarget") && category == 7) {
			String value = arguments.get("newTargetValue");
			if (!"0".equals(value) && !"1".equals(value)) {
				return "ERROR: Invalid newTargetValue: " + value;
			}
			device.vars.put("locked", value);
			device.state = 4;
		} else if (s.equals(SECURITY) && a.equals("SetArmed") && category == 4) {
			String value = arguments.get("newArmedValue");
			if (!"0".equals(value) && !"1".equals(value)) {
				return "ERROR: Invalid newArmedValue: " + value;
			}
			device.vars.put("armed", value);
			device.state = 4;
		} else {
			return "ERROR: No implementation of " + service + " " + a + " for device " + device.id;
		}
		changed(device);
		updateMeter();
		updateScenes();
		return null;
	}

	/**
	 * variableset: sets a device's variable (DeviceNum, Variable, Value), under its lu_sdata name.
	 */
	private synchronized String variableSet(StubServer.Request request) {
		int deviceNum = request.intParam("DeviceNum", -1);
		Device device = devices.get(deviceNum);
		if (device == null) {
			return "ERROR: Invalid Device: " + deviceNum;
		}
		String variable = request.param("Variable");
		if (isBlank(variable)) {
			return "ERROR: No Variable";
		}
		String value = request.param("Value");
		device.vars.put(sdataName(variable), value == null ? "" : value);
		changed(device);
		updateScenes();
		return null;
	}

	/**
	 * @return the lu_sdata name of an engine variable, e.g. Armed -> armed,
	 * Seconds2bTripped -> seconds_2b_tripped
	 */
	private static String sdataName(String variable) {
		if (variable.equals("LoadLevelStatus") || variable.equals("LoadLevelTarget")) {
			return "level";
		} else if (variable.equals("Target")) {
			return "status";
		} else if (variable.equals("CurrentTemperature")) {
			return "temperature";
		} else if (variable.equals("Seconds2bTripped")) {
			return "seconds_2b_tripped";
		} else if (variable.equals("ModeStatus")) {
			return "mode";
		}
		return variable.toLowerCase();
	}

	/**
	 * The power meter reads 5 W plus 60 W for each switch on and up to 60 W for the dimmable light
	 * by its level; its kWh count adds what was used since the last reading.
	 */
	private void updateMeter() {
		long now = System.currentTimeMillis();
		for (Device meter : devices.values()) {
			if (meter.category != 21) {
				continue;
			}
			// Computed here, not measured as a real meter does. The seed has the kitchen lamp on
			// and the dimmable light at 0, so 5 + 60 = 65 W, and the first reading adds 0 kWh
			// because the prior watts were 0.
			double watts = 5;
			for (Device device : devices.values()) {
				if (device.category == 3 && "1".equals(device.vars.get("status"))) {
					watts += 60;
				} else if (device.category == 2) {
					watts += 0.6 * intVar(device, "level");
				}
			}
			String wattsText = "" + Math.round(watts);
			if (!wattsText.equals(meter.vars.get("watts"))) {
				meterKwh += parseDouble(meter.vars.get("watts")) * (now - meterTime) / 3600000.0 / 1000.0;
				meterTime = now;
				meter.vars.put("watts", wattsText);
				meter.vars.put("kwh", String.format(java.util.Locale.ROOT, "%.3f", meterKwh));
				changed(meter);
			}
		}
	}

	/**
	 * A scene is active while every device it sets still holds the value it sets.
	 */
	private void updateScenes() {
		for (Scene scene : scenes.values()) {
			boolean active = !scene.steps.isEmpty();
			boolean any = false;
			for (Step step : scene.steps) {
				String[] expected = expectation(step);
				if (expected == null) {
					continue;
				}
				any = true;
				Device device = devices.get(step.device);
				if (device == null || !expected[1].equals(device.vars.get(expected[0]))) {
					active = false;
				}
			}
			active = active && any;
			if (active != scene.active) {
				scene.active = active;
				changed(scene);
			}
		}
	}

	/**
	 * @return {variable, value} that a step leaves on its device, or null when it sets nothing
	 */
	private String[] expectation(Step step) {
		if (step.action == null) {
			return null;
		}
		Device device = devices.get(step.device);
		Map<String, String> a = step.arguments;
		String service = serviceName(step.service);
		if (SWITCH.equals(service) && device != null && device.category != 8) {
			return new String[] { "status", a.get("newTargetValue") };
		} else if (DIMMING.equals(service)) {
			return new String[] { "level", a.get("newLoadlevelTarget") };
		} else if (LOCK.equals(service)) {
			return new String[] { "locked", a.get("newTargetValue") };
		} else if (SECURITY.equals(service)) {
			return new String[] { "armed", a.get("newArmedValue") };
		} else if (HEAT.equals(service)) {
			return new String[] { "heatsp", a.get("NewCurrentSetpoint") };
		} else if (COOL.equals(service)) {
			return new String[] { "coolsp", a.get("NewCurrentSetpoint") };
		} else if (MODE.equals(service)) {
			return new String[] { "mode", a.get("NewModeTarget") };
		} else if (FAN.equals(service)) {
			return new String[] { "fanmode", a.get("NewMode") };
		}
		return null;
	}

	/**
	 * Runs a scene's steps on a thread of its own: the scene and the engine are busy (state 1)
	 * meanwhile, then the scene is done (state 4).
	 */
	private void runScene(final Scene scene) {
		scene.state = 1;
		scene.comment = "Running";
		changed(scene);
		engineState = 1;
		engineComment = "Running scene " + scene.name;
		final List<Step> steps = new ArrayList<Step>(scene.steps);
		Thread runner = new Thread("stub-scene-" + scene.id) {
			public void run() {
				for (Step step : steps) {
					if (stopped) {
						return;
					}
					if (step.action == null) {
						try {
							Thread.sleep(step.delay * 1000L);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					synchronized (House.this) {
						Device device = devices.get(step.device);
						if (device != null) {
							apply(device, step.service, step.action, step.arguments);
						}
					}
				}
				synchronized (House.this) {
					scene.state = 4;
					scene.comment = "";
					engineState = 4;
					engineComment = "Ready";
					changed(scene);
				}
			}
		};
		runner.setDaemon(true);
		runner.start();
	}

	// ************************************************************
	// * Devices, scenes, rooms, recording
	// ************************************************************

	/** lu_device rename: device, name, and room when given (0 for none). */
	private synchronized String luDevice(String action, StubServer.Request request) {
		if (!"rename".equals(action)) {
			return "ERROR: Unknown action " + action;
		}
		Device device = devices.get(request.intParam("device", -1));
		if (device == null) {
			return "ERROR: Invalid Device: " + request.param("device");
		}
		String name = request.param("name");
		if (isBlank(name)) {
			return "ERROR: No name";
		}
		if (request.param("room") != null) {
			int room = request.intParam("room", -1);
			if (room != 0 && !rooms.containsKey(room)) {
				return "ERROR: Invalid room: " + request.param("room");
			}
			device.room = room;
		}
		device.name = name.trim();
		changed(device);
		return "OK";
	}

	/** lu_scene rename (scene, name, room), delete (scene), record (starts a recording). */
	private synchronized String luScene(String action, StubServer.Request request) {
		if ("record".equals(action)) {
			return scene("record", request);
		}
		Scene scene = scenes.get(request.intParam("scene", -1));
		if (scene == null) {
			return "ERROR: Invalid scene: " + request.param("scene");
		}
		if ("rename".equals(action)) {
			String name = request.param("name");
			if (isBlank(name)) {
				return "ERROR: No name";
			}
			int room = request.intParam("room", scene.room);
			if (room != 0 && !rooms.containsKey(room)) {
				return "ERROR: Invalid room: " + request.param("room");
			}
			scene.name = name.trim();
			scene.room = room;
			changed(scene);
			return "OK";
		} else if ("delete".equals(action)) {
			scenes.remove(scene.id);
			removedVersion = bump();
			return "OK";
		}
		return "ERROR: Unknown action " + action;
	}

	/** Scene recording: record, pause (seconds), stoprecord, deleterecord (id), saverecord (name, room). */
	private synchronized String scene(String action, StubServer.Request request) {
		if ("record".equals(action)) {
			recording = true;
			recorded.clear();
			return "OK";
		} else if ("pause".equals(action)) {
			int seconds = request.intParam("seconds", -1);
			if (!recording) {
				return "ERROR: Not recording";
			}
			if (seconds <= 0) {
				return "ERROR: Invalid seconds: " + request.param("seconds");
			}
			Step pause = new Step();
			pause.id = nextRecord++;
			pause.delay = seconds;
			recorded.add(pause);
			return "OK";
		} else if ("stoprecord".equals(action)) {
			if (!recording) {
				return "ERROR: Not recording";
			}
			recording = false;
			return "OK";
		} else if ("deleterecord".equals(action)) {
			// the first "id" names the request (scene), the last one the record
			List<String> ids = request.values("id");
			int id = parseInt(ids.get(ids.size() - 1), -1);
			for (int i = 0; i < recorded.size(); i++) {
				if (recorded.get(i).id == id) {
					recorded.remove(i);
					return "OK";
				}
			}
			return "ERROR: No such record: " + id;
		} else if ("saverecord".equals(action)) {
			String name = request.param("name");
			int room = request.intParam("room", 0);
			if (isBlank(name)) {
				return "ERROR: No name";
			}
			if (room != 0 && !rooms.containsKey(room)) {
				return "ERROR: Invalid room: " + request.param("room");
			}
			if (recorded.isEmpty()) {
				return "ERROR: Nothing recorded";
			}
			Scene scene = new Scene();
			scene.id = nextScene++;
			scene.name = name.trim();
			scene.room = room;
			scene.steps.addAll(recorded);
			recorded.clear();
			recording = false;
			scenes.put(scene.id, scene);
			changed(scene);
			updateScenes();
			return "OK";
		}
		return "ERROR: Unknown action " + action;
	}

	/**
	 * @return the recorded steps: {"id", "action": {"device", "service", "action", "arguments":
	 * [{"name", "value"}]}} for an action, {"id", "delay"} for a pause
	 */
	private synchronized List<Object> listRecord() {
		List<Object> result = new ArrayList<Object>();
		for (Step step : recorded) {
			if (step.action == null) {
				result.add(Json.map("id", step.id, "delay", step.delay));
			} else {
				List<Object> arguments = new ArrayList<Object>();
				for (Map.Entry<String, String> argument : step.arguments.entrySet()) {
					arguments.add(Json.map("name", argument.getKey(), "value", argument.getValue()));
				}
				result.add(Json.map("id", step.id, "action", Json.map("device", step.device, "service",
						step.service, "action", step.action, "arguments", arguments)));
			}
		}
		return result;
	}

	/** room create (name). */
	private synchronized String room(String action, StubServer.Request request) {
		if ("create".equals(action)) {
			String name = request.param("name");
			if (isBlank(name)) {
				return "ERROR: No name";
			}
			Room room = new Room();
			room.id = nextRoom++;
			room.name = name.trim();
			room.version = bump();
			rooms.put(room.id, room);
			return "OK";
		}
		return "ERROR: Unknown action " + action;
	}

	/**
	 * @return "devnum,altid,type" of a device; the type names a plugin's kind (BedSensors) and is
	 * empty for other devices
	 */
	private synchronized String findDevice(int devnum) {
		Device device = devices.get(devnum);
		if (device == null) {
			return "ERROR: Invalid Device: " + devnum;
		}
		return device.id + "," + device.id + "," + device.type;
	}

	// ************************************************************
	// * Infrared
	// ************************************************************

	/**
	 * ir: button_down / button_up (device, code, codeset), test (codeset, code), assign (codeset,
	 * code, device, targetdevice), learn, learnstatus, testlearn, assignlearn (code, device),
	 * list_codeset and list_command (device). Learning captures over four status calls (status 1,
	 * then 3 with the code); an infrared send while learning makes the next status a failure (2).
	 *
	 * @return the text or JSON answer
	 */
	private synchronized Object ir(String action, StubServer.Request request) {
		String a = action == null ? "" : action;
		if (a.equals("button_down") || a.equals("button_up")) {
			Device device = irDevice(request.intParam("device", -1));
			String code = request.param("code");
			if (device == null) {
				return "ERROR: Invalid Device: " + request.param("device");
			}
			if (isBlank(code)) {
				return "ERROR: No code";
			}
			String codeset = request.param("codeset");
			if (isBlank(codeset)) {
				codeset = device.vars.get("codeset");
			}
			String assigned = irAssigned.get(device.id + ":" + code);
			String sent = a + " device=" + device.id + " code=" + code;
			if (assigned != null) {
				sent += " " + assigned;
			} else {
				sent += " codeset=" + codeset;
			}
			irSent.add(sent);
			learnSpoiled |= learnCalls >= 0;
			return "OK";
		} else if (a.equals("test")) {
			String codeset = request.param("codeset");
			String code = request.param("code");
			if (isBlank(codeset) || "null".equals(codeset) || isBlank(code) || "null".equals(code)) {
				return "ERROR: codeset and code are required";
			}
			irSent.add("test code=" + code + " codeset=" + codeset);
			learnSpoiled |= learnCalls >= 0;
			return "OK";
		} else if (a.equals("assign")) {
			Device device = irDevice(request.intParam("device", -1));
			Device target = irDevice(request.intParam("targetdevice", -1));
			String codeset = request.param("codeset");
			String code = request.param("code");
			if (device == null || target == null) {
				return "ERROR: Invalid Device";
			}
			if (isBlank(codeset) || "null".equals(codeset) || isBlank(code) || "null".equals(code)) {
				return "ERROR: codeset and code are required";
			}
			irAssigned.put(device.id + ":" + code, "codeset=" + codeset + " from=" + target.id);
			return "OK";
		} else if (a.equals("learn")) {
			learnCalls = 0;
			learnedCode = null;
			learnSpoiled = false;
			return "OK";
		} else if (a.equals("learnstatus")) {
			if (learnCalls < 0) {
				return Json.map("status", 0, "progress", 0, "quality", 0);
			}
			if (learnSpoiled) {
				learnCalls = -1;
				return Json.map("status", 2, "progress", 0, "quality", 0);
			}
			// Learning is simulated by counting status calls, where a real engine captures a
			// received signal. Calls 1 to 4 give progress 25, 50, 75 and 100 and quality 40, 60,
			// 80 and 100; the fourth call ends with status 3 and the next learned-n code.
			learnCalls++;
			int progress = Math.min(100, learnCalls * 25);
			int quality = Math.min(100, 20 + learnCalls * 20);
			if (progress >= 100) {
				learnCalls = -1;
				learnedCount++;
				learnedCode = "learned-" + learnedCount;
				return Json.map("status", 3, "progress", 100, "quality", quality, "code", learnedCode);
			}
			return Json.map("status", 1, "progress", progress, "quality", quality);
		} else if (a.equals("testlearn")) {
			if (learnedCode == null) {
				return "ERROR: Nothing learned";
			}
			irSent.add("testlearn " + learnedCode);
			return "OK";
		} else if (a.equals("assignlearn")) {
			Device device = irDevice(request.intParam("device", -1));
			String code = request.param("code");
			if (device == null) {
				return "ERROR: Invalid Device: " + request.param("device");
			}
			if (learnedCode == null) {
				return "ERROR: Nothing learned";
			}
			if (isBlank(code)) {
				return "ERROR: No code";
			}
			irAssigned.put(device.id + ":" + code, "learned=" + learnedCode);
			return "OK";
		} else if (a.equals("list_codeset")) {
			Device device = irDevice(request.intParam("device", -1));
			if (device == null) {
				return "ERROR: Invalid Device: " + request.param("device");
			}
			List<Object> codesets = new ArrayList<Object>();
			for (String codeset : device.vars.get("codesets").split(",")) {
				codesets.add(codeset.trim());
			}
			return Json.map("device", device.id, "codeset", device.vars.get("codeset"), "codesets", codesets);
		} else if (a.equals("list_command")) {
			Device device = irDevice(request.intParam("device", -1));
			if (device == null) {
				return "ERROR: Invalid Device: " + request.param("device");
			}
			List<Object> commands = new ArrayList<Object>();
			List<Map<String, Object>> tabs = StubServer.remoteTabs(device.vars.get("remote"));
			if (tabs != null) {
				for (Map<String, Object> tab : tabs) {
					for (Object button : (List<?>) tab.get("buttons")) {
						Map<?, ?> b = (Map<?, ?>) button;
						String assigned = irAssigned.get(device.id + ":" + b.get("code"));
						commands.add(Json.map("code", b.get("code"), "name", b.get("name"), "sends",
								assigned != null ? assigned : "codeset=" + device.vars.get("codeset")));
					}
				}
			}
			return Json.map("device", device.id, "commands", commands);
		}
		return "ERROR: Unknown action " + action;
	}

	private Device irDevice(int id) {
		Device device = devices.get(id);
		return device != null && device.category == 15 ? device : null;
	}

	// ************************************************************
	// * Cameras
	// ************************************************************

	/**
	 * @return the host:port of the camera's stream (the engine itself), or an error text
	 */
	private synchronized String relay(int camera) {
		Device device = devices.get(camera);
		if (device == null || device.category != 6) {
			return "ERROR: Invalid Device: " + camera;
		}
		return "127.0.0.1:" + StubServer.ENGINE_PORT;
	}

	/**
	 * @return a new JPEG of the camera (its frame number drawn, so successive images differ), or
	 * null when it is no camera
	 */
	byte[] cameraImage(int camera, boolean thumbnail) throws IOException {
		int frame;
		synchronized (this) {
			Device device = devices.get(camera);
			if (device == null || device.category != 6) {
				return null;
			}
			Integer last = cameraFrames.get(camera);
			frame = last == null ? 1 : last + 1;
			cameraFrames.put(camera, frame);
		}
		int width = thumbnail ? 160 : 320;
		int height = thumbnail ? 120 : 240;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Frames are drawn here, not captured as a real camera's are: a tint from the camera id, a
		// bar that moves a twelfth of the width per frame, and the frame count, so successive
		// images differ.
		g.setColor(new Color(0x20, 0x30 + (camera * 37) % 0x60, 0x50));
		g.fillRect(0, 0, width, height);
		// a bar sweeping across, and the frame number in segments
		g.setColor(new Color(0xd0, 0xa0, 0x30));
		int barX = (frame * width / 12) % width;
		g.fillRect(barX, height - height / 8, width / 10, height / 10);
		g.setColor(Color.WHITE);
		drawNumber(g, frame, width / 16, height / 8, height / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static final int[] SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };

	/** Draws a number in seven-segment digits, h high, from (x, y). */
	private static void drawNumber(Graphics2D g, int number, int x, int y, int h) {
		String digits = "" + number;
		int w = h / 2;
		int t = Math.max(2, h / 10);
		for (int i = 0; i < digits.length(); i++) {
			int s = SEGMENTS[digits.charAt(i) - '0'];
			int dx = x + i * (w + 2 * t);
			int half = h / 2;
			if ((s & 0x01) != 0) g.fillRect(dx, y, w, t);
			if ((s & 0x02) != 0) g.fillRect(dx + w - t, y, t, half);
			if ((s & 0x04) != 0) g.fillRect(dx + w - t, y + half, t, half);
			if ((s & 0x08) != 0) g.fillRect(dx, y + h - t, w, t);
			if ((s & 0x10) != 0) g.fillRect(dx, y + half, t, half);
			if ((s & 0x20) != 0) g.fillRect(dx, y, t, half);
			if ((s & 0x40) != 0) g.fillRect(dx, y + half - t / 2, w, t);
		}
	}

	/**
	 * Serves the camera's MJPEG stream (multipart/x-mixed-replace, a new JPEG every 200 ms) until
	 * the client closes the connection or the stand-in stops.
	 */
	private void stream(StubServer.Request request, int camera) throws IOException {
		byte[] jpeg = cameraImage(camera, false);
		if (jpeg == null) {
			request.send(404, "text/plain", "ERROR: No such camera");
			return;
		}
		request.sendHead("multipart/x-mixed-replace;boundary=frame");
		while (!stopped) {
			String head = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n";
			request.out.write(head.getBytes("ISO-8859-1"));
			request.out.write(jpeg);
			request.out.write("\r\n".getBytes("ISO-8859-1"));
			request.out.flush();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				break;
			}
			jpeg = cameraImage(camera, false);
		}
	}

	// ************************************************************
	// * Helpers
	// ************************************************************

	/**
	 * @return the service's name: what follows the last ':' of its serviceId ("" for none)
	 */
	private static String serviceName(String serviceId) {
		if (serviceId == null) {
			return "";
		}
		return serviceId.substring(serviceId.lastIndexOf(':') + 1);
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static int parseInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
