/*
 * Holds what a device search fills in for one reader; every field starts unset (null, 0 or false)
 * and changes only through its setter, which checks nothing.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

/**
 * One reader found by a search: its channel, name and identifier (Bluetooth address or USB
 * device id).
 */
public class DeviceInfo {
	private DeviceCommunicationChannel devChannel = null;
	private String name = null;
	private String identifier = null;
	/**
	 * Signal strength as stored by setRSSI; stays 0 until that is called.
	 */
	private short rssi = 0;
	private boolean btPairedStatus = false;

	public DeviceCommunicationChannel getDevChannel() {
		return devChannel;
	}

	public void setDevChannel(DeviceCommunicationChannel devChannel) {
		this.devChannel = devChannel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public short getRSSI() {
		return rssi;
	}

	public void setRSSI(short rssi) {
		this.rssi = rssi;
	}

	public void setBtPairedStatus(boolean btPairedStatus) {
		this.btPairedStatus = btPairedStatus;
	}
}
