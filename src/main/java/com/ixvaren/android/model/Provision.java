/*
 * Plain bean holding the provision's hardware key and accessory number; pkAccessory is 0 and hwKey
 * null until set.
 */
package com.ixvaren.android.model;

/**
 * The provision of this app: the hardware key and accessory number given by the provision server.
 */
public class Provision {
	private String hwKey;
	private int pkAccessory;

	public String getHwKey() {
		return hwKey;
	}

	public void setHwKey(String hwKey) {
		this.hwKey = hwKey;
	}

	public int getPkAccessory() {
		return pkAccessory;
	}

	public void setPkAccessory(int pkAccessory) {
		this.pkAccessory = pkAccessory;
	}
}
