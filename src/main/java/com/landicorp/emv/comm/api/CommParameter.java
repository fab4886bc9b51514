/*
 * Carries the parameters for opening one link. Each constructor stores one parameter set with its
 * type tag and leaves the other set null. The audio jack manager reads the audio set when it
 * opens, and wraps a finished calibration's result as TYPE_AUDIOJACK.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.robert.comm.setting.AudioCommParam;

/**
 * A parameter set for opening a link: Bluetooth or audio jack, as its type says.
 */
public class CommParameter {
	public enum CommParamType {
		TYPE_BLUETOOTH, TYPE_AUDIOJACK
	}

	private BluetoothCommParam bluetoothCommParam = null;
	private AudioCommParam audioCommParam = null;
	private CommParamType type;

	public CommParameter(BluetoothCommParam param, CommParamType type) {
		this.bluetoothCommParam = param;
		this.type = type;
	}

	public CommParameter(AudioCommParam param, CommParamType type) {
		this.audioCommParam = param;
		this.type = type;
	}

	public BluetoothCommParam getBluetoothCommParam() {
		return bluetoothCommParam;
	}

	/**
	 * Null when this was built from a Bluetooth parameter set.
	 */
	public AudioCommParam getAudioCommParam() {
		return audioCommParam;
	}
}
