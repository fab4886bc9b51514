package com.landicorp.liu.comm.api;

import com.landicorp.robert.comm.setting.CommParamLoader;

/**
 * Keeps the Bluetooth parameters that last opened the link, saved to and loaded from an XML file.
 */
public class CommParameter {
	/**
	 * Null until given to the constructor or loaded.
	 */
	private BluetoothCommParam bluetoothCommParam = null;

	public CommParameter() {
	}

	public CommParameter(BluetoothCommParam param) {
		this.bluetoothCommParam = param;
	}

	public BluetoothCommParam getBluetoothCommParam() {
		return bluetoothCommParam;
	}

	public boolean save(String path) {
		// Saves whatever is held, which is null if nothing was given or loaded.
		return new CommParamLoader<BluetoothCommParam>("bluetooth").SaveToFileSystem(path, bluetoothCommParam);
	}

	/**
	 * Returns false, keeping the parameters it had, when the file is missing or holds no
	 * parameters for this phone.
	 */
	public boolean load(String path) {
		BluetoothCommParam param = new CommParamLoader<BluetoothCommParam>("bluetooth").LoadFromFileSystem(path);
		if (param == null) {
			return false;
		}
		bluetoothCommParam = param;
		return true;
	}
}
