/*
 * Callback that receives the new connection mode as a string.
 */
package com.ixvaren.android.backend;

public interface ConnectionModeChangedListener {
	public void connectionModeChanged(String newMode);
}
