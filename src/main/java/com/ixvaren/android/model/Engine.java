/*
 * Holds what the locator tells about one engine or TV accessory, plus the state and temperature
 * unit that polling sets, mostly behind plain getters and setters. findMiosEngines separates units
 * from accessories. getPollingUrl chooses how the engine is reached: directly on the local network
 * when canConnectLocally finds an address, or else through activeServer with the credentials read
 * from the Settings singleton. The address or active server therefore has to be set, and Settings
 * has to be loadable, before a polling URL is built.
 */
package com.ixvaren.android.model;

import com.ixvaren.android.setting.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An engine (a unit) or accessory listed by the locator, with the state and temperature unit
 * its polling reports.
 */
public class Engine {

	/**
	 * A server through which the engine can be reached from the internet.
	 */
	public static class ForwardServer {
		private String hostName;
		private boolean primary;

		public String getHostName() {
			return hostName;
		}

		public void setHostName(String hostName) {
			this.hostName = hostName;
		}

		public void setPrimary(boolean primary) {
			this.primary = primary;
		}
	}

	private String activeServer;
	private String firmwareVersion;
	/**
	 * Starts as an empty list, so getForwardServers returns a list until setForwardServers
	 * replaces it.
	 */
	private List<ForwardServer> forwardServers = new ArrayList<ForwardServer>();
	/**
	 * Starts out empty, so a new engine is reached through its active server until an address is
	 * set.
	 */
	private String ipAddress = "";
	private String name;
	private int serialNumber;
	private String model;
	private List<String> users;
	private int category;
	private int subCategory;
	private String streaming;
	private String url;
	private List<Integer> units;
	private int remote;
	private Map<String, String> settings = new HashMap<String, String>();
	private boolean accessories;
	private int state;
	/**
	 * Stays "C" until setTemperature is called with the unit that polling reports.
	 */
	private String temperature = "C";

	/**
	 * @return the engines of the map that are units, not accessories, in map order.
	 */
	public static List<Engine> findMiosEngines(Map<Integer, Engine> engines) {
		List<Engine> result = new ArrayList<Engine>();
		// Keeps the map's iteration order; unlike the device lookups, nothing is sorted here.
		for (Engine engine : engines.values()) {
			if (!engine.accessories) {
				result.add(engine);
			}
		}
		return result;
	}

	/**
	 * An engine whose ipAddress is a real address is reached directly on the local network.
	 */
	public boolean canConnectLocally() {
		return ipAddress != null && ipAddress.length() >= 7;
	}

	/**
	 * @return the base URL that "/data_request?..." is appended to: the engine itself when it can be
	 * reached locally, else the active server with the user, password and serial number.
	 */
	public String getPollingUrl() {
		if (canConnectLocally()) {
			return "http://" + ipAddress + ":3480";
		}
		Settings settings = Settings.getInstance();
		return "https://" + activeServer + "/" + settings.getUsername() + "/" + settings.getPassword() + "/" + serialNumber;
	}

	public String getActiveServer() {
		return activeServer;
	}

	public void setActiveServer(String activeServer) {
		this.activeServer = activeServer;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public List<ForwardServer> getForwardServers() {
		return forwardServers;
	}

	public void setForwardServers(List<ForwardServer> forwardServers) {
		this.forwardServers = forwardServers;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setSubCategory(int subCategory) {
		this.subCategory = subCategory;
	}

	public void setStreaming(String streaming) {
		this.streaming = streaming;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUnits(List<Integer> units) {
		this.units = units;
	}

	public int getRemote() {
		return remote;
	}

	public void setRemote(int remote) {
		this.remote = remote;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, String> settings) {
		this.settings = settings;
	}

	/**
	 * @return true for a TV accessory of the locator, false for a unit.
	 */
	public boolean isAccessories() {
		return accessories;
	}

	public void setAccessories(boolean accessories) {
		this.accessories = accessories;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return the temperature unit the engine reports, "C" or "F".
	 */
	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	@Override
	public String toString() {
		return name;
	}
}
