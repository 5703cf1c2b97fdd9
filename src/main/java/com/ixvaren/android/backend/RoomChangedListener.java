/*
 * Callback that PollLoop fires after parsing rooms and after clearing its data.
 */
package com.ixvaren.android.backend;

public interface RoomChangedListener {
	public void roomChanged();
}
