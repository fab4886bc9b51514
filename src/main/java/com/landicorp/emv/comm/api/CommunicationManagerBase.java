package com.landicorp.emv.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the link managers (audio jack, Bluetooth, USB): opens a link to a reader, exchanges data
 * with it, and searches for readers on one or more channels.
 */
public abstract class CommunicationManagerBase {
	/**
	 * Reported by getLibVersion.
	 */
	private static final String libVersion = "1.0.0";

	public enum DeviceCommunicationChannel {
		AUDIOJACK, BLUETOOTH, USB_HID, USB_TLV
	}

	/**
	 * MODE_DUPLEX is reported as 1 by getCommunicationMode, MODE_MASTERSLAVE as 0.
	 */
	public enum CommunicationMode {
		MODE_MASTERSLAVE, MODE_DUPLEX
	}

	/**
	 * The channels a search covers.
	 */
	public enum SearchMode {
		/**
		 * Each mode names which of audio jack, Bluetooth and USB searchDevices covers.
		 */
		AUDIOJACK(true, false, false), BLUETOOTH(false, true, false), USB(false, false, true),
		AUDIOJACK_BLUETOOTH(true, true, false), AUDIOJACK_USB(true, false, true),
		BLUETOOTH_USB(false, true, true), AUDIOJACK_BLUETOOTH_USB(true, true, true);

		private final boolean audioJack;
		private final boolean bluetooth;
		private final boolean usb;

		private SearchMode(boolean audioJack, boolean bluetooth, boolean usb) {
			this.audioJack = audioJack;
			this.bluetooth = bluetooth;
			this.usb = usb;
		}
	}

	/**
	 * Results of a search: each reader found, then one discoverComplete when the search ends.
	 */
	public interface DeviceSearchListener {
		public void discoverOneDevice(DeviceInfo info);

		public void discoverComplete();
	}

	/**
	 * The manager of a channel, created on first use.
	 */
	public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
		// A null channel throws NullPointerException at the switch.
		switch (channel) {
		case AUDIOJACK:
			return AudioJackManager.getInstance(context);
		case BLUETOOTH:
			return BluetoothManager.getInstance(context);
		case USB_HID:
			return UsbManager_HID.getInstance(context);
		case USB_TLV:
			return UsbManager_TLV.getTlvInstance(context);
		}
		return null;
	}

	public static String getLibVersion() {
		return libVersion;
	}

	/**
	 * Searches the channels of the mode, with no signal filter for Bluetooth readers.
	 */
	public static int searchDevices(DeviceSearchListener listener, SearchMode mode, Context context, long timeout) {
		// The full short range lets every signal strength through.
		return searchDevices(listener, mode, context, timeout, Short.MIN_VALUE, Short.MAX_VALUE);
	}

	/**
	 * Searches the channels of the mode. Audio jack and USB readers are reported at once; the
	 * Bluetooth discovery runs for up to timeout ms, reports only readers whose signal is between
	 * lowRssi and highRssi, and ends the search. Returns 0, or the Bluetooth manager's error when
	 * its discovery could not start (the search then ends at once).
	 */
	public static int searchDevices(DeviceSearchListener listener, SearchMode mode, Context context, long timeout,
			short lowRssi, short highRssi) {
		Log.d("CommunicationManagerBase", "searchDevices mode=" + mode + ", timeout=" + timeout);
		if (mode.audioJack) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Any wired headset counts as a reader; the device is not probed, and no identifier or
			// name is set.
			if (audioManager != null && audioManager.isWiredHeadsetOn()) {
				DeviceInfo info = new DeviceInfo();
				info.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
				listener.discoverOneDevice(info);
			}
		}
		if (mode.usb) {
			// USB is always searched through the HID manager, and found devices are reported as
			// USB_HID.
			Map<String, String> devices = UsbManager_HID.getInstance(context).startDiscovery(context);
			if (devices != null) {
				for (Map.Entry<String, String> device : devices.entrySet()) {
					DeviceInfo info = new DeviceInfo();
					info.setDevChannel(DeviceCommunicationChannel.USB_HID);
					info.setIdentifier(device.getKey());
					info.setName(device.getValue());
					listener.discoverOneDevice(info);
				}
			}
		}
		if (mode.bluetooth) {
			BluetoothManager bluetoothManager = BluetoothManager.getInstance(context);
			bluetoothManager.SetRSSIParam(lowRssi, highRssi);
			// On success the discovery goes on after the return, and its discoverComplete comes
			// when it ends, so none is sent here.
			int ret = bluetoothManager.startDiscovery(listener, timeout, context);
			if (ret != 0) {
				Log.e("CommunicationManagerBase", "searchDevices: bluetooth discovery failed, ret=" + ret);
				// Sent here so the listener still gets exactly one discoverComplete.
				listener.discoverComplete();
			}
			return ret;
		}
		// Without Bluetooth the search is synchronous and completes before returning.
		listener.discoverComplete();
		return 0;
	}

	/**
	 * Stops a running Bluetooth discovery; the other channels finish at once.
	 */
	public static void stopSearchDevices() {
		// The no-context getInstance returns null when no Bluetooth manager was ever created;
		// there is then nothing to stop.
		BluetoothManager bluetoothManager = BluetoothManager.getInstance();
		if (bluetoothManager != null) {
			bluetoothManager.stopDiscovery();
		}
	}

	public abstract void setCallBack(CommunicationCallBack cb);

	public abstract CommunicationCallBack getCallBack();

	public abstract int openDevice(String identifier);

	public abstract int openDevice(String identifier, CommParameter param);

	public abstract int openDevice(String identifier, CommunicationCallBack cb);

	public abstract int openDevice(String identifier, CommunicationCallBack cb, CommunicationMode mode);

	public abstract int openDevice(String identifier, CommParameter param, CommunicationCallBack cb,
			CommunicationMode mode);

	public abstract int openDeviceWithSetpin(String identifier, String pin, CommunicationCallBack cb);

	public abstract int openDeviceWithSetpin(String identifier, String pin, CommunicationCallBack cb,
			CommunicationMode mode);

	/**
	 * Sends data; the answer goes to the stored callback.
	 */
	public abstract int exchangeData(List<Byte> data, long timeout);

	/**
	 * Sends data and returns 0 when it was accepted; cb becomes the stored callback and gets
	 * onSendOK, then the answer, a timeout or an error.
	 */
	public abstract int exchangeData(List<Byte> data, long timeout, CommunicationCallBack cb);

	public abstract int cancelExchange();

	public abstract void closeDevice();

	public abstract void closeResource();

	public abstract boolean calibrateCommParameter(String identifier, CalibrateParamCallback cb);

	public abstract void stopCalibrate();

	public abstract void breakOpenProcess();

	public abstract boolean isConnected();

	public abstract void downLoad(String path, DownloadCallback cb);

	public abstract void newDownload(String path, DownloadCallback cb);

	public abstract void cancelDownload();

	public abstract ArrayList<DeviceInfo> getBondedDevices();

	/**
	 * 1 for duplex, 0 for master/slave.
	 */
	public abstract int getCommunicationMode();

	public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();
}
