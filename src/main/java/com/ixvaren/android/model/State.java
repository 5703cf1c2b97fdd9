/*
 * Returns a drawable id from a switch over the state numbers and keeps no state between calls.
 */
package com.ixvaren.android.model;

import com.briralio.android.R;

/**
 * Maps the state of an engine, device or scene to the coloured icon shown beside it.
 */
public class State {

	/**
	 * States: -2 no answer yet (the poll loop retries), -1 no state (nothing running; PollLoop
	 * follows a failed connection with 3), 0 waiting, 1 busy, 2 error, 3 failed, 4 done,
	 * 5 waiting for a callback, 6 queued again, 7 busy with data pending.
	 *
	 * @return the drawable id of the state's icon: blue while waiting or busy, red on an error or
	 * failure, green when done and black for no state or any other value.
	 */
	public static int getStateIcon(int state) {
		int icon;
		switch (state) {
		case -2:
		case 0:
		case 1:
		case 5:
		case 6:
		case 7:
			icon = R.drawable.blue;
			break;
		case 2:
		case 3:
			icon = R.drawable.red;
			break;
		case 4:
			icon = R.drawable.green;
			break;
		// Catches -1 as well as any number outside -2 to 7, such as 8 or -3, so every state gets
		// some icon.
		default:
			icon = R.drawable.black;
			break;
		}
		return icon;
	}
}
