/*
 * Holds a remote's layout as plain public fields and builds the relative paths under which its
 * layout file and background images are fetched. TVTab and TVButton implement Serializable, while
 * TV itself does not.
 */
package com.ixvaren.android.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A TV remote layout: its size and its tabs of buttons, keyed by tab name, as downloaded for a
 * remote.
 */
public class TV {

	/**
	 * One tab (panel) of the remote: its background image and buttons.
	 */
	public static class TVTab implements Serializable {
		private static final long serialVersionUID = 1L;

		public String name;
		public String background;
		public List<TVButton> buttons;
	}

	/**
	 * One button of a tab: its code and its place on the background.
	 */
	public static class TVButton implements Serializable {
		private static final long serialVersionUID = 1L;

		public String name;
		public String code;
		/**
		 * x, y, w and h are in the remote's own coordinates (TV.width by TV.height); TVTabView
		 * scales them to the view.
		 */
		public int x;
		public int y;
		public int w;
		public int h;

		@Override
		public String toString() {
			return name;
		}
	}

	public int width;
	public int height;
	public Map<String, TVTab> tabs;

	/**
	 * @return the path of the remote's layout on the download server.
	 */
	public static String getRemoteJSONPath(String remote) {
		// Example: remote "12" gives remotes/12/remote.json, next to its images from
		// getRemoteImagePath.
		return "remotes/" + remote + "/remote.json";
	}

	/**
	 * @return the path of a background image of the remote on the download server.
	 */
	public static String getRemoteImagePath(String remote, String bgname) {
		// Example: remote 12 and background main.png give remotes/12/main.png.
		return "remotes/" + remote + "/" + bgname;
	}

	/**
	 * @return the entries of the device's "codesets" setting, split at commas and not trimmed; none
	 * when the setting is missing or empty.
	 */
	public static String[] getCodesetsFromDevice(Device device) {
		String codesets = device.settings.get("codesets");
		if (codesets == null || codesets.length() == 0) {
			return new String[0];
		}
		// Example: "3,7," gives ["3", "7"], since String.split drops trailing empty entries, while
		// "3, 7" keeps the space in " 7".
		return codesets.split(",");
	}
}
