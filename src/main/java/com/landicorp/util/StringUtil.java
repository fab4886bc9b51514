package com.landicorp.util;

/**
 * Text helpers for log output.
 */
public class StringUtil {
	/**
	 * Bytes as upper-case hex, with a space between bytes when separate is true.
	 */
	public static String byte2HexStr(byte[] data, boolean separate) {
		if (data == null) {
			return "null";
		}
		// Three characters per byte cover the two digits and a space.
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (separate && i > 0) {
				sb.append(' ');
			}
			// Masked so a negative byte prints as two digits, e.g. -1 gives "FF".
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
