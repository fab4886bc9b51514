package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singleton adapter that receives UsbCallback events from UsbManagerAPI and forwards them to the
 * caller's CommunicationCallBack. Only duplex mode can be opened; every other mode is refused.
 */
public class UsbManager_HID extends CommunicationManagerBase implements UsbCallback{
	private static String libVersion = "1.1.7.0815";
	private static UsbManager_HID instance = null;

	public static final int MAX_SEND_LENGTH = 2048;
	public static final int TIME_OUT = 3000;

	protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;
	protected CommunicationCallBack mCallBack = null;
	protected UsbManagerAPI mUsbManager = null;
	/**
	 * Static and shared with subclasses. Each constructor overwrites it, so the context of the
	 * most recently created manager (HID or TLV) is the one used for later UsbManagerAPI lookups.
	 */
	protected static Context mContext = null;
	protected boolean mOpenFlag = false;
	protected boolean mbIsconnected = false;

	/**
	 * Receive data success.
	 */
	public static final int FRAME_SUCCESS = 0x00;
	/**
	 * Protocol STX error.
	 */
	public static final int FRAME_STX_ERROR = -1;
	/**
	 * Error for version parameter.
	 */
	public static final int FRAME_VERSION_ERROR = -2;
	/**
	 * Error for message length.
	 */
	public static final int FRAME_LENGTH_ERROR = -3;
	/**
	 * Error for LRC check.
	 */
	public static final int FRAME_LRC_ERROR = -4;
	/**
	 * Protocol ETX error.
	 */
	public static final int FRAME_ETX_ERROR = -5;
	/**
	 * Error for data length.
	 */
	public static final int FRAME_DATA_LENGTH_ERROR = -6;
	/**
	 * Error for usb unpluged.
	 */
	public static final int FRAME_USB_UNPLUG_ERROR = -10;
	/**
	 * Error for package lost.
	 */
	public static final int FRAME_LOST_PACKAGE = -11;
	/**
	 * Positive, unlike the FRAME_ error codes, so a listener can tell a cancel confirmation apart
	 * from a failure even though both arrive through onError.
	 */
	public static final int CANCEL_SUCCESS = 0x0c;

	/**
	 * Set Communication callback.
	 * 
	 * @param cb
	 *            Communication callback.
	 */
	@Override
	public void setCallBack(CommunicationCallBack cb) {
		this.mCallBack = cb;
	}

	/**
	 * Get Communication callback.
	 * 
	 * @return Communication callback.
	 */
	@Override
	public CommunicationCallBack getCallBack() {
		return this.mCallBack;
	}

	/**
	 * Get the lib version.
	 * 
	 * @return Lib version.
	 */
	public static String getLibVersion() {
		return libVersion;
	}

	protected UsbManager_HID(Context context) {
		mContext = context;
	}

	/**
	 * Get a instance of UsbManager
	 *
	 * @param context
	 * @return current instance
	 */
	public static synchronized UsbManager_HID getInstance(Context context) {
		// Once an instance exists, the context argument is ignored. A null context with no
		// instance yet returns null instead of creating one.
		Log.d("UsbManager_HID", "UsbManager_HID version="+libVersion);
		if (instance != null) {
			return instance;
		} else if (context != null) {
			instance = new UsbManager_HID(context);
			return instance;
		}
		return null;
	}

	/**
	 * Get a instance of UsbManager
	 *
	 * @return current instance
	 */
	public static synchronized UsbManager_HID getInstance() {
		// Never creates an instance; returns null until getInstance(Context) has succeeded.
		if (instance != null){
			return instance;
		}
		return null;
	}

	@Override
	public void onError(int value) {
		Log.d("UsbManager_HID", "onError! " + value);
		if(mCallBack == null) {
			Log.e("UsbManager_HID", "onError: fail, CallBack is null");
			return;
		}
		if (value ==  -1) {
			mCallBack.onError(value, "protocol stx error");
			Log.d("UsbManager_HID", "onError: code["+value+"]" + " protocol stx error");
		} else if (value == -2) {
			mCallBack.onError(value, "protocol version error");
			Log.d("UsbManager_HID", "onError: code["+value+"]" + " protocol version error");
		} else if (value == -3) {
			mCallBack.onError(value, "protocol length error");
			Log.d("UsbManager_HID", "onError: code["+value+"]" + " protocol length error");
		} else if (value == -4) {
			mCallBack.onError(value, "protocol lrc error");
			Log.d("UsbManager_HID", "onError: code["+value+"]" + " protocol lrc error");
		} else if (value == -5) {
			mCallBack.onError(value, "protocol etx error");
			Log.d("UsbManager_HID", "onError: code["+value+"]" + " protocol etx error");
		} else if (value == -10) {
			// The device is closed before the listener is told, so isConnected() is already false
			// inside the callback.
			closeDevice();
			mCallBack.onError(value, "usb device unpluged");
			Log.d("UsbManager_HID", "onError: code["+value+"]" + " usb device unpluged");
		} else if (value == -11) {
			mCallBack.onError(value, "package lost");
			Log.d("UsbManager_HID", "onError: code["+value+"]" + " package lost");
		}
	}

