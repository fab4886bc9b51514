package com.landicorp.util;

import android.util.Log;

/**
 * Log output of the audio link. Each entry names the log it belongs to (e.g. "I-CCommController.txt").
 */
public class Logger {
	private static final String TAG = "Logger";
	private static Logger instance = null;

	public static synchronized Logger shareInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void writeLog(String fileName, String text) {
		// Nothing goes to a file; fileName only prefixes the logcat line.
		Log.d(TAG, fileName + ": " + text);
	}

	/**
	 * Records only the size of the sound data.
	 */
	public void writeLog(String fileName, short[] pcm) {
		// Only the sample count is logged, never the samples; a null pcm throws.
		Log.v(TAG, fileName + ": " + pcm.length + " samples");
	}
}
