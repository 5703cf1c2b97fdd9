/*
 * Callback that receives an engine state as a number together with a text description.
 */
package com.ixvaren.android.backend;

public interface EngineStateChangedListener {
	public void stateChanged(int newState, String newStateDescr);
}