	@Override
	public void onReceive(byte type, int len, byte[] recvData) {
		Log.i("UsbManager_HID", "HID onReceive: suceess! "+"type:["+type+"]"+"len:["+len+"]"+"data:["+recvData+"]");

		if(mCallBack == null) {
			Log.e("UsbManager_HID", "HID onReceive: fail, CallBack is null");
			return;
		}
		mCallBack.onReceive(recvData);
		Log.i("UsbManager_HID", "HID onReceive recvData=" + recvData);
	}

	/**
	 * Start discovery of USB devices.
	 *
	 * @param context not used, the context given at creation is used
	 * @return the discovered devices
	 */
	public synchronized Map<String, String> startDiscovery(Context context) {
		Log.d("UsbManager_HID", "USB startDiscovery...");
		// Created lazily. The context argument is not used; the stored static context is.
		if (mUsbManager == null) {
			mUsbManager = UsbManagerAPI.getInstance(mContext);
		}
		return mUsbManager.StartDiscovery();
	}

	/**
	 * Open device.
	 *
	 * @param identifier
	 * @return zero,Success; minus,Failure; other,See error code defined in this class
	 */
	@Override
	public int openDevice(String identifier) {
		// The cast picks this overload, because a bare null would also match openDevice(String,
		// CommunicationCallBack). No callback is stored this way, so exchangeData(data, timeout)
		// returns -2 unless setCallBack was called.
		return openDevice(identifier, (CommParameter) null);
	}

	@Override
	public int openDevice(String identifier, CommParameter parm) {
		return openDevice(identifier, parm, null, CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pin, CommunicationCallBack cb){
		return 0;
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pin, CommunicationCallBack cb, CommunicationMode commMode){
		return 0;
	}

	/**
	 * Overridden by the TLV subclass to change the framing. Relies on mCallBack being non-null,
	 * which exchangeData guarantees. A non-negative driver result is reported as 0.
	 */
	protected int WriteDevice(byte[] dataArray) {
		int ret = mUsbManager.writeDevice_hid(dataArray, TIME_OUT);
		if (ret < 0) {
			Log.e("UsbManager_HID", "HID exchangeData: fail, ret=" + ret);
			return ret;
		}
		Log.d("UsbManager_HID", "HID exchangeData: success");
		mCallBack.onSendOK();
		return 0;
	}

	/**
	 * Asynchronous to send data, the result is notified by callback.
	 * <p>The parameter 'timeout' is not used in USB communication.
	 *
	 * @param data
	 * @param timeout
	 * @param cb
	 * @return zero,Success; minus,Failure
	 */
	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout, CommunicationCallBack cb) {
		Log.d("UsbManager_HID", "exchangeData data:"+data+", timeout:"+timeout);
		// Checks run in a fixed order: not connected and not open both give -1, and a wrong mode
		// or null callback gives -2.
		if (!mbIsconnected) {
			Log.e("UsbManager_HID", "usb device is not connected!");
			return -1;
		}
		if (!mOpenFlag) {
			Log.e("UsbManager_HID", "exchangeData: fail, is not open");
			return -1;
		}
		if(CommunicationMode.MODE_DUPLEX != mCommMode || cb == null) {
			Log.e("UsbManager_HID", "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
			return -2;
		}
		// The callback given here replaces the stored one, so later onReceive and onError events
		// go to it as well.
		mCallBack = cb;

		byte[] dataArray = null;
		// A null list throws, and a null element throws on unboxing. An empty list sends a
		// zero-length array.
		int dataLen = data.size();
		dataArray = new byte[dataLen];
		for(int i=0; i<dataLen; i++)
			dataArray[i] = data.get(i);

		return WriteDevice(dataArray);
	}

	/**
	 * Open device. This way only support Duplex mode.
	 *
	 * @param identifier the name of device, it can be null.
	 * @param cb
	 * @return zero,Success; minus,Failure
	 */
	@Override
	public synchronized int openDevice(String identifier, CommunicationCallBack cb) {
		return openDevice(identifier, null, cb, CommunicationMode.MODE_DUPLEX);
	}

	/**
	 * Open device. This way only support Duplex mode.
	 *
	 * @param identifier the name of device, it can be null.
	 * @param cb
	 * @param commMode only support Duplex mode
	 * @return zero,Success; minus,Failure
	 */
	@Override
	public int openDevice(String identifier, CommunicationCallBack cb, CommunicationMode commMode) {
		return openDevice(identifier, null, cb, commMode);
	}

	/**
	 * Send data by synchronizing with other methods, it can be called after 'openDevice' or 'openDeviceWithSetpin'.
	 *
	 * @param data
	 * @param timeout
	 * @return zero,Success; minus,Failure
	 */
	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout) {
		// Falls back to the stored callback; if none was set, this returns -2.
		return exchangeData(data, timeout, mCallBack);
	}

