/*
 * Looks up BluetoothDevice methods by name on the given class with getMethod and invokes them on
 * the given device, so each call works only if that method is public on the class at run time. The
 * bond, pin and pairing helpers cast the result to Boolean and let any reflection failure
 * propagate as Exception. The two socket helpers go through invokeSocketMethod, so a socket error
 * reaches the caller as an IOException instead of wrapped.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Calls BluetoothDevice methods that are hidden or missing on some Android versions, by
 * reflection on the device's class.
 */
public class ClsUtils {
	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		return (Boolean) btClass.getMethod("createBond").invoke(btDevice);
	}

	public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		return (Boolean) btClass.getMethod("removeBond").invoke(btDevice);
	}

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
		// pin.getBytes() turns the PIN into bytes with the platform default charset.
		return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(btDevice, pin.getBytes());
	}

	public static boolean setPasskey(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
		// The pin must be a decimal integer string, e.g. "1234" gives 1234; anything else makes
		// Integer.parseInt throw NumberFormatException.
		return (Boolean) btClass.getMethod("setPasskey", int.class).invoke(btDevice, Integer.parseInt(pin));
	}

	public static boolean setPairingConfirmation(Class<?> btClass, BluetoothDevice btDevice, boolean confirm)
			throws Exception {
		return (Boolean) btClass.getMethod("setPairingConfirmation", boolean.class).invoke(btDevice, confirm);
	}

	/**
	 * The method takes no data; the pin is not used.
	 */
	public static boolean setRemoteOutOfBandData(Class<?> btClass, BluetoothDevice btDevice, String pin)
			throws Exception {
		return (Boolean) btClass.getMethod("setRemoteOutOfBandData").invoke(btDevice);
	}

	public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(Class<?> btClass,
			BluetoothDevice btDevice, UUID uuid)
			throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return invokeSocketMethod(btClass.getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class),
				btDevice, uuid);
	}

	public static BluetoothSocket createInsecureRfcommSocket(Class<?> btClass, BluetoothDevice btDevice,
			int channel) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return invokeSocketMethod(btClass.getMethod("createInsecureRfcommSocket", int.class), btDevice, channel);
	}

	/**
	 * An IOException of the socket method is thrown as it is.
	 */
	private static BluetoothSocket invokeSocketMethod(Method method, BluetoothDevice btDevice, Object arg)
			throws IOException, IllegalAccessException, InvocationTargetException {
		try {
			return (BluetoothSocket) method.invoke(btDevice, arg);
		} catch (InvocationTargetException e) {
			// Method.invoke wraps whatever the target throws, so unwrapping the cause lets callers
			// catch a failed socket creation as a plain IOException; any other cause is rethrown
			// still wrapped.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw e;
		}
	}
}
