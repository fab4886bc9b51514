package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.liu.comm.api.FrameUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private static String version="1.6.6.1212";
	/**
	 * Static, so each new instance replaces the context seen by all instances.
	 */
	private static Context context = null;
	private Lock lock = null;
	private boolean connected2 = false;
	private boolean ready = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition=null;
	private ConditionVariable sendCondition=null;
	/**
	 * In milliseconds: 5 * 1000 = 5000.
	 */
	private long timeout = 5 * 1000;
	private CommunicationCallBack callback = null;
	private short errorCode = -32768;		//错误代码
	private ConditionVariable scanCondition = null;
	private BluetoothCommParam commParam = null;
	private ConditionVariable ackCondition=null;
	private String pinCode="0000";
	private boolean connected = false;

	private boolean bondRequested=false;
	private BluetoothDevice remoteDevice = null;
	/**
	 * Static and shared by all instances; the pairing receiver compares every broadcast device
	 * against it.
	 */
	private static BluetoothDevice connectedDevice = null;

	private int createBondCount=0;
	private int ackErrorCount=0;
	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private byte lrc = 0; 		//记录接收到的帧校验字节
	private boolean userBreak=false;
	private boolean pairing=false;

	private static int connectTimeoutSec = 60;
	private static boolean connectSucceeded = false;
	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;
	/**
	 * Static, so one callback serves pairing broadcasts for all instances.
	 */
	public static PasskeyCallBack passkeyCb = null;
	public static int mPassKey = 0;
	private BluetoothAdapter defaultAdapter = null;
	private AdapterHandler adapterHandler = new AdapterHandler(
			Looper.getMainLooper());
	private Object adapterLock = new Object();
	// 蓝牙模块连接状态
	private enum StartState {
		NOTSTART,
		START
	}

	private enum DownloadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	// 蓝牙模块数据发送接收时候的帧状态
	private enum FrameState {
		/**
		 * States follow the order of the frame fields. The frame number and length are two bytes
		 * each, with HI handled before LO.
		 */
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX
	}

	/**
	 * connectTimeoutSec is static, so this changes the value for every instance. The value is not
	 * checked.
	 */
	public void setOpeningBreakTimeout(int value) {
		connectTimeoutSec = value;
	}

	@Override
	public void setCallBack(CommunicationCallBack cb) {
		callback = cb;
	}

	@Override
	public CommunicationCallBack getCallBack() {
		return this.callback;
	}




	/**
	 * 构造函数
	 */
	private BluetoothManager( Context ac) {
		Log.w("BluetoothCommManager","BluetoothManager version="+version);
		BluetoothManager.context = ac;
		this.lock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();
		scanCondition = new ConditionVariable();
		sendCondition=new ConditionVariable();
		adapterEnabled = false;
		connected2 = false;
		ready = false;
		frameState = FrameState.STX;
		receiveBuffer.clear();
		sendBuffer.clear();
		lrc = 0;
		// The parameters come from an XML resource on the classpath. The rfComm method, sleep time
		// and needPair flag are logged right after.
		commParam=(BluetoothCommParam) new CommParamLoader<BluetoothCommParam>(
				"bluetooth")
				.LoadFromResource("com/landicorp/liu/comm/api/BluetoothCommParams.xml");
		BluetoothLog.w("BluetoothCommManager",
				"phone model="+Build.MODEL+",rfCommMethod="
						+ commParam.XCP_getRfCommMethod() + ",SleepTime="
						+ commParam.XCP_getSleepTime() + ",needPair="
						+ commParam.XCP_getNeedPair());

		ackCondition=new ConditionVariable();
		// connectSucceeded is static, so creating an instance resets it for all.
		connectSucceeded=false;

		//获取framNum
		try {
			// nextInt() % 256 is negative for negative ints, giving -255..255. The byte cast keeps
			// only the low 8 bits, so tmp is always -128..127.
			byte tmp = (byte)((new Random(256)).nextInt() % 256);
			BluetoothLog.w("BluetoothCommManager","creator fun--framNum = "+ tmp);
			FrameUtil.init(2 * 1024, (short)tmp, (short)0, (byte)0x01);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// BluetoothAdapter is obtained on the main thread
		if(Looper.myLooper() == Looper.getMainLooper()){
			this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		}else{
			// The message is sent while adapterLock is held. The handler's synchronized block
			// cannot enter until wait() releases the lock, so notify() cannot fire before this
			// thread is waiting.
			synchronized(this.adapterLock){
				Message msg = this.adapterHandler.obtainMessage(1);
				msg.sendToTarget();
				try {
					// If interrupted, the wait ends and defaultAdapter may still be null.
					this.adapterLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setContext( Context context){
		BluetoothManager.context = context;
	}


	private Context getContext(){
		return BluetoothManager.context;
	}


	@SuppressWarnings("deprecation")
	public static String getLibVersion(){ return BluetoothManager.version;}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager","ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}

	private class WaitAckTimeoutTask extends TimerTask {
		/** TimerTask的实现方法，超时判断 */
		@Override
		public void run() {
			// Holding lock makes the status check and the error post one step with respect to
			// other holders of lock.
			lock.lock();
			if (getStatus() == 3 && errorHandler!=null){
				BluetoothLog.w("BluetoothCommManager","WaitAckTimeoutTask-send ack timeout error handle event");
				Message msg = errorHandler.obtainMessage();
				msg.arg1 = 5;
				msg.obj = null;
				msg.sendToTarget();
			}
			lock.unlock();
		}
	}

	private  class AdapterHandler extends Handler{
		public AdapterHandler(Looper looper ){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			synchronized(adapterLock){
				if(msg.what == 1){
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}

	private class SearchCompleteHandler extends Handler{

		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper ){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Both stopDiscovery and the scan timeout can post message 1. The searchComplete flag,
			// checked under discoverLock, makes discoverComplete() fire only once per search.
			synchronized(discoverLock){
				if(msg.what == 1 && searchListener != null){
					BluetoothLog.w("BluetoothCommManager","complete search because stopDiscovery or timeout! isSearchComplete:"+searchComplete);
					if(!searchComplete){
						searchComplete = true;
						searchListener.discoverComplete();
					}
				}
			}
		}
	}
	@SuppressLint("DefaultLocale")
	private BroadcastReceiver pairingReceiver =
			new BroadcastReceiver(){
				@SuppressLint("DefaultLocale")
				@Override
				public void onReceive(Context context, Intent intent){

					BluetoothLog.e("BluetoothCommManager","receive PairingRequest Broadcast:"+intent.getAction());
					// Broadcasts without a device are ignored.
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(device == null){
						BluetoothLog.w("BluetoothCommManager","device is null");
						return;
					}
					BluetoothLog.e("BluetoothCommManager","BluetoothDevice="+device);
					BluetoothLog.e("BluetoothCommManager","btDeviceCmp="+BluetoothManager.connectedDevice);
					// A null connectedDevice means the user closed the connection, so pairing
					// broadcasts are dropped. Broadcasts for any other device are dropped as well.
					if(connectedDevice == null){
						BluetoothLog.e("BluetoothCommManager","btDeviceCmp==null,user close, so exit");
						return;
					}else{
						if(!connectedDevice.equals(device)){
							BluetoothLog.e("BluetoothCommManager","BluetoothDevice is not equal last,exit");
							return;
						}
					}
					BluetoothLog.w("BluetoothCommManager","BluetoothDevice equal last,coutinue...");

					if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
						BluetoothLog.w("BluetoothCommManager","PairingRequest");
						pairing=true;

						// Defaults to BluetoothDevice.ERROR when the extra is absent, which falls
						// through to "Incorrect pairing type received" below.
						int needSetpin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

						BluetoothLog.w("BluetoothCommManager","Pair type="+needSetpin);

						if(needSetpin==BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION||needSetpin==4){
							//获取passkey的数字密码code
							int strPasskey = intent.getIntExtra("android.bluetooth.device.extra.PASSKEY", BluetoothDevice.ERROR);

							if(strPasskey==BluetoothDevice.ERROR){
								BluetoothLog.w("BluetoothCommManager","android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");

								int strPairingKey = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", BluetoothDevice.ERROR);
								if(strPairingKey==BluetoothDevice.ERROR){
									BluetoothLog.w("BluetoothCommManager","android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
								}else{
									String tempStrPasskey=String.format("%06d", strPairingKey);

									BluetoothLog.w("BluetoothCommManager","strPasskey="+tempStrPasskey);
									if(passkeyCb != null) {
										mPassKey = strPairingKey;
										// passkeyCb is called on a new thread so the broadcast
										// thread is not blocked. The thread reads the static
										// mPassKey when it runs, not when it is created.
										new Thread() {
											public void run() {
												passkeyCb.onPasskey(mPassKey);
											}
										}.start();
									} else {
										BluetoothLog.w("BluetoothCommManager","passkeyCb=null");
									}
								}
							}else{
								String tempStrPasskey=String.format("%06d", strPasskey);

								BluetoothLog.w("BluetoothCommManager","strPasskey="+tempStrPasskey);
								if(passkeyCb != null){
									mPassKey = strPasskey;
									new Thread(){
										public void run() {
											passkeyCb.onPasskey(mPassKey);
										}
									}.start();
								}else{
									BluetoothLog.w("BluetoothCommManager","passkeyCb=null");
								}
							}
						}
						try {
							// While connected, the fixed pinCode "0000" is used for every variant
							// that takes a pin.
							if (connected) {
								String pin = pinCode;
								BluetoothLog.w("BluetoothCommManager","needSetpin=true--user ready setpin");
								if (needSetpin == BluetoothDevice.PAIRING_VARIANT_PIN) {
									if (!ClsUtils.setPin(device.getClass(), device, pin)) {
										BluetoothLog.e("BluetoothCommManager","setPin fail");
									}
								} else if (needSetpin == 1) {
									if (!ClsUtils.setPasskey(device.getClass(), device, pin)) {
										BluetoothLog.e("BluetoothCommManager","setPasskey fail");
									}
								} else if (needSetpin == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
									if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
										BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
									}
								} else if (needSetpin == 3) {
									if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
										BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
									}
								} else if (needSetpin == 4) {
									//do nothing
								} else if (needSetpin == 5) {
									if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, pin)) {
										BluetoothLog.e("BluetoothCommManager","setRemoteOutOfBandData fail");
									}
								} else {
									BluetoothLog.e("BluetoothCommManager","Incorrect pairing type received");
								}
							} else if (bondRequested) {
								// default pin: last four characters of the device name
								String pin = device.getName().substring(device.getName().length()-4);
								BluetoothLog.w("BluetoothCommManager","defaultNeedSetpin=true--ready setpin");
								if (needSetpin == BluetoothDevice.PAIRING_VARIANT_PIN) {
									if (!ClsUtils.setPin(device.getClass(), device, pin)) {
										BluetoothLog.e("BluetoothCommManager","setPin fail");
									}
								} else if (needSetpin == 1) {
									if (!ClsUtils.setPasskey(device.getClass(), device, pin)) {
										BluetoothLog.e("BluetoothCommManager","setPasskey fail");
									}
								} else if (needSetpin == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
									if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
										BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
									}
								} else if (needSetpin == 3) {
									if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
										BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
									}
								} else if (needSetpin == 4) {
									//do nothing
								} else if (needSetpin == 5) {
									if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, pin)) {
										BluetoothLog.e("BluetoothCommManager","setRemoteOutOfBandData fail");
									}
								} else {
									BluetoothLog.e("BluetoothCommManager","Incorrect pairing type received");
								}
							}else {
								BluetoothLog.w("BluetoothCommManager","defaultNeedSetpin=false--not setpin");
							}
						}catch (Exception e) {
							BluetoothLog.w("BluetoothCommManager","PAIRING failed");
							e.printStackTrace();
						}
					} else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
						BluetoothLog.w("BluetoothCommManager","ACTION_BOND_STATE_CHANGED--device.getBondState()="+device.getBondState());
						// ackErrorCount is set to the bond state in every branch, so after
						// pairCondition opens it tells a waiter whether bonding ended BONDED or
						// NONE.
						switch (device.getBondState()) {
							case BluetoothDevice.BOND_BONDING:
								//正在配对
								BluetoothLog.w("BluetoothCommManager","BOND_BONDING--is bonding......");
								ackErrorCount=BluetoothDevice.BOND_BONDING;
								break;
							case BluetoothDevice.BOND_BONDED:
								//配对结束
								BluetoothLog.w("BluetoothCommManager","BOND_BONDED--finish bonding");
								ackErrorCount=BluetoothDevice.BOND_BONDED;
								// pairCondition is opened on success and on every final failure,
								// so a waiter must check the bond state itself.
								if(pairCondition!=null){
									pairCondition.open();//配对成功
									BluetoothLog.w("BluetoothCommManager","BOND_BONDED--mSetupBondCondition.open");
								}
								break;
							case BluetoothDevice.BOND_NONE:
								//取消配对/未配对
								BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded");
								ackErrorCount=BluetoothDevice.BOND_NONE;
								// After a user break no retry is made; the waiter is released at
								// once.
								if(userBreak){
									BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+userBreak);
									if(pairCondition!=null){
										pairCondition.open();//配对失败
										BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
									}
								}else{
									BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+userBreak);
									try {
										// This blocks the thread delivering the broadcast for one
										// second before deciding whether to retry.
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--pairing="+pairing);
									if(!pairing){
										//不是正在弹出配对界面，就再弹一次
										BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--creatBondCount="+createBondCount);
										// createBondCount 0..5 allows six retries. After that the
										// waiter is released as failed.
										if(createBondCount<6){
											try {
												BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--createBond again...");
												createBondCount++;
												// This retries on remoteDevice, not on the
												// broadcast's device. A null remoteDevice throws and
												// is caught below.
												if (!ClsUtils.createBond(remoteDevice.getClass(),remoteDevice)){
													BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
												}
											} catch (Exception e) {
												e.printStackTrace();
												BluetoothLog.e("BluetoothCommManager","BOND_NONE--no bonded--ClsUtils.createBond Exception e");
											}
										}else{
											if(pairCondition!=null){
												pairCondition.open();//配对失败
												BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
											}
										}
									}else{
										BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--pairing, no createBond again");
										if(pairCondition!=null){
											pairCondition.open();//配对失败
											BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
										}
									}
								}
								break;
							default:
								break;
						}
					}
				}
			};
	public static final int CTRL = 0;
	public static final int USER = 1;
	public static final int PARA = 2;
	public static final int UNS = 3;
	public static final int FONT = 4;
	public static final int USCFG = 5;
	public static final int DBCFG = 6;
	public static final int PROMPT = 7;
	public static final int BTFW = 8;
	public static final int GM = 9;

	public static final int NEWLAND = 50;
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;//非法文件类型
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;//UNS文件不完整，无下载项或不符合规范，或已被破坏
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;//未接收到握手信号
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;//文件路径错误，未找到文件
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;//文件操作错误
	public  static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;//设备未打开
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;//设备在下载过程中断开
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;//未接收到握手信号
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;//下载挂起
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;//下载挂起
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;//未知错误

	private final int maxBufferSize2 = 4096;
	private final int frameSize = 1024;
	private final int stateIdle = 0;
	private final int stateActive = 1;
	private int downloadCount = 0;
	private List<Byte> downloadBuffer=new ArrayList<Byte>();
	private ConditionVariable downloadCondition = null;
	private byte[] receiveBuffer2 = new byte[512];
	private int downloadOffset = 0;
	private boolean downloading = false;
	private boolean downloadAckPending = false;
	private DownloadCallback downloadCallback = null;
	private DownloadCallback pendingCallback = null;
	private int downloadRetry = 0;
	private int downloadCount2 = 0;
	private boolean downloadAck = false;
	private int currentFrameIndex = 0;
	private int downloadFileIndex = 0;
	private boolean downloadRetry2 = false;
	private boolean clearRequested = false;
	private byte[] endFrame = {0x60, 0x55, 0x55, 0x55, 0x55};
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private short downloadCrc = 0;
	private int downloadTotal = 0;

	private CalibrateParamCallback calibrateCallBack = null;
	private String calibrateMessage = null;
	private double calibrateProgress = 0;
	private double calibrateTotal = 0;
	private BluetoothCommParam calibrateParam = null;
	private boolean calibrating = false;
	private boolean calibrateStopped = false;
	private static int[] calibrateTableX;
	private static int[] calibrateTableY;
}