	/**
	 * Cancel exchange synchronously.
	 *
	 * @return zero,Success; minus,Failure
	 */
	@Override
	public synchronized int cancelExchange() {
		Log.d("UsbManager_HID", "cancelExchange()");
		if (!mbIsconnected) {
			Log.e("UsbManager_HID", "cancelExchange: usb device is not connected!");
			return -1;
		}
		if (!mOpenFlag) {
			Log.e("UsbManager_HID", "cancelExchange: fail, is not open");
			return -1;
		}
		if(CommunicationMode.MODE_DUPLEX != mCommMode){
			Log.e("UsbManager_HID", "cancelExchange: fail, the communication mode is not duplex");
			return -2;
		}

		// Sends a frame of type 0x16 with length 0 and no payload. On success the non-negative
		// driver result is returned as is, not forced to 0.
		int ret = mUsbManager.writeDevice((byte)0x16, 0, null, TIME_OUT);
		if (ret < 0) {
			Log.e("UsbManager_HID", "cancelExchange: send fail, ret=" + ret);
			return ret;
		}
		Log.d("UsbManager_HID", "cancelExchange: success");
		if (mCallBack != null) {
			mCallBack.onError(CANCEL_SUCCESS, "Cancel success.");
		}
		return ret;
	}

	/**
	 * Close device.
	 */
	@Override
	public synchronized void closeDevice() {
		// Only acts when open, so repeated calls are harmless. This is the only place the
		// connected flag is cleared.
		if (mOpenFlag) {
			mUsbManager.closeDevice();
			mOpenFlag = false;
			Log.d("UsbManager_HID", "closeDevice: success");
			mbIsconnected = false;
		}
	}

	/**
	 * Release resources; does nothing for USB.
	 */
	@Override
	public synchronized void closeResource(){

	}

	/**
	 * Not implemented, always returns true.
	 * 
	 * @param identifier
	 * @param listener
	 * @return true
	 */
	@Override
	public synchronized boolean calibrateCommParameter(String identifier, CalibrateParamCallback listener){
		return true;
	}
	
	/**
	 * Stop calibrate; not implemented.
	 */
	@Override
	public synchronized void stopCalibrate(){
		
	}

	/**
	 * Stop a process for opening device; not implemented.
	 */
	@Override
	public void breakOpenProcess() {
	}

	/**
	 * Judge the device is connected or not.
	 *
	 * @return true/false
	 */
	@Override
	public synchronized boolean isConnected() {
		return mbIsconnected;
	}

	/**
	 * Download; not implemented for USB.
	 * @param dlCB
	 *            : Download callback.
	 */
	@Override
	public void downLoad(String version, DownloadCallback dlCB) {
	}

	/**
	 * New download; not implemented for USB.
	 * @param path
	 *            : File path.
	 * @param dlCB
	 *            : Download callback.
	 */
	@Override
	public void newDownload(String path, DownloadCallback dlCB) {

	}

	/**
	 * Cancel download; not implemented for USB.
	 */
	@Override
	public void cancelDownload() {

	}

	/**
	 * Hook that subclasses override to choose the parser mode. State is updated only when the
	 * driver returns 0; on failure the flags stay unchanged.
	 */
	protected int openDevice(CommunicationCallBack cb, CommunicationMode commMode)
	{
		int ret = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_HID);
		if(ret == 0) {
			mOpenFlag = true;
			mCallBack = cb;
			mCommMode = commMode;
			Log.d("UsbManager_HID", "HID OpenDevice: success");
			mbIsconnected = true;
			return 0;
		}

		Log.e("UsbManager_HID", "HID OpenDevice: fail, ret=" + ret);
		return ret;
	}

	/**
	 * Open device.
	 *
	 * @param identifier the name of device, it can be null.
	 * @param parm the parameter for opening device, not used here.
	 * @param cb
	 * @param commMode only support Duplex mode
	 * @return zero,Success; minus,Failure
	 */
	@Override
	public int openDevice(String identifier, CommParameter parm, CommunicationCallBack cb, CommunicationMode commMode) {
		Log.d("UsbManager_HID", "OpenDevice");
		// Returns 0 when already open, without replacing the callback or mode passed in this call.
		if(mOpenFlag) {
			Log.e("UsbManager_HID", "OpenDevice: already open");
			return 0;
		}
		if(commMode != CommunicationMode.MODE_DUPLEX){
			Log.e("UsbManager_HID", "OpenDevice: fail, the communication mode is not duplex");
			return -5;
		}

		// Replaces any manager created earlier by startDiscovery.
		mUsbManager = UsbManagerAPI.getInstance(mContext);

		return openDevice(cb, commMode);
	}

	/**
	 * Get bound device infomation.
	 *
	 * @return always null for USB
	 */
	@Override
	public ArrayList<DeviceInfo> getBondedDevices() {
		return null;
	}

	/**
	 * Get the currently used communication mode.
	 *
	 * @return Communication mode:
	 * 			1, Duplex;
	 * 			0, otherwise.
	 */
	@Override
	public int getCommunicationMode() {
		if (mCommMode == CommunicationMode.MODE_DUPLEX) {
			return 1;
		}

		Log.e("UsbManager_HID", "getCommunicationMode: the communication mode is not duplex");
		return 0;
	}

	/**
	 * Get the currently used communication channel
	 *
	 * @return Communication channel USB_HID.
	 */
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.USB_HID;
	}
}
