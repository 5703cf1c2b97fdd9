/*
 * Holds one scene of the engine and finds the scenes that belong to a room.
 */
package com.ixvaren.android.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A scene of the engine, as listed by lu_sdata.
 */
public class Scene {
	public int id;
	public String name;
	public int room;
	public int state;
	public boolean active;
	public String comments;

	/**
	 * @return the scenes of the given room, ordered by id.
	 */
	public static Scene[] findScenesByRoom(Map<Integer, Scene> scenes, int room) {
		List<Scene> result = new ArrayList<Scene>();
		for (Scene scene : scenes.values()) {
			if (scene.room == room) {
				result.add(scene);
			}
		}
		// The map's order is arbitrary, so the result is sorted by id with explicit comparisons
		// that cannot overflow. A room with no scenes gives an empty array, never null.
		Collections.sort(result, new Comparator<Scene>() {
			public int compare(Scene s1, Scene s2) {
				return s1.id < s2.id ? -1 : (s1.id == s2.id ? 0 : 1);
			}
		});
		return result.toArray(new Scene[result.size()]);
	}

	@Override
	public String toString() {
		return name;
	}
}
