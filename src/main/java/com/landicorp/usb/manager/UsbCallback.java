package com.landicorp.usb.manager;

/**
 * Receives what the USB layer reads from the device: whole frames, and the error codes that
 * UsbManager_HID names FRAME_* (-10 when the device is unplugged).
 */
public interface UsbCallback {
	/**
	 * A frame arrived; data holds exactly len bytes.
	 */
	void onReceive(byte type, int len, byte[] data);

	/**
	 * code is negative, one of the FRAME_* values.
	 */
	void onError(int code);
}
