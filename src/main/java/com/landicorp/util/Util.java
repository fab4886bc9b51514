package com.landicorp.util;

/**
 * Helpers for log output.
 */
public class Util {
	/**
	 * "[Class.method:line] " of the caller, put in front of a log message.
	 */
	public static String getMethodLine() {
		// Index 0 is getMethodLine itself and 1 its caller; calling this through another helper
		// would name that helper.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		// With no dot, lastIndexOf gives -1 and the whole name is kept.
		String className = caller.getClassName();
		return "[" + className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ":"
				+ caller.getLineNumber() + "] ";
	}

	public static String byte2string(byte[] data, boolean separate) {
		return StringUtil.byte2HexStr(data, separate);
	}
}
