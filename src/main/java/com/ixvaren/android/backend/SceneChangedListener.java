/*
 * Callback interface through which PollLoop reports changes to its scenes.
 */
package com.ixvaren.android.backend;

/**
 * Told by PollLoop when its scenes have changed.
 */
public interface SceneChangedListener {
	public void scenesChanged();
}
