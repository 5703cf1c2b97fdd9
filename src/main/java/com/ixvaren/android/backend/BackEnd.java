/*
 * Talks over HTTP to account, provisioning, locator and download servers and to single engines,
 * and turns their JSON answers into Provision, Engine and TV objects. Server-wide calls give
 * NetworkOperation a pair of base addresses and a relative path. Engine calls build a data_request
 * URL from getAddress plus getURLSuffix, which choose between a direct local address and a relayed
 * server path carrying the saved username, password and serial number. Fetched locator and TV
 * data, and TV backgrounds, are written to DataCache before they are parsed, and the parse methods
 * take plain JSON whatever its source. Every member is static; the only shared state is the
 * Settings singleton, read while URLs are built.
 */
package com.ixvaren.android.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.ixvaren.android.BaseActivity;
import com.ixvaren.android.TLog;
import com.ixvaren.android.IxvaRenException;
import com.ixvaren.android.Utils;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.model.Provision;
import com.ixvaren.android.model.TV;
import com.ixvaren.android.setting.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackEnd extends BaseActivity {

	/**
	 * Each base address is resolved once, at class load, through server(), so the system property
	 * must be set before the class is first used; when it is set, all six constants resolve to
	 * that same value. The constants are handed to NetworkOperation in pairs, first and second.
	 */
	private static final String PROVISION1 = server("https://provision1.mios.com");
	
	private static final String PROVISION2 = server("https://provision2.mios.com");
	
	private static final String MIOS1 = server("https://sta1.mios.com");
	
	private static final String MIOS2 = server("https://sta2.mios.com");
	
	private static final String DOWNLOAD1 = server("http://download1.mios.com");
	
	private static final String DOWNLOAD2 = server("http://download2.mios.com");
	
	/**
	 * The system property ixvaren.server (scheme, host and port) takes the place of a server
	 * address when it is set; without it the address stays.
	 */
	public static String server(String address) {
		// Returns the property value when it is set, otherwise the given address unchanged.
		return System.getProperty("ixvaren.server", address);
	}
	
	/**
	 * @return provision object
	 */
	public static Provision getProvision() {
		// Returns null when no JSON comes back; missing keys become an empty string and 0 through
		// optString and optInt.
		final JSONObject provisionJSon = NetworkOperation.getJSON(PROVISION1, PROVISION2, "provision_accessory.php?category=1&subcategory=2");
		
		Provision result = null;
		
		if (provisionJSon != null) {
			result = new Provision();
			result.setHwKey(provisionJSon.optString("HWKey"));
			result.setPkAccessory(provisionJSon.optInt("PK_Accessory"));
		}
		
		return result;
	}
	
	/**
	 * True only when the answer text begins with OK; a null answer or any other text gives false.
	 * Uri.encode percent-encodes the credentials, so a character such as an ampersand in the
	 * password cannot split the query.
	 */
	public static boolean login(String username, String password) {
		boolean result = false;
		final String resultStr = NetworkOperation.getString(MIOS1, MIOS2, "VerifyUser.php?reg_username=" + Uri.encode(username) + "&reg_password=" + Uri.encode(password));
		if (resultStr != null && resultStr.startsWith("OK")) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Judged the same way as login: only an answer starting with OK counts, and all three values
	 * are percent-encoded.
	 */
	public static boolean register(String username, String password, String email) {
		boolean result = false;
		final String resultStr = NetworkOperation.getString(MIOS1, MIOS2, "CreateUser.php?reg_username=" + Uri.encode(username) + "&reg_password=" + Uri.encode(password) + "&reg_email=" + Uri.encode(email));
		if (resultStr != null && resultStr.startsWith("OK")) {
			result = true;
		}
		
		return result;
	}
	
	public static Map<Integer, Engine> fetchEngines(Context context, String hwKey, int accessory, String user) {
		JSONObject jsonObject = NetworkOperation.getJSON(MIOS1, MIOS2, "locator_json2.php?PK_Accessory=" + accessory + "&HWKey=" + hwKey + "&username=" + Uri.encode(user));
		// Only an answer is cached: a failed fetch keeps the last locator.
		if (jsonObject == null) {
			// An empty object makes parseEngines return an empty map, so callers get an empty map,
			// never null, on failure.
			jsonObject = new JSONObject();
		} else {
			DataCache.saveLocator(context, jsonObject.toString());
		}
		Log.e("Engines", "" + jsonObject);
		return parseEngines(jsonObject);
	}
	
	/**
	 * A LinkedHashMap keeps JSON order, units first and then accesories, keyed by serial number,
	 * so two units with the same serial leave only the later one. A null object or missing arrays
	 * give an empty map. The key "accesories" must match the answer's spelling exactly.
	 */
	public static Map<Integer, Engine> parseEngines(JSONObject jsonObject) {
		final Map<Integer, Engine> engineList = new LinkedHashMap<Integer, Engine>();
		if (jsonObject != null) {
			final JSONArray unitsArray = jsonObject.optJSONArray("units");
			if (unitsArray != null) {
				final int length = unitsArray.length();
				for (int index = 0; index < length; index++) {
					// Each array element is expected to be a JSON object.
					final JSONObject engineObject = (JSONObject)unitsArray.opt(index);
					final Engine engine = parseEngine(engineObject);
					engineList.put(engine.getSerialNumber(), engine);
				}
			}
			
			final JSONArray accesoriesArray = jsonObject.optJSONArray("accesories");
			if (accesoriesArray != null) {
				final int length = accesoriesArray.length();
				for (int index = 0; index < length; index++) {
					final JSONObject engineObject = (JSONObject) accesoriesArray.opt(index);
					final Engine engine = parseEngine(engineObject);
					engine.setAccessories(true);
					
					//add 1 to avoid engines with the same serial number
					if (engineList.containsKey(engine.getSerialNumber())) {
						// Example: a unit with serial 1000 and an accessory with serial 1000 leave
						// the accessory stored under 1001.
						engine.setSerialNumber(engine.getSerialNumber() + 1);
					}
					engineList.put(engine.getSerialNumber(), engine);
				}
			}
		}
		
		return engineList;
	}
	
	/**
	 * Walks every key of the object once, matching names without regard to case. Keys it does not
	 * recognise are kept as strings in the settings map, which is where fetchCameraImage later
	 * finds Port, RoutableIP and RoutablePort. JSONObject key order is not fixed, so no setter
	 * here may rely on another having run first.
	 */
	private static Engine parseEngine(JSONObject jsonObject) {
		final Engine engine = new Engine();
		final Iterator<String> keys = jsonObject.keys();
		final Map<String, String> settings = new HashMap<String, String>();
		while (keys.hasNext()) {
			final String key = keys.next();
			if ("active_server".equalsIgnoreCase(key)) {
				engine.setActiveServer(jsonObject.optString(key));
			} else if ("FirmwareVersion".equalsIgnoreCase(key)) {
				engine.setFirmwareVersion(jsonObject.optString(key));
				
			} else if ("forwardServers".equalsIgnoreCase(key)) {
				final JSONArray forwardServers = jsonObject.optJSONArray("forwardServers");
				
				if (forwardServers != null) {
					List<Engine.ForwardServer> forwardServersList = new ArrayList<Engine.ForwardServer>();
					final int length = forwardServers.length();
					for (int index = 0; index < length; index++) {
						// Entries that are not objects come back as null and are skipped.
						final JSONObject forwardServer = (JSONObject)forwardServers.opt(index);
						if (forwardServer != null) {
							Engine.ForwardServer server = new Engine.ForwardServer();
							server.setHostName(forwardServer.optString("hostName"));
							server.setPrimary(forwardServer.optBoolean("primary"));
							
							forwardServersList.add(server);
						}
					}
					
					engine.setForwardServers(forwardServersList);
				}
				
			} else if ("ipAddress".equalsIgnoreCase(key)) {
				engine.setIpAddress(jsonObject.optString(key));
			} else if ("name".equalsIgnoreCase(key)) {
				engine.setName(jsonObject.optString(key));
			} else if ("serialNumber".equalsIgnoreCase(key)) {
				engine.setSerialNumber(jsonObject.optInt(key));
			} else if ("model".equalsIgnoreCase(key)) {
				engine.setModel(jsonObject.optString(key));
			} else if ("users".equalsIgnoreCase(key)) {
				final JSONArray users = jsonObject.optJSONArray(key);
				
				if (users != null) {
					final List<String> usersList = new ArrayList<String>();
					final int length = users.length();
					for (int index = 0; index < length; index++) {
						// toString turns every entry into text, so numeric user entries become
						// their decimal strings.
						usersList.add(users.opt(index).toString());
					}
					
					engine.setUsers(usersList);
				}
			} else if ("category".equalsIgnoreCase(key)) {
				engine.setCategory(jsonObject.optInt(key));
			} else if ("subcategory".equalsIgnoreCase(key)) {
				engine.setSubCategory(jsonObject.optInt(key));
			} else if ("streaming".equalsIgnoreCase(key)) {
				engine.setStreaming(jsonObject.optString(key));
			} else if ("url".equalsIgnoreCase(key)) {
				engine.setUrl(jsonObject.optString(key));
			} else if ("units".equalsIgnoreCase(key)) {
				// Only the serial number of each nested unit is kept; non-object entries are
				// skipped, and a missing serialNumber gives 0.
				final JSONArray units = jsonObject.optJSONArray(key);
				if (units != null) {
					final List<Integer> unitsList = new ArrayList<Integer>();
					final int length = units.length();
					for (int index = 0; index < length; index++) {
						JSONObject unit = units.optJSONObject(index);
						if (unit != null) {
							final int serialNumber = unit.optInt("serialNumber");
							unitsList.add(serialNumber);
						}
					}
					engine.setUnits(unitsList);
				}
			} else if ("local_remote".equalsIgnoreCase(key)) {
				// Both local_remote and relay_remote feed setRemote, so when both are present the
				// value that stays depends on key iteration order.
				engine.setRemote(jsonObject.optInt(key));
			} 
			
			else if ("relay_remote".equalsIgnoreCase(key)) {
				engine.setRemote(jsonObject.optInt(key));
			} else {
				settings.put(key, jsonObject.optString(key));
			}
		}
		engine.setSettings(settings);
		return engine;
	}
	
	/**
	 * @return json data at the given url
	 */
	public static JSONObject fetchJSONData(String url) {
		// Uses the single URL given, with no second address.
		return NetworkOperation.tryToGetJSON(url);
	}
	
	/**
	 * abort
	 */
	public static void abort() {
		NetworkOperation.abortCurrentConnection();
	}
	
	/**
	 * path prefix used when the engine is reached through the server
	 */
	public static String getURLSuffix(Engine currentEngine) {
		String sufixUrl = "";
		if (!currentEngine.canConnectLocally()) {
			Settings settings = Settings.getInstance();
			sufixUrl = settings.getUsername() + "/" + settings.getPassword() + "/" + currentEngine.getSerialNumber();
		}

		return sufixUrl;
	}
	
	public static boolean renameScene(Engine currentEngine, int sceneId, String name, int roomId) {
		// The extra parameters follow id and action in the query; only the numeric values are
		// formatted here.
		return sendAction(currentEngine, "lu_scene", "rename", "scene=" + sceneId + "&name=" + name + "&room=" + roomId);
	}
	
	public static boolean deleteScene(Engine currentEngine, int sceneId) {
		return sendAction(currentEngine, "lu_scene", "delete", "scene=" + sceneId);
	}
	
	public static boolean record(Engine currentEngine, int sceneId) {
		return sendAction(currentEngine, "lu_scene", "record", "scene=" + sceneId);
	}
	
	
	/**
	 * Any parse failure, including a null reply, ends in a null result, since the exception is
	 * dropped.
	 */
	public static JSONObject getDataAsJson(Engine currentEngine, String params) {
		final String result = getData(currentEngine, params);
		
		JSONObject object = null;
		try {
			object = new JSONObject(result);
		} catch (Exception e) {
		}
		
		return object;
	}
	
	/**
	 * Returns null both when no text arrives and when the text is not a JSON object.
	 */
	public static JSONObject getDataAsJsonFromUrl(String url){
		final String result = getDataFromUrl(url);
		 if (result != null) { 
			 JSONObject object = null;
			 
			 try {
					object = new JSONObject(result);
				} catch (Exception e) {
				}
			 
			return object;
		 }
		 return null;
	}
	
	/**
	 * Example: params "id=x" on a locally reachable engine give the local address, then /, the
	 * empty suffix, and /data_request?id=x; with null params no query string is added.
	 */
	public static String getData(Engine currentEngine, String params) {
		Log.e("Suntem in getData", ""+params);
		String subURL = getURLSuffix(currentEngine) + "/data_request";
		if (params != null) {
			subURL += "?" + params;
		}
		return NetworkOperation.tryToGetString(getAddress(currentEngine) + "/" + subURL);
	}
	
	public static String getDataFromUrl(String url){
		return NetworkOperation.tryToGetString(url);
	}
	
	/**
	 * True only when the whole reply equals OK, ignoring case. The logged URL leaves out the
	 * suffix and the extra parameters.
	 */
	public static boolean sendAction(Engine currentEngine, String id, String action, String params) {
		final String suffix = getURLSuffix(currentEngine) + "/data_request";
		String subURL = suffix + "?id=" + id + "&action=" + action;
		if (params != null) {
			subURL += "&" + params;
		}
		Log.e("sendAction to: ", getAddress(currentEngine) + "/data_request?id=" + id + "&action=" + action);
		final String resultStr = NetworkOperation.tryToGetString(getAddress(currentEngine) + "/" + subURL);
		return "OK".equalsIgnoreCase(resultStr);
	}
	
	/**
	 * Only builds the URL; nothing is fetched here.
	 */
	public static String getCameraImageUrl(Engine currentEngine, int cameraId) {
		String suffix = getURLSuffix(currentEngine);
		String result = suffix + "/data_request?id=cam_image&Device_Num=" + cameraId;
		result = getAddress(currentEngine) + "/" + result;
		
		return result;
	}
	
	/**
	 * Tries the engine's own address first, and only when it has an IP and Settings reports the
	 * last network as Wi-Fi. A port is appended only when the engine's settings hold a non-empty
	 * Port. If that yields no image, the routable address and port from the same settings map are
	 * tried the same way.
	 */
	public static Bitmap fetchCameraImage(Engine currentEngine, String urlSuffix) {
		Bitmap cameraImage = null;
		
		if (!Utils.isEmpty(currentEngine.getIpAddress()) && Settings.getInstance().isLastWifi()) {
			String url = "http://" + currentEngine.getIpAddress();
			if (currentEngine.getSettings().containsKey("Port")) {
				final String port = currentEngine.getSettings().get("Port");
				if (!Utils.isEmpty(port)) {
					url += ":" + port;
				}
			}
			
			url += "/" + urlSuffix;
			Log.e("Cameras", "get image from: " + url);
			cameraImage = fetchBitmap(url);
		}
		
		if (cameraImage == null) {
			//local try failed - try with routable ip
			if (currentEngine.getSettings().containsKey("RoutableIP") && !Utils.isEmpty(currentEngine.getSettings().get("RoutableIP"))) {
				String url = "http://" + currentEngine.getSettings().get("RoutableIP");
				if (currentEngine.getSettings().containsKey("RoutablePort")) {
					final String port = currentEngine.getSettings().get("RoutablePort");
					if (!Utils.isEmpty(port)) {
						url += ":" + port;
					}
				}
				
				cameraImage = fetchBitmap(url + "/" + urlSuffix);
			}
		}
		
		return cameraImage;
	}
	
	/**
	 * One attempt only; the result is null when no bytes arrive or when BitmapFactory cannot
	 * decode them.
	 */
	public static Bitmap fetchBitmap(String imageUrl) {
		final byte[] imageData = NetworkOperation.tryToGetBytesOnlyOnce(imageUrl);
		Bitmap bitmap = null;
		if (imageData != null) {
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		}
		
		return bitmap;
	}
	
	/**
	 * Builds the same URL as sendAction but hands back the parsed reply instead of comparing it
	 * with OK.
	 */
	public static JSONObject sendActionForJSONResult(Engine currentEngine, String id, String action, String params) {
		final String suffix = getURLSuffix(currentEngine) + "/data_request";
		String subURL = suffix + "?id=" + id + "&action=" + action;
		if (params != null) {
			subURL += "&" + params;
		}
		
		return NetworkOperation.tryToGetJSON(getAddress(currentEngine) + "/" + subURL);
	}
	
	/**
	 * output_format=json asks for a JSON reply. Success is judged from the first key only: its
	 * value must be an object whose OK field reads OK, for example {"r":{"OK":"OK"}} gives true.
	 * Every other case, including a null reply, gives false, so the boxed result is never null.
	 */
	public static Boolean sendServiceAction(Engine currentEngine, String id, String serviceId, String action, String params) {
		final String suffix = getURLSuffix(currentEngine) + "/data_request";
		String subURL = suffix + "?id=" + id + "&serviceId=" + serviceId + "&action=" + action + "&output_format=json";
		
		if (params != null) {
			subURL += "&" + params;
		}
		Boolean success = false;
		final JSONObject jsonResult = NetworkOperation.tryToGetJSON(getAddress(currentEngine) + "/" + subURL);
		Log.e("ASD", ""+jsonResult);
		if (jsonResult != null) {
			final Iterator<String> keys = jsonResult.keys();
			if (keys.hasNext()) {
				final String key = keys.next();
				final JSONObject object = jsonResult.optJSONObject(key);
				if (object != null && "OK".equalsIgnoreCase(object.optString("OK"))) {
					success = true;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Three outcomes: "ERROR:" plus the message when the request throws, "OK" for a null reply or
	 * a first value whose OK field reads OK, and otherwise the raw reply text. A reply of {} has
	 * no keys and leaves the result empty.
	 */
	public static String sendServiceActionWithResponse(Engine currentEngine, String id, String serviceId, String action, String params) {
		String str="";
		final String suffix = getURLSuffix(currentEngine) + "/data_request";
		String subURL = suffix + "?id=" + id + "&serviceId=" + serviceId + "&action=" + action + "&output_format=json";
		
		if (params != null) {
			subURL += "&" + params;
		}
		String jsonResult=null;
		try{
			jsonResult = NetworkOperation.get(getAddress(currentEngine) + "/" + subURL);
		}catch(Exception e){
			// the engine was not reached: a failure, which callers know by the ERROR prefix
			return "ERROR:" + e.getMessage();
		}
		//if there is no response (an empty answer) it is OK
		if (jsonResult == null) {
			str="OK";
		}else{
			try{
				final JSONObject jsonresult=new JSONObject(jsonResult);
				if (jsonresult != null) {
					final Iterator<String> keys = jsonresult.keys();
					if (keys.hasNext()) {
						final String key = keys.next();
						final JSONObject object = jsonresult.optJSONObject(key);
						if (object != null && "OK".equalsIgnoreCase(object.optString("OK"))) {
							str="OK";
						}else{
							str=""+jsonResult;
						}
					}
				
				}
				
			}catch(Exception oe){
				//return the response 
				str=jsonResult;
			}
		}
		Log.e("Send action", ""+str);
		return str;
		
	}
	
	/**
	 * A local connection uses plain http to the engine's IP on port 3480; otherwise https to the
	 * engine's active server, with the credentials path added by getURLSuffix.
	 */
	private static String getAddress(Engine currentEngine) {
		String mios = "";
		if (currentEngine.canConnectLocally()) {
			mios =  "http://" + currentEngine.getIpAddress() + ":3480";//LOCAL CONNECTION
		} else {
			mios =  "https://" + currentEngine.getActiveServer();//SERVER_CONNECTION
		}
		return mios;	
	}
	
	/**
	 * @param streamingAddress
	 * @return response data
	 * @throws IxvaRenException 
	 */
	public static String fetchSData(String streamingAddress) throws IxvaRenException {
		return NetworkOperation.get(streamingAddress);
	}
	
	/**
	 * @param url
	 * @return string data
	 */
	public static String fetchURL(String url) {
		return NetworkOperation.tryToGetString(url);
	}
	
	/**
	 * The bytes are cached under the relative image path before decoding; a null or empty answer
	 * is not cached and gives a null bitmap.
	 */
	public static Bitmap getTVBitmap(Context context, String remote, String bgname) {
		final String remoteImageUrl = TV.getRemoteImagePath(remote, bgname);
		final byte[] bitmapBytes = NetworkOperation.getBytes(DOWNLOAD1, DOWNLOAD2, remoteImageUrl);
		
		Bitmap bitmap = null;
		if (bitmapBytes != null && bitmapBytes.length != 0) {	
			DataCache.saveTVBackground(context, remoteImageUrl, bitmapBytes);
			bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		} 
		
		return bitmap;
	}
	
	/**
	 * The JSON text is cached under the relative data path, then parsed; null when nothing
	 * arrives.
	 */
	public static TV getTV(Context context, String remote) {
		final String remoteDataUrl = TV.getRemoteJSONPath(remote);
		final JSONObject tvJSon = NetworkOperation.getJSON(DOWNLOAD1, DOWNLOAD2, remoteDataUrl);
		
		TV result = null;
		if (tvJSon != null) {
			DataCache.saveTV(context, remoteDataUrl, tvJSon.toString());
			
			result = parseTV(tvJSon);
		}
		
		return result;
	}
	
	/**
	 * Missing numbers become 0 and missing strings empty. Tabs are kept in array order, keyed by
	 * name, so a later tab with the same name replaces the earlier one. Each entry of tabs and
	 * buttons is expected to be an object.
	 */
	public static TV parseTV(JSONObject tvJSon) {
		TLog.e("TV: " + tvJSon);
		final TV tv = new TV();
		tv.width = tvJSon.optInt("width");
		tv.height = tvJSon.optInt("height");
		final Map<String, TV.TVTab> tabs = new LinkedHashMap<String, TV.TVTab>();
		final JSONArray tabsArray = tvJSon.optJSONArray("tabs");
		if (tabsArray != null) {
			final int length = tabsArray.length();
			for (int i = 0; i < length; i++) {
				final TV.TVTab tab = new TV.TVTab();
				final JSONObject jsonTab = tabsArray.optJSONObject(i);
				
				tab.name = jsonTab.optString("name");
				tab.background = jsonTab.optString("background");
				final List<TV.TVButton> buttons = new ArrayList<TV.TVButton>();
				final JSONArray jsonButtons = jsonTab.optJSONArray("buttons");
				
				if (jsonButtons != null) {
					final int buttonsLength = jsonButtons.length();
					for (int b = 0; b < buttonsLength; b++) {
						final JSONObject jsonButton = jsonButtons.optJSONObject(b);
						final TV.TVButton button = new TV.TVButton();
						button.name = jsonButton.optString("name");
						button.code = jsonButton.optString("code");
						button.h = jsonButton.optInt("h");
						button.w = jsonButton.optInt("w");
						button.x = jsonButton.optInt("x");
						button.y = jsonButton.optInt("y");
						
						buttons.add(button);
					}
				}
				
				tab.buttons = buttons;
				tabs.put(tab.name, tab);
			}
		}
		
		tv.tabs = tabs;
		
		return tv;
	}
}
