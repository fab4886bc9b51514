package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

/**
 * TLV variant: frames carry a type byte. It keeps its own singleton, so a HID and a TLV manager
 * can exist side by side, but both share the base class's static context.
 */
public class UsbManager_TLV extends UsbManager_HID implements UsbCallback{
	private static String libVersion = "1.1.6.1008";
	/**
	 * Separate from the base class's instance field; getTlvInstance never returns the HID
	 * singleton.
	 */
	private static UsbManager_TLV instance = null;

	/**
	 * Get the lib version.
	 *
	 * @return Lib version.
	 */
	public static String getLibVersion() {
		return libVersion;
	}

	protected UsbManager_TLV(Context context) {
		super(context);
	}

	/**
	 * Get a instance of UsbManager
	 *
	 * @param context
	 * @return current UsbManager instance
	 */
	public static synchronized UsbManager_TLV getTlvInstance(Context context) {
		Log.d("UsbManager_TLV", "UsbManager_TLV version="+libVersion);
		if (instance != null) {
			return instance;
		} else if (context != null) {
			instance = new UsbManager_TLV(context);
			return instance;
		}
		return null;
	}

	/**
	 * Get a instance of UsbManager
	 *
	 * @return current UsbManager instance
	 */
	public static synchronized UsbManager_TLV getTlvInstance() {
		if (instance != null){
			return instance;
		}
		return null;
	}

	@Override
	public void onReceive(byte type, int len, byte[] recvData) {
		Log.d("UsbManager_TLV", "TLV onReceive: suceess! "+"type:["+type+"]"+"len:["+len+"]"+"data:["+recvData+"]");

		if(mCallBack == null) {
			Log.e("UsbManager_TLV", "TLV onReceive: fail, CallBack is null");
			return;
		}
		// Type 0x11 goes to onReceive and 0x12 goes to onProgress; any other type is dropped. Only
		// the first len bytes are copied, for example len 3 gives a 3-byte array. A len larger
		// than recvData throws.
		if(type == 0x11) {
			byte[] data = new byte[len];
			for(int i=0; i<len; i++)
				data[i] = recvData[i];
			mCallBack.onReceive(data);
			Log.d("UsbManager_TLV", "TLV onReceive recvData=" + data);
		}
		else if(type == 0x12) {
			byte[] data = new byte[len];
			for(int i=0; i<len; i++)
				data[i] = recvData[i];
			mCallBack.onProgress(data);
			Log.d("UsbManager_TLV", "TLV onProgress recvData=" + data);
		}
	}

	@Override
	protected int openDevice(CommunicationCallBack cb, CommunicationMode commMode)
	{
		int ret = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_TLV);
		if(ret == 0) {
			mOpenFlag = true;
			mCallBack = cb;
			mCommMode = commMode;
			Log.d("UsbManager_TLV", "TLV OpenDevice: success");
			mbIsconnected = true;
			return 0;
		}

		Log.e("UsbManager_TLV", "TLV OpenDevice: fail, ret=" + ret);
		return ret;
	}

	@Override
	protected int WriteDevice(byte[] dataArray) {
		// Outgoing data uses type 0x11 with an explicit length, the same type that onReceive
		// delivers as data.
		int ret = mUsbManager.writeDevice((byte)0x11, dataArray.length, dataArray, TIME_OUT);
		if (ret < 0) {
			Log.e("UsbManager_TLV", "TLV exchangeData: fail, ret=" + ret);
			return ret;
		}
		Log.d("UsbManager_TLV", "TLV exchangeData: success");
		mCallBack.onSendOK();
		return 0;
	}

	/**
	 * Get the currently used communication channel
	 *
	 * @return Communication channel USB_TLV.
	 */
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.USB_TLV;
	}

	/**
	 * Get the current TLV instance.
	 *
	 * @return current UsbManager instance
	 */
	public static UsbManager_HID getInstance() {
		return getTlvInstance();
	}

	/**
	 * Get a TLV instance, creating it with the context if needed.
	 *
	 * @param context
	 * @return current UsbManager instance
	 */
	public static UsbManager_HID getInstance(Context context) {
		return getTlvInstance(context);
	}
}
