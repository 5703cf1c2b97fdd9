/*
 * Holds one device of the engine with its plain fields and a settings map for every other value,
 * and offers static lookups over a map of devices keyed by id. The lookups over a map collect the
 * matching values and sort them with BY_ID, so their order never depends on the map's iteration
 * order. findDevicesByRoom instead filters a list and keeps that list's order, so feeding it one
 * of the sorted lists gives a sorted result.
 */
package com.ixvaren.android.model;

import com.ixvaren.android.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device of the engine, as listed by lu_sdata. Values without a field of their own are kept in
 * settings.
 */
public class Device {
	public int id;
	public String name;
	public int room;
	public int altid;
	public int category;
	public int subcategory;
	public int state;
	public String comment;
	/** The plugin type found through finddevice, for devices of category 0. */
	public String type;
	public Map<String, String> settings = new HashMap<String, String>();

	/**
	 * Compares ids with explicit tests instead of d1.id - d2.id, which could overflow for ids far
	 * apart, such as Integer.MIN_VALUE and 1.
	 */
	private static final Comparator<Device> BY_ID = new Comparator<Device>() {
		public int compare(Device d1, Device d2) {
			return d1.id < d2.id ? -1 : (d1.id == d2.id ? 0 : 1);
		}
	};

	public static Device findDeviceById(Map<Integer, Device> devices, int id) {
		// Returns null when no device has the id; the int is boxed to match the Integer keys.
		return devices.get(id);
	}

	/**
	 * @return the devices of the given category, ordered by id.
	 */
	public static List<Device> findDevicesByCategory(Map<Integer, Device> devices, int category) {
		List<Device> result = new ArrayList<Device>();
		for (Device device : devices.values()) {
			if (device.category == category) {
				result.add(device);
			}
		}
		Collections.sort(result, BY_ID);
		return result;
	}

	/**
	 * @return the devices of the list that are in the given room, in list order.
	 */
	public static List<Device> findDevicesByRoom(List<Device> devices, int room) {
		List<Device> result = new ArrayList<Device>();
		for (Device device : devices) {
			if (device.room == room) {
				result.add(device);
			}
		}
		return result;
	}

	/**
	 * @return dimmable lights (category 2) and switches (category 3), ordered by id.
	 */
	public static List<Device> findLights(Map<Integer, Device> devices) {
		List<Device> result = new ArrayList<Device>();
		for (Device device : devices.values()) {
			// Two categories are merged here, so the sort below is what interleaves dimmers and
			// switches by id.
			if (device.category == 2 || device.category == 3) {
				result.add(device);
			}
		}
		Collections.sort(result, BY_ID);
		return result;
	}

	/**
	 * @return the cameras (category 6), ordered by id.
	 */
	public static List<Device> findCameras(Map<Integer, Device> devices) {
		return findDevicesByCategory(devices, 6);
	}

	/**
	 * @return the plugins: devices of category 0 whose type PollLoop found through finddevice,
	 * ordered by id.
	 */
	public static List<Device> findPlugins(Map<Integer, Device> devices) {
		List<Device> result = new ArrayList<Device>();
		for (Device device : devices.values()) {
			// Category 0 alone is not enough: a device counts as a plugin only when its type has
			// also been filled in.
			if (device.category == 0 && !Utils.isEmpty(device.type)) {
				result.add(device);
			}
		}
		Collections.sort(result, BY_ID);
		return result;
	}

	@Override
	public String toString() {
		// Returns the name as it is, so anything listing devices through toString shows their
		// names.
		return name;
	}
}
