/*
 * Holds one room and turns a map of rooms into the id order the screens use: names sorted without
 * regard to case, led by id 0 for items in no room.
 */
package com.ixvaren.android.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A room of the engine, as listed by lu_sdata.
 */
public class Room {
	public int id;
	public String name;
	public int section;

	private static final Comparator<Room> BY_NAME = new Comparator<Room>() {
		public int compare(Room r1, Room r2) {
			// Case is ignored, so "attic" sorts before "Kitchen" although 'K' comes before 'a' in
			// plain string order.
			return r1.name.compareToIgnoreCase(r2.name);
		}
	};

	/**
	 * Sorts the rooms by name, ignoring case.
	 */
	public static void sortRooms(Room[] rooms) {
		Arrays.sort(rooms, BY_NAME);
	}

	/**
	 * @return the room ids sorted by room name, led by id 0 (devices and scenes in no room) when
	 * no room has that id.
	 */
	public static int[] getSortedRooms(Map<Integer, Room> rooms) {
		Room[] sorted = rooms.values().toArray(new Room[rooms.size()]);
		sortRooms(sorted);

		List<Integer> ids = new ArrayList<Integer>();
		// Example: rooms {5: Kitchen, 2: attic} give [0, 2, 5]. If a real room had id 0, it would
		// appear only at its name's place and not twice.
		if (!rooms.containsKey(0)) {
			ids.add(0);
		}
		for (Room room : sorted) {
			ids.add(room.id);
		}

		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	@Override
	public String toString() {
		return name;
	}
}
