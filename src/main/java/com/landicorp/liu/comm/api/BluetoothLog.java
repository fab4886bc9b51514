package com.landicorp.liu.comm.api;

import android.util.Log;

/**
 * Log output of the Bluetooth link and the frame and download code.
 */
public class BluetoothLog {
	/**
	 * Each method passes straight to android.util.Log with the same tag.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Also logs the throwable's stack trace.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
