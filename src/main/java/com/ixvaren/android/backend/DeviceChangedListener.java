/*
 * Callback with no arguments for a device change, so listeners get no details of what changed.
 */
package com.ixvaren.android.backend;

public interface DeviceChangedListener {
	public void deviceChanged();
}
