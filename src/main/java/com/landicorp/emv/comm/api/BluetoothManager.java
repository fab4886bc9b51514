package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameParseException;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;
import com.landicorp.robert.comm.setting.CommParamLoader;
import com.landicorp.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
/**这是一个蓝牙管理类。 <br>
 * <p>实现了和蓝牙设备通讯相关的建立连接,使用和断开等功能。<br>
 */
public class BluetoothManager extends CommunicationManagerBase {
	// 接口版本号
	private static String version="1.6.6.1212";

	private boolean abroadVersion = true;

	// ---------------私有属性---------------------------------------
	private static BluetoothManager instance;// 本类的实例
	private BluetoothAdapter adapter;// 手机蓝牙适配器的实例
	private static Context context;// context实例

	private Lock lock = null;// 系统锁
	private Lock stateLock = null;// 系统锁
	private boolean linkEstablished = false;// 已经建立连接标记
	private boolean ready = false;// 可以发送
	private boolean setupSuccess = false;// 连接已建立

	private ConditionVariable connectCondition = null;// 连接锁
	private ConditionVariable pairCondition = null;// 配对锁
	/**
	 * Static and shared by all instances, because the static disconnect receiver opens it.
	 */
	private static ConditionVariable closeDeviceCondition = new ConditionVariable();// 中断CLOSE通道锁。
	private ConditionVariable sendCondition = null;// 发送锁

	private int cancelRetryCount = 0;// 连接重发次数
	private int sendRetryCount = 0;// 发送重发次数
	private long ackTimeoutMillis = 1000;
	private long timeout = 5000;// 超时设置

	private CommunicationCallBack callback = null;// 回调实例

	/*** 连接UUID */
	private static final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Same key string as the platform pairing-variant extra, so it can be read from pairing
	 * intents.
	 */
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	/**
	 * 广播处理线程
	 */
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	// 搜索时接受的RSSI下限
	private short errorCode = Short.MIN_VALUE;
	// 搜索时接受的RSSI上限
	private short highRssi = Short.MAX_VALUE;

	private HandlerThread connectThread = null;
	private Handler connectHandler = null;

	private static boolean connectReceiverRegistered = false;
	private static boolean aborted = false;
	private boolean connectAborted = false;

	private boolean bondedLastTime = false;
	private boolean lrcError = false;

	private boolean searchComplete = false;
	private boolean closing = false;

	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair =-1;

	private short lastCommand = -1;

	/***
	 * PAD连接蓝牙时的工作线程
	 */
	private SetupConnectionThread setupThread = null;

	/*** 发送数据专用线程 */
	private ConnectedThread sendThread = null;

	/*** 接收控制信息用线程 */
	private CtrlThread ctrlThread = null;

	/**
	 * Static so that the static receiver can post to it. While it is null, disconnect events are
	 * only logged.
	 */
	private static Handler errorHandler = null;

	/*** 拆分从蓝牙接收数据的线程 */
	private UnpackDataThread unpackThread = null;

	/*** 发送/接收线程的Handler */
	private Handler dataHandler = null;

	/*** 接收条件 */
	private ConditionVariable receiveCondition = null;

	/*** 配置属性 */
	private BluetoothCommParam commParam = null;

	/**
	 * 当前重试次数
	 */
	private int retryCount = 0;
	private int ackRetryCount = 0;
	private ConditionVariable ackCondition = null;
	private CommData lastCommData = null;

	/*** 最大缓存区 */
	private int maxBufferSize = 75536;

	/*** 当前缓冲区大小 */
	private int bufferSize = 75536;

	/*** pad密码 */
	private String pinCode = "0000";

	/*** 连接标记 */
	private boolean pinSupplied = false;

	/*** 是否需要重新配对 */
	private boolean bondRequested = false;
	/*** PAD或手机MAC地址 */
	private String macAddress = null;
	/*** 是否收到ACK确认标记 */
	private boolean ackReceived = false;

	private int resendAfterReconnectCount = 0;

	private boolean closeRequested = false;

	private static boolean awaitingAclDisconnect = false;

	private Timer ackTimer = null;
	private Timer dataTimer = null;

	private long exchangeStartTime = 0;

	private int commMode = -1;

	static final public int MODE_MASTERSLAVE = 0;
	static final public int MODE_DUPLEX = 1;

	/**
	 * 设备已变更
	 */
	private boolean deviceChanged = false;
	private boolean bondFailed = false;

	/*** 远程蓝牙设备对象 */
	private BluetoothDevice remoteDevice = null;
	/**
	 * Static for the same receiver. Setting it to null before closing makes later disconnect
	 * broadcasts be ignored.
	 */
	private static BluetoothDevice connectedDevice = null;

	/**
	 * 配对请求计数器
	 */
	private int createBondCount = 0;
	/**
	 * ACK错误计数器
	 */
	private int ackErrorCount = 0;

	/**
	 * 数据接收准备完成标记
	 */
	private boolean dataReady = false;

	// ---------------接收数据有关定义-----------------------------------------
	/** 关键：扫描超时定时器 */
	private Timer scanTimeoutTimer = null;

	/*** 已配对设备列表 */
	private Set<BluetoothDevice> bondedDevices = null;

	/**
	 * The order matches the byte order in a frame. The two length bytes give hi * 256 + lo, so
	 * 0x01 0x2C means 300 data bytes.
	 */
	private enum FrameState {
		// 帧起始字符
		STX, 
		// 帧类型
		FRAMETYPE, 
		// 帧序号高字节
		FRAMENUMBER_HI, 
		// 帧序号低字节
		FRAMENUMBER_LO, 
		// 帧数据区长度高字节
		FRAMELENGTH_HI, 
		// 帧数据区长度低字节
		FRAMELENGTH_LO, 
		// 帧数据
		FRAMEDATA, 
		// 帧校验位
		FRAMELRC, 
		// 帧结束符
		FRAMEETX
	}

	//启动或不启动
	private enum StartState {
		NOTSTART,START
	}


	/**
	 * Parsing always starts by looking for STX.
	 */
	private FrameState frameState = FrameState.STX;

	/** 接收缓冲区 */
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	/** 发送缓冲区 */
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	/**
	 * 当前处理的通讯帧
	 */
	private CommFrame frame = null;
	/** LRC校验值 */
	private byte lrc = 0;
	/**
	 * 同步锁
	 */
	private Object frameLock = new Object();
	private Object dataLock = new Object();

	private boolean downloadIdle = true;
	private boolean userBreak = false;
	private boolean pairing = false;

	private static boolean testMode = false;

	/**
	 * 接收数据
	 */
	static public final int MESSAGE_READ = 2;
	/*** STX错误 */
	static public final int FRAME_STX_ERROR = -1;
	/*** 接收长度错误 */
	static public final int FRAME_LENGTH_ERROR = -2;
	/*** 帧类型错误 */
	static public final int FRAME_TYPE_ERROR = -3;
	/*** LRC校验错误 */
	static public final int FRAME_LRC_ERROR = -4;
	/*** ETX错误 */
	static public final int FRAME_ETX_ERROR = -5;
	/*** 不能识别的帧 */
	static public final int FRAME_IGNORE_ERROR = -11;
	/*** 帧序号错误 */
	static public final int FRAME_NUMBER_ERROR = -12;
	/*** 协议错误 */
	static public final int FRAME_PROTOCOL_ERROR = -13;

	// 主控为处理方分包接收数据错误
	static public final int FRAME_DATA_ERROR = -14;

	/*** 帧未结束 */
	static public final int FRAME_NOT_OVER = 1;
	/*** 重发 */
	static public final int FRAME_REPEAT = 11;
	/*** SUB */
	static public final int FRAME_SUB = 12;

	private int lastError;

	static private short defaultParamFirst = -1;
	static private short defaultParamSecond = -1;
	static private short defaultParamThird = -1;

	private static boolean noDelay = false;

	/*** 开启失败块数 */
	private static int openFailedBlockCounts = 0;

	/* 连接活动最大时长 */
	private static int connectTimeoutSec = 60;

	private static boolean connectSucceeded = false;
	/*** bluetooth开机默认状态 */
	private int lastBondState = -1;

	/*** 搜索设备事件 */
	private DeviceSearchListener searchListener = null;
	/*** 寻找到的设备 */
	private Map<String, String> foundDevices = null;

	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;
	private Context searchContext = null;

	/**
	 * Stays NOTSTART until the discovery-started broadcast arrives.
	 */
	private StartState searchState = StartState.NOTSTART;

	public static interface PasskeyCallBack {
		public void onPasskey(int passkey);
	}

	/**
	 * Static, so one callback serves every instance. It stays null until a caller sets it.
	 */
	public static PasskeyCallBack passkeyCb = null;
	public static int mPassKey = 0;

	/**
	 * Runs on the main looper, so completion is reported on the UI thread.
	 */
	private class SearchCompleteHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Takes discoverLock before it tests and sets searchComplete.
			synchronized (discoverLock) {
				// what == 1 means completion was forced by stopDiscovery or the timeout, not by
				// the finish broadcast.
				if (msg.what == 1) {
					if (searchListener != null) {
						BluetoothLog.w("BluetoothCommManager",
								"complete search because stopDiscovery or timeout! isSearchComplete:"
										+ searchComplete);
						if (!searchComplete) {
							searchComplete = true;
							searchListener.discoverComplete();
						}
					}
				}
			}
		}
	}

	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (adapterLock) {
				if (msg.what == 1) {
					// The adapter is read on the main looper. The waiting thread must be blocked
					// in adapterLock.wait(), or this notify wakes nobody.
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}

	private BluetoothAdapter defaultAdapter = null;

	private AdapterHandler adapterHandler = new AdapterHandler(Looper
			.getMainLooper());

	private Object adapterLock = new Object();
	/**
	 * Static, so the registered state is shared by all instances, like the receivers it tracks.
	 */
	private static boolean bondReceiverRegistered = false;
	private SearchCompleteHandler discoverHandler = new SearchCompleteHandler(
			Looper.getMainLooper());

	private Object discoverLock = new Object();

	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Found events count only after ACTION_DISCOVERY_STARTED has set START. Results that
			// arrive before that, or after a finish resets the state, are ignored.
			if ((searchState == StartState.START)
					&& BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Bundle.getShort returns 0 when the extra is missing, so a device without an RSSI
				// is checked as 0.
				short rssi = intent.getExtras().getShort(
						BluetoothDevice.EXTRA_RSSI);
				BluetoothDevice tempBluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothLog.w("BluetoothCommManager", "find Device:"
						+ tempBluetoothDevice.getName() + ",address:"
						+ tempBluetoothDevice.getAddress() + ",rssi:" + rssi);
				// Devices whose RSSI falls outside errorCode..highRssi are dropped before the
				// duplicate check, so they are never recorded. The defaults Short.MIN_VALUE and
				// Short.MAX_VALUE accept every value. With -80 and -30, a reading of -85 is
				// skipped.
				if (rssi < errorCode || rssi > highRssi) {
					BluetoothLog.e("BluetoothCommManager",
							"rssi not between:" + errorCode + " and "
									+ highRssi);
					return;
				}

				String name = "";
				// getType exists only from API 18. Below that, every device takes the classic path
				// without a type check.
				if (Build.VERSION.SDK_INT >= 18) {
					BluetoothLog.w("BluetoothCommManager",
							" api level>=18,level=:" + Build.VERSION.SDK_INT);

					int deviceType = 0;
					deviceType = tempBluetoothDevice.getType();
					BluetoothLog.w("BluetoothCommManager", " device type:"
							+ deviceType);
					// 低功耗(LE)设备只在测试模式下上报
					if (deviceType != BluetoothDevice.DEVICE_TYPE_UNKNOWN
							&& deviceType != BluetoothDevice.DEVICE_TYPE_CLASSIC
							&& deviceType != BluetoothDevice.DEVICE_TYPE_DUAL
					) {
						BluetoothLog
								.w("BluetoothCommManager", "isTestMode="
										+ testMode);
						// Outside test mode an LE-only device is skipped completely. In test mode
						// its name gets "-LE-4.0", and that suffixed name is also the key stored
						// in foundDevices.
						if (testMode == true) {
							name = name + tempBluetoothDevice.getName()
									+ "-LE-4.0";
							BluetoothLog.w("BluetoothCommManager",
									"find Device:" + name + ",address:"
											+ tempBluetoothDevice.getAddress());
							// Duplicates are detected by address. The map is keyed by name, so
							// containsValue scans every entry.
							if (!foundDevices.containsValue(tempBluetoothDevice
									.getAddress())) {
								if (searchListener != null) {
									DeviceInfo info = new DeviceInfo();
									info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
									info.setName(name);
									info.setIdentifier(tempBluetoothDevice
											.getAddress());
									info.setRSSI(rssi);
									// With no bonded set, the paired status is left at whatever
									// DeviceInfo defaults to.
									if (bondedDevices != null) {
										if (bondedDevices
												.contains(tempBluetoothDevice)) {
											info.setBtPairedStatus(true);
											BluetoothLog.d(
													"BluetoothCommManager",
													"this device paired");
										} else {
											info.setBtPairedStatus(false);
											BluetoothLog
													.d("BluetoothCommManager",
															"this device not paired");
										}
									} else {
										BluetoothLog
												.d("BluetoothCommManager",
														"bondedDevices=null");
									}
									searchListener.discoverOneDevice(info);
									// The entry is stored only after the listener has been told.
									// With no listener nothing is stored, so a listener set later
									// still gets the device.
									foundDevices.put(name,
											tempBluetoothDevice.getAddress());
								}
							} else {
								BluetoothLog.e("BluetoothCommManager",
										"Repeat find Device:" + name);
							}
						}
					} else {
						if (!foundDevices.containsValue(tempBluetoothDevice
								.getAddress())) {
							if (searchListener != null) {
								DeviceInfo info = new DeviceInfo();
								info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
								info.setName(tempBluetoothDevice.getName());
								info.setIdentifier(tempBluetoothDevice
										.getAddress());
								info.setRSSI(rssi);
								if (bondedDevices != null) {
									if (bondedDevices
											.contains(tempBluetoothDevice)) {
										info.setBtPairedStatus(true);
										BluetoothLog.d("BluetoothCommManager",
												"this device paired");
									} else {
										info.setBtPairedStatus(false);
										BluetoothLog
												.d("BluetoothCommManager",
														"this device not paired");
									}
								} else {
									BluetoothLog.d("BluetoothCommManager",
											"bondedDevices=null");
								}
								searchListener.discoverOneDevice(info);
								foundDevices.put(tempBluetoothDevice.getName(),
										tempBluetoothDevice.getAddress());
							}
						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Repeat find Device:"
											+ tempBluetoothDevice.getName());
						}
					}
				} else {
					BluetoothLog.w("BluetoothCommManager",
							" api level<18,level=:" + Build.VERSION.SDK_INT);
					if (!foundDevices.containsValue(tempBluetoothDevice
							.getAddress())) {
						if (searchListener != null) {
							DeviceInfo info = new DeviceInfo();
							info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
							info.setName(tempBluetoothDevice.getName());
							info.setIdentifier(tempBluetoothDevice.getAddress());
							info.setRSSI(rssi);
							if (bondedDevices != null) {
								if (bondedDevices
										.contains(tempBluetoothDevice)) {
									info.setBtPairedStatus(true);
									BluetoothLog.d("BluetoothCommManager",
											"this device paired");
								} else {
									info.setBtPairedStatus(false);
									BluetoothLog.d("BluetoothCommManager",
											"this device not paired");
								}
							} else {
								BluetoothLog.d("BluetoothCommManager",
										"bondedDevices=null");
							}
							searchListener.discoverOneDevice(info);
							foundDevices.put(tempBluetoothDevice.getName(),
									tempBluetoothDevice.getAddress());
						}
					} else {
						BluetoothLog.e("BluetoothCommManager",
								"Repeat find Device:"
										+ tempBluetoothDevice.getName());
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				BluetoothLog.e("BluetoothCommManager", "start search!");
				searchState = StartState.START;
			} else if ((searchState == StartState.START)
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Cancel the scan timer first so the timeout path does not try to complete the
				// same search again.
				if (scanTimeoutTimer != null) {
					BluetoothLog.w("BluetoothCommManager",
							"cancel mScanTimeoutTimer--11");
					scanTimeoutTimer.cancel();
					scanTimeoutTimer = null;
				}
				if (searchContext != null) {
					try {
						// Unregistering a receiver that is not registered throws
						// IllegalArgumentException. That case is logged and ignored.
						searchContext.unregisterReceiver(this);
					} catch (IllegalArgumentException e) {
						BluetoothLog.w("BluetoothCommManager",
								"Receiver not registered--6--");
					} catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--8--");
					}

				} else {
					BluetoothLog
							.e("BluetoothCommManager",
									"BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				}
				searchState = StartState.NOTSTART;
				BluetoothLog
						.w("BluetoothCommManager",
								"BluetoothAdapter.ACTION_DISCOVERY_FINISHED! isSearchComplete:"
										+ searchComplete);
				// searchComplete keeps discoverComplete to one call per search, whether the finish
				// broadcast or SearchCompleteHandler arrives first.
				if ((searchListener != null) && !searchComplete) {
					BluetoothLog.w("BluetoothCommManager", "complete search!");
					searchComplete = true;
					searchListener.discoverComplete();
				}
			}
		}

	};

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						Integer.MIN_VALUE);
				switch (state) {
				case BluetoothAdapter.STATE_TURNING_ON: {
					BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_ON");
					break;
				}
				case BluetoothAdapter.STATE_ON: {
					BluetoothLog.e("BluetoothCommManager", "STATE_ON");
					adapterEnabled = true;
					// Only STATE_ON releases the thread waiting on enableCondition; the turning
					// and off states are only logged. enableCondition must be created before this
					// receiver is registered.
					enableCondition.open();
					break;
				}
				case BluetoothAdapter.STATE_OFF: {
					BluetoothLog.e("BluetoothCommManager", "STATE_OFF");
					break;
				}
				case BluetoothAdapter.STATE_TURNING_OFF: {
					BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_OFF");
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	};

	/**
	 * Static so that it outlives one instance. It depends only on the static connectedDevice,
	 * errorHandler, awaitingAclDisconnect and closeDeviceCondition.
	 */
	private static  BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent myIntent) {
			BluetoothLog
					.e("BluetoothCommManager",
							"receive disconnect state change broadcast:"
									+ myIntent.getAction());
			BluetoothDevice btDevice = myIntent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (btDevice == null) {
				BluetoothLog.w("BluetoothCommManager", "device is null");
				return;
			}
			BluetoothLog.e("BluetoothCommManager", "BluetoothDevice="
					+ btDevice);
			BluetoothLog.e("BluetoothCommManager", "btDeviceCmp="
					+ connectedDevice);
			// A null connectedDevice means the user closed the link, so the broadcast is not
			// treated as a loss.
			if (connectedDevice == null) {
				BluetoothLog
						.e("BluetoothCommManager",
								"btDeviceCmp==null,user close, so exit");
				return;
			}
			// Events for any other device are ignored, which keeps one link's drop from ending
			// another.
			boolean same = connectedDevice
					.equals(btDevice);
			if (!same) {
				BluetoothLog
						.e("BluetoothCommManager",
								"BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLog
					.w("BluetoothCommManager",
							"BluetoothDevice equal last,coutinue...");
			String action = myIntent.getAction();
			if (action
					.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = myIntent
						.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
								Integer.MIN_VALUE);
				BluetoothLog.w("BluetoothCommManager",
						"ACTION_CONNECTION_STATE_CHANGED state =" + state);
				switch (state) {
				case BluetoothAdapter.STATE_CONNECTED: {
					BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTED");
					break;
				}
				case BluetoothAdapter.STATE_DISCONNECTED: {
					BluetoothLog.e("BluetoothCommManager",
							"disconnect state change--STATE_DISCONNECTED");
					if (errorHandler != null) {
						Message message = errorHandler.obtainMessage();
						// Both disconnect paths post the same message, arg1 20 with a null obj.
						// One drop can raise both broadcasts, so the handler may get it twice.
						message.arg1 = ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED;
						message.obj = null;
						message.sendToTarget();
					}
					break;
				}
				case BluetoothAdapter.STATE_DISCONNECTING: {
					BluetoothLog.e("BluetoothCommManager", "STATE_DISCONNECTING");
					break;
				}
				case BluetoothAdapter.STATE_CONNECTING: {
					BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTING");
					break;
				}
				default:
					break;
				}
			}
			// This is a separate check, not else-if, because the action is compared again on its
			// own.
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothLog.w(
										"BluetoothCommManager",
										"receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
				if (errorHandler != null) {
					Message message = errorHandler.obtainMessage();
					message.arg1 = ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED;
					message.obj = null;
					message.sendToTarget();
				}
				// A close that waits on closeDeviceCondition is released here only when
				// awaitingAclDisconnect is set. Otherwise it relies on its own timeout.
				if (awaitingAclDisconnect && closeDeviceCondition != null) {
					BluetoothLog
							.w("BluetoothCommManager",
									"ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
					closeDeviceCondition.open();
				}

			}
		}

	};
	private ConditionVariable scanCondition = null;

	private enum DownloadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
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
		linkEstablished = false;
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
				msg.arg1 = ResultCode.TRANS_ERROR_TIMEOUT;
				msg.obj = null;
				msg.sendToTarget();
			}
			lock.unlock();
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
							// Once openDeviceWithSetpin has supplied a pin, pinCode is used for every variant
							// that takes a pin.
							if (pinSupplied) {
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
	private byte[] downloadReplyBuffer = new byte[512];
	private int downloadOffset = 0;
	private boolean downloading = false;
	private boolean downloadAckPending = false;
	private DownloadCallback downloadCallback = null;
	private DownloadCallback pendingCallback = null;
	private int downloadRetry = 0;
	private int sentFrameCount = 0;
	private boolean downloadAck = false;
	private int currentFrameIndex = 0;
	private int downloadFileIndex = 0;
	private boolean downloadSuspendRequested = false;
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
	
	
	/**
	 * Creates the singleton on the first call. A later call with a different Context unregisters
	 * disconnectReceiver through the static context it was registered with, then swaps in the new
	 * one. The order matters, because after setContext the old context may no longer be reachable.
	 */
	public synchronized static BluetoothManager getInstance(Context ctx)
	{
		BluetoothLog.w("BluetoothCommManager", "getInstance(Context ctx) begin!Context="+ctx);
		Log.w("BluetoothCommManager", "BluetoothManager version="+version);
		if(instance == null)
		{
			BluetoothLog.w("BluetoothCommManager", "mBtCommManager == null, creat a new mBtCommManager!");
			instance = new BluetoothManager(ctx);
		}
		else if(ctx!=instance.getContext())
		{
			BluetoothLog.w("BluetoothCommManager", "context is not equal last, refresh it!");
			BluetoothLog.w("BluetoothCommManager", "getInstance()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
			if(connectReceiverRegistered && disconnectReceiver!=null)
			{
				BluetoothLog.w("BluetoothCommManager","unregister bluetoothConnectStateRequest Receiver");
				try{context.unregisterReceiver(disconnectReceiver);connectReceiverRegistered=false;}
				catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager", "Receiver not registered--1--");}
				 catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--1--");}
			}
			instance.setContext(ctx);
		}
		return instance;
	}
	
	/**
	 * Returns null until getInstance(Context) has created the instance.
	 */
	public static BluetoothManager getInstance()
	{
		BluetoothLog.w("BluetoothCommManager", "getInstance() begin!");
		Log.w("BluetoothCommManager","BluetoothManager version="+version);
		if(instance!=null)
			return instance;
		else
			return null;
	}
	
	
	
	/**
	 * Returns -1 until setTestBluetoothParameter has chosen a set; the same holds for getNeedPair
	 * and getSleepTime.
	 */
	public static short getRfCommMethodNum()
	{
		return defaultParamFirst;
	}
	public static short getNeedPair()
	{
		return defaultParamSecond;
	}
	public static short getSleepTime()
	{
		return defaultParamThird;
	}
	
	public static void initOpenFailedBlockCounts(int OpenFailedBlockCounts)
	{
			BluetoothManager.openFailedBlockCounts = OpenFailedBlockCounts;
	}
	public static int getOpenFailedBlockCounts()
	{
			return BluetoothManager.openFailedBlockCounts;
	}

	public static boolean getTestMode()
	{
		return BluetoothManager.testMode;
	}
	
	/**
	 * Only has an effect when testMode is true. para 1 to 12 pick a parameter set, 0 or an unknown
	 * value turn test mode back off, and 13 turns test mode off and sets noDelay. Values already
	 * set stay as they are when test mode is turned off.
	 */
	public static void setTestBluetoothParameter(boolean testMode, short para)
	{
		BluetoothLog.w("BluetoothCommManager", "setTestBluetoothParameter:testMode="+testMode+",para="+para);
		BluetoothManager.testMode = testMode;
		if(BluetoothManager.testMode)
		{
			// Pattern of the table: para 1-4 give first=3, 5-8 give first=1, 9-12 give first=2.
			// Within each group, second goes 0,0,1,1 and third goes 3000,1000,3000,1000. For
			// example, para 7 gives second=1, first=1, third=3000.
			switch(para)
			{
			case 0:
			default:
				BluetoothManager.testMode = false;
				break;
			case 1:
				defaultParamSecond = 0;
				defaultParamFirst = 3;
				defaultParamThird = 3000;
				break;
			case 2:
				defaultParamSecond = 0;
				defaultParamFirst = 3;
				defaultParamThird = 1000;
				break;
			case 3:
				defaultParamSecond = 1;
				defaultParamFirst = 3;
				defaultParamThird = 3000;
				break;
			case 4:
				defaultParamSecond = 1;
				defaultParamFirst = 3;
				defaultParamThird = 1000;
				break;
			case 5:
				defaultParamSecond = 0;
				defaultParamFirst = 1;
				defaultParamThird = 3000;
				break;
			case 6:
				defaultParamSecond = 0;
				defaultParamFirst = 1;
				defaultParamThird = 1000;
				break;
			case 7:
				defaultParamSecond = 1;
				defaultParamFirst = 1;
				defaultParamThird = 3000;
				break;
			case 8:
				defaultParamSecond = 1;
				defaultParamFirst = 1;
				defaultParamThird = 1000;
				break;
			case 9:
				defaultParamSecond = 0;
				defaultParamFirst = 2;
				defaultParamThird = 3000;
				break;
			case 10:
				defaultParamSecond = 0;
				defaultParamFirst = 2;
				defaultParamThird = 1000;
				break;
			case 11:
				defaultParamSecond = 1;
				defaultParamFirst = 2;
				defaultParamThird = 3000;
				break;
			case 12:
				defaultParamSecond = 1;
				defaultParamFirst = 2;
				defaultParamThird = 1000;
				break;
			case 13:
				// noDelay is never cleared by this method, so it stays set for the rest of the
				// process.
				BluetoothManager.testMode = false;
				noDelay = true;
				BluetoothLog.w("BluetoothCommManager", "setTestBluetoothParameter--user set no delay");
				break;
			}
			BluetoothLog.w("BluetoothCommManager", "user set btParameter:"+"needPair="+defaultParamSecond+",RfCommMethodNum="+defaultParamFirst+",SleepTime="+defaultParamThird);
		}
	}
	
	public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable)
	{
		BluetoothLog.w("BluetoothCommManager", "setCloseNoWaitAclDisconnectBroadcast--enable="+enable);
		// The flag is stored in bondReceiverRegistered as given, with no check of its current
		// value.
		bondReceiverRegistered=enable;
	}
	
	public static void setPasskeyCallback(PasskeyCallBack cb)
	{
		BluetoothLog.w("BluetoothCommManager", "setPasskeyCallback--CallBack="+cb);
		passkeyCb = cb;
	}
	
	private int getStatus()
	{
		return lastError;
	}
	
	private void setStatus(int status)
	{
		this.lastError = status;
	}
	
	
	
	/**
	 * Returns null if there is no context, if the adapter cannot be switched on within the wait,
	 * or if the system gives no bonded set. Otherwise it returns one entry per bonded device, each
	 * marked as paired and Bluetooth.
	 */
	@Override
	public synchronized ArrayList<DeviceInfo> getBondedDevices()
	{
		BluetoothLog.w("BluetoothCommManager", "getBondedDevices() begin!");
		
		if(context==null)
		{
			BluetoothLog.w("BluetoothCommManager", "ctx==null");
			return null;
		}
		
		if(!defaultAdapter.isEnabled())
		{
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// stateReceiver is dispatched on this private looper, so its callbacks can still run
			// while this thread blocks on enableCondition below.
			HandlerThread BluetoothOPThread=new HandlerThread("getBondedDevices-BluetoothOPThread");
			BluetoothOPThread.start();
			Handler handle=new Handler(BluetoothOPThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			try
			{
				context.registerReceiver(stateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED),null,handle);
			}
			 catch(IllegalStateException ex)
			{
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","getBondedDevices-IllegalStateException--4-1-");
				BluetoothOPThread.quit();
				return null;
			}
			 catch(Exception ex)
				{
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--1--");
					BluetoothOPThread.quit();
					return null;
				}
			if (!defaultAdapter.enable())
			{
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try{context.unregisterReceiver(stateReceiver);}
				catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");}
				catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--3--");}
				BluetoothOPThread.quit();
				return null;
			}
			// Waits at most 10 s (10 * 1000 ms). close() then resets the condition so the next
			// enable attempt blocks again. adapterEnabled decides the result, not whether the wait
			// timed out.
			enableCondition.block(10 * 1000);
			enableCondition.close();
			BluetoothOPThread.quit();
			try{context.unregisterReceiver(stateReceiver);}
			catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");}
			catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--4--");}
			if(adapterEnabled==false)
				return null;
		}
		
		ArrayList<DeviceInfo> bondedDeviceList = new ArrayList<DeviceInfo>();
		Set<BluetoothDevice> bondedDevices=defaultAdapter.getBondedDevices();
		if(bondedDevices == null)
		{
			BluetoothLog.w("BluetoothCommManager", "system method getBondedDevices() return is null");
			return null;
		}
		for(BluetoothDevice device:bondedDevices)
		{
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="+device.getName()+",address="+device.getAddress());
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setName(device.getName());
			deviceInfo.setIdentifier(device.getAddress());
			deviceInfo.setBtPairedStatus(true);
			deviceInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
			bondedDeviceList.add(deviceInfo);
		}
		return bondedDeviceList;
	}

	
	
	/**
	 * 设置RSSI的参数
	 * 
	 * @param sLowRSSI
	 *            最低的RSSI的值
	 * @param sHighRSSI
	 *            较高的RSSI的值
	 */
	public synchronized void SetRSSIParam(short sLowRSSI,short sHighRSSI)
	{
		errorCode=sLowRSSI;
		highRssi=sHighRSSI;
	}
	
	
	/**
	 * Return codes: 0 means discovery started. -4 means ctx or dsl is null, -1 means there is no
	 * adapter, and -2 means the adapter could not be enabled. -3 means receiver registration
	 * failed or the adapter refused to start discovery. The timeout parameter shadows the field of
	 * the same name.
	 */
	public synchronized int startDiscovery(DeviceSearchListener dsl,long timeout,Context ctx)
	{
		Log.d("BluetoothCommManager",Util.getMethodLine()+"begin");
		if(ctx==null||dsl==null)
		{
			Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");
			return -4;
		}
		
		// A search still marked as started had its scanReceiver registered on the previous
		// searchContext, so it must be unregistered there before searchContext is replaced.
		if(searchState!=StartState.NOTSTART)
		{
			 searchState=StartState.NOTSTART;
			 
			 if(searchContext==null)
				BluetoothLog.e("BluetoothCommManager", "startDiscovery()-1-sSearchDeviceContext==null");
				else
					try{searchContext.unregisterReceiver(scanReceiver);}
					catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager", "Receiver not registered--2--");}
					catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--2--");}
				
		}
		// The previous session's listener, found-device map and completion flag are discarded
		// here, even when a later check fails and returns an error.
		searchContext = ctx;
		searchListener=dsl;
		foundDevices=new HashMap<String, String>();
		searchComplete = false;
		
		if(defaultAdapter == null)
		{
			return -1;
		}
		
		if(!defaultAdapter.isEnabled())
		{
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread BluetoothOPThread=new HandlerThread("BluetoothOPThread");
			BluetoothOPThread.start();
			Handler handle=new Handler(BluetoothOPThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			try
			{
				searchContext.registerReceiver(stateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED),null,handle);
			}
			 catch(IllegalStateException ex)
			{
				ex.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","startDiscovery-IllegalStateException--4-1-");
				BluetoothOPThread.quit();
				 return -3;
			}
			 catch(Exception ex)
				{
					BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--1--");
					BluetoothOPThread.quit();
					 return -3;
				}
			if (!defaultAdapter.enable())
			{
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				
				try{searchContext.unregisterReceiver(stateReceiver);}
				catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");}
				catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--3--");}
				
				BluetoothOPThread.quit();
				return -2;
			}	
			 enableCondition.block(10 * 1000);
			 enableCondition.close();
			 
			 BluetoothOPThread.quit();
			 
			 try{searchContext.unregisterReceiver(stateReceiver);}
				catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");}
				catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--4--");}
			if(adapterEnabled==false)
				return -2;
		}
		
		bondedDevices=defaultAdapter.getBondedDevices();
		for(BluetoothDevice device:bondedDevices)
		{
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="+device.getName()+",address="+device.getAddress());
		}
		
			// A discovery already running is cancelled so the new one starts with this session's
			// receivers and timer.
			if(defaultAdapter.isDiscovering())
			{
				BluetoothLog.e("BluetoothCommManager", "startDiscovery()--is discovering, cancelDisCovery");
				defaultAdapter.cancelDiscovery();
			}
			
			 
			 
				// Unregister first so scanReceiver is never registered twice. The "not registered"
				// exception is the normal case and is only logged.
				try{searchContext.unregisterReceiver(scanReceiver);}
				catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");}
				catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--5--");}
			
				
			 
			 try
				{
					searchContext.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
					searchContext.registerReceiver(scanReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
					searchContext.registerReceiver(scanReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}
				 catch(IllegalStateException ex)
				{
					ex.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","startDiscovery-IllegalStateException--4-2-");
					return -3;
				}
				 catch(Exception ex)
					{
						BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--2--");
						return -3;
					}
			 
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		BluetoothLog.w("BluetoothCommManager", "Scanning timeout="+timeout);
		// Timeouts under 2 s are raised to 2 s; for example, 500 becomes 2000 ms.
		if(timeout<2000)
			timeout=2000;
		
		// Only one scan timer may exist; an older one is cancelled so it cannot end this session
		// early.
		if(scanTimeoutTimer != null)
		{
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--1");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		
		scanTimeoutTimer = new Timer();
		scanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);
		
		if(defaultAdapter.startDiscovery())
		{
			return 0;
		}
		
		BluetoothLog.e("BluetoothCommManager", "mBluetoothAdapter.startDiscovery() failed");
		if(searchContext==null)
				BluetoothLog.e("BluetoothCommManager", "startDiscovery()-2-sSearchDeviceContext==null");
		else
				try{searchContext.unregisterReceiver(scanReceiver);}
				catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager", "Receiver not registered--4--");}
				catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--6--");}
	
		return -3;
	}
	
	
	/**
	 * Does nothing unless searchState is START, so repeated calls, including one from the timeout
	 * task, are harmless. The cleanup order is: cancel discovery, mark the state NOTSTART,
	 * unregister scanReceiver, then post message 1 to the main-looper handler.
	 */
	public synchronized void stopDiscovery()
	{
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
		BluetoothLog.w("BluetoothCommManager", "sSearchState="+searchState);
		if(searchState!=StartState.NOTSTART)
		{
		if(defaultAdapter != null)
		{
		if(defaultAdapter.isDiscovering())
		{
			BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--is discovering, cancelDisCovery");
			defaultAdapter.cancelDiscovery();
		}
		}
		
		 searchState=StartState.NOTSTART;
		 if(searchContext==null)
		 BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--sSearchDeviceContext==null");
		else
			try{searchContext.unregisterReceiver(scanReceiver);}
			catch(IllegalArgumentException e){BluetoothLog.w("BluetoothCommManager", "Receiver not registered--5--");}
			catch(Exception e){BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--7--");}
		 
		 discoverHandler.obtainMessage(1).sendToTarget();
		}
	}
    private ConditionVariable threadDone = new ConditionVariable();

    /**
     * Posts data-timeout event 14. dataLock is taken before lock; other code taking both
     * should use the same order.
     */
    private class WaitDataTimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (dataLock) {
                lock.lock();
                if (errorHandler != null) {
                    BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                    Message msg = errorHandler.obtainMessage();
                    msg.arg1 = ResultCode.TRANS_ERROR_DATA_TIMEOUT;
                    msg.obj = null;
                    msg.sendToTarget();
                }
                lock.unlock();
            }

        }
    }

    /**
     * Opens a connection to the device whose address is given. The method is synchronized and also
     * holds lock; every return path releases lock first. It returns 0 if already connected or on
     * success, -1 for an address that fails the format check, -3 if the connect wait ran past 59
     * seconds, and -2 for every other failure.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam) {
        lock.lock();
        if (linkEstablished) {
            lock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");
        // Mark the search as complete before stopping it. SearchCompleteHandler then sees
        // searchComplete already true and does not call discoverComplete for a search cut short by
        // this open.
        searchComplete = true;

        CommunicationManagerBase.stopSearchDevices();
        macAddress = identifiers;
        ackReceived = false;
        retryCount = 0;
        resendAfterReconnectCount = 0;
        commMode = 0;
        lastBondState = -1;
        bondFailed = false;
        pairCondition = new ConditionVariable();
        createBondCount = 0;
        userBreak = false;
        aborted = false;
        pairing = false;
        stateLock = new ReentrantLock();
        awaitingAclDisconnect = false;
        connectAborted = false;
        lrcError = false;
        closing = false;
        ackErrorCount = 0;
        lastCommand = -1;
        dataReady = true;

        if (scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // Reset the frame parser and both byte buffers under frameLock. Bytes or a half-parsed
        // frame from an earlier session must not carry over into the new one.
        synchronized (frameLock) {
            frameState = FrameState.STX;
            receiveBuffer.clear();
            sendBuffer.clear();
            frame = new CommFrame();
            lrc = 0;
        }
        // Everything above is reset even when the address is rejected. This is the only path that
        // returns -1.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--bluetooth device is not legal," + identifiers);
            lock.unlock();
            return -1;
        }
        // defaultAdapter is filled in by AdapterHandler. It must be set before this call, because
        // getRemoteDevice is called on it directly.
        adapter = defaultAdapter;

        BluetoothDevice device = adapter.getRemoteDevice(identifiers);
        remoteDevice = device;
        connectedDevice = device;
        // 如果蓝牙没打开，打开它
        if (!adapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");
            // 开启邮递广播线程
            HandlerThread broadcastThreadOpen = new HandlerThread("BluetoothOPThread");
            broadcastThreadOpen.start();

            // 获得处理器
            Handler broadcastHandlerOpen = new Handler(broadcastThreadOpen.getLooper());
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // The state receiver runs on its own HandlerThread. That lets it deliver the state
                // broadcast and open enableCondition while this thread holds lock and blocks
                // below.
                context.registerReceiver(stateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null,
                        broadcastHandlerOpen);
            } catch (IllegalStateException isE) {
                isE.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--1-1-");
                broadcastThreadOpen.quit();
                lock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog
                        .e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
                broadcastThreadOpen.quit();
                lock.unlock();
                return -2;
            }
            // enable() returning false means the request was refused. The receiver registered just
            // above is removed again before returning.
            if (!adapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
                try {
                    context.unregisterReceiver(stateReceiver);

                } catch (IllegalArgumentException iarE) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--9--");
                }
                broadcastThreadOpen.quit();
                lock.unlock();
                return -2;

            }
            // Wait up to 10 seconds for the adapter to come on, then re-arm the condition. If
            // adapterEnabled is still false after the wait, the open fails with -2.
            enableCondition.block(10000);
            enableCondition.close();
            try {
                context.unregisterReceiver(stateReceiver);

            } catch (IllegalArgumentException iarE) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--10--");
            }
            broadcastThreadOpen.quit();
            if (!adapterEnabled) {
                lock.unlock();
                return -2;
            }
        }
        // Stop any discovery that is running before pairing or connecting; discovery is cancelled
        // once more just before bonding.
        if (adapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }
        // 开启邮递广播线程
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();

        // 获得处理器
        broadcastHandler = new Handler(broadcastThread.getLooper());
        // 注册配置监听
        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The pairing request is an ordered broadcast. The highest priority lets this receiver see
        // it before other receivers do.
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);

        // 开始监听蓝牙广播
        try {
            // pairingReceiver runs on broadcastHandler's thread. It can therefore react to bond
            // changes while this thread blocks on pairCondition and connectCondition.
            context.registerReceiver(pairingReceiver, bluetoothPairingRequest, null,
                    broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--2-1-");
            broadcastThread.quit();
            lock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
            broadcastThread.quit();
            lock.unlock();
            return -2;
        }
        closeRequested = false;

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // connectReceiverRegistered is static, so the ACL-disconnect receiver is registered only once across
        // instances. A leftover registration is removed first; the IllegalArgumentException raised
        // when none exists is expected and only logged.
        if (!connectReceiverRegistered) {
            try {
                context.unregisterReceiver(disconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException iarE) {

                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--7--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--11--");
            }

            connectThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectThread.start();

            // 获得处理器
            connectHandler = new Handler(connectThread.getLooper());
            // 注册配置监听
            IntentFilter connectPairingRequest = new IntentFilter();
            connectPairingRequest.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            connectPairingRequest.setPriority(Integer.MAX_VALUE);

            // 开始监听蓝牙广播
            try {
                context.registerReceiver(disconnectReceiver, connectPairingRequest, null,
                        connectHandler);
            } catch (IllegalStateException e) {
                // If the disconnect receiver cannot be registered, the pairing receiver and its
                // thread set up just above are torn down too.
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--3-1-");
                broadcastThread.quit();
                try {
                    context.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException iarE) {
                    BluetoothLog
                            .e("BluetoothCommManager",
                                    "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }
                connectThread.quit();
                lock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    context.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException iarE) {
                    BluetoothLog
                            .e("BluetoothCommManager",
                                    "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }
                connectThread.quit();
                lock.unlock();
                return -2;
            }

            // Set only after registration succeeded. Every path that unregisters
            // disconnectReceiver clears it again.
            connectReceiverRegistered = true;

        }

        setTestBluetoothParameter(true, bluetoothParam.bluetoothParamNumber);

        setupSuccess = false;
        // The setup thread is created here but started only after the bonding decision below.
        setupThread = new SetupConnectionThread(device);
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
        adapter.cancelDiscovery();

        String BluetoothHardwareModle = Build.MODEL;
        BluetoothLog.w("BluetoothCommManager", "phone model=" + BluetoothHardwareModle);

        // needPair of 0 skips bonding and connects straight away. The initial value of -1 takes
        // the bonding path.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setStatus(1);
        } else {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                try {
                    // If createBond reports false, the open still goes on to connect without a
                    // bond rather than failing.
                    boolean pairResult = ClsUtils.createBond(device.getClass(), device);
                    if (!pairResult) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--ClsUtils.createBond fail.");
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setStatus(1);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----wait pair");
                        // Wait up to 40 seconds for pairing. Afterwards only BOND_BONDED goes on
                        // to connect; any other state tears down both receivers and returns -2.
                        pairCondition.block(40000);
                        pairCondition.close();
                        // The condition is dropped after this single wait. A new one is created on
                        // every open.
                        pairCondition = null;
                        if ((device.getBondState()) == BluetoothDevice.BOND_BONDED) {
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setStatus(1);
                        } else {
                            broadcastThread.quit();
                            try {
                                context.unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException iarE) {
                                BluetoothLog
                                        .e("BluetoothCommManager",
                                                "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                            } catch (Exception e) {
                                BluetoothLog.w("BluetoothCommManager",
                                        "tryOpenDevice----unknown Exception catched--13--");
                            }
                            if (connectThread != null) {
                                connectThread.quit();
                                connectThread = null;
                            } else {
                                BluetoothLog.w("BluetoothCommManager",
                                        "tryOpenDevice--broadcastThreadConnect=null");
                            }

                            try {
                                context.unregisterReceiver(disconnectReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException iarE) {

                                BluetoothLog.w("BluetoothCommManager",
                                        "tryOpenDevice--Receiver not registered--133--");
                            } catch (Exception e) {
                                BluetoothLog.w("BluetoothCommManager",
                                        "tryOpenDevice----unknown Exception catched--14--");
                            }
                            setStatus(0);
                            if (setupThread != null) {
                                setupThread.closeSocket();
                                final SetupConnectionThread thread_temp = setupThread;

                                try {
                                    thread_temp.interrupt();
                                } catch (Exception e) {
                                    BluetoothLog
                                            .w("BluetoothCommManager",
                                                    "Exception-1-thread_temp.interrupt Exception:"
                                                            + e);
                                }
                                setupThread = null;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            BluetoothLog
                                    .e("BluetoothCommManager", "tryOpenDevice----pair timeout or pinCode wrong");
                            lock.unlock();
                            return -2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
                    // Full teardown happens only if setupThread was cleared while pairing.
                    // Otherwise the exception is handled like a failed createBond, and the
                    // connection is attempted anyway.
                    if (setupThread == null) {
                        // just for device which has not started(cancelled) the
                        // connection thread.
                        BluetoothLog.e("BluetoothCommManager",
                                "tryOpenDevice--mSetupConnectionThread=null--1--");
                        broadcastThread.quit();
                        try {
                            context.unregisterReceiver(pairingReceiver);
                        } catch (IllegalArgumentException iarE) {
                            BluetoothLog
                                    .e("BluetoothCommManager",
                                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice----unknown Exception catched--13--");
                        }

                        if (connectThread != null) {
                            connectThread.quit();
                            connectThread = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice--broadcastThreadConnect=null");
                        }

                        try {
                            context.unregisterReceiver(disconnectReceiver);
                            connectReceiverRegistered = false;
                        } catch (IllegalArgumentException iarE) {

                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice--Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice----unknown Exception catched--14--");
                        }

                        setStatus(0);
                        if (setupThread != null) {
                            setupThread.closeSocket();
                            final SetupConnectionThread thread_temp = setupThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e1) {
                                BluetoothLog.w("BluetoothCommManager",
                                        "Exception-1-thread_temp.interrupt Exception:"
                                                + e1);
                            }
                            setupThread = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }

                        BluetoothLog
                                .e("BluetoothCommManager",
                                        "tryOpenDevice----mSetupConnectionThread=null,return -2");
                        lock.unlock();
                        return -2;
                    }

                    setupThread.setDaemon(true);
                    setupThread.start();
                    setStatus(1);
                }
            } else {
                // Record that the device was already bonded, so no bonding is attempted on this
                // open.
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
                setupThread.setDaemon(true);
                setupThread.start();
                setStatus(1);
            }
        }
        // The time spent in the connect wait decides between -3 and -2 at the end.
        long connectTimeBegin = System.currentTimeMillis();
        // The timeout is in seconds, so the default of 60 gives a wait of 60000 ms.
        // connectCondition is expected to be opened by the setup or receiver threads; close()
        // re-arms it for the next open.
        connectCondition.block(connectTimeoutSec * 1000);
        connectCondition.close();
        long connectTimeEnd = System.currentTimeMillis();
        long connectTimeCosted = connectTimeEnd - connectTimeBegin;
        // The pairing receiver and its thread are removed on both success and failure. The
        // disconnect receiver is kept on success so a dropped ACL link is still reported.
        broadcastThread.quit();
        try {
            context.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException iarE) {
            BluetoothLog
                    .e("BluetoothCommManager",
                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");
        }

        if (setupSuccess) {
            // A user break during the connect wait overrides a successful setup. The resources
            // already opened are released and -2 is returned.
            if (userBreak) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                lock.unlock();
                return -2;
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
            // 开启控制线程
            ctrlThread = new CtrlThread();
            ctrlThread.start();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");
            // 开启解包线程
            unpackThread = new UnpackDataThread();
            unpackThread.start();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // From here on, later calls return 0 at the top without reconnecting. This happens
            // only after the control and unpack threads have been started.
            linkEstablished = true;
            ready = false;
            connectSucceeded = true;

            // On success the setup thread is not cancelled; only the reference is dropped.
            setupThread = null;
            setStatus(2);
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
            lock.unlock();
            return 0;
        }
        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess="
                + setupSuccess);
        if (connectThread != null) {
            connectThread.quit();
            connectThread = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
        }

        try {
            context.unregisterReceiver(disconnectReceiver);
            connectReceiverRegistered = false;
        } catch (IllegalArgumentException iarE) {

            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");
        }
        // Set before the setup thread is cancelled, so that thread can tell an aborted open apart
        // from a normal failure.
        connectAborted = true;
        setStatus(0);
        if (setupThread != null) {
            // cancel the setup thread on its own thread, waiting at most 10 seconds
            new Thread() {
                @Override
                public void run() {
                    setupThread.closeSocket();
                    threadDone.open();
                }
            }.start();
            threadDone.block(10000);
            // Re-arm threadDone so the next failed open blocks again instead of passing straight
            // through.
            threadDone.close();
            SetupConnectionThread thread_temp = setupThread;
            try {
                thread_temp.interrupt();
            } catch (Exception e1) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"
                        + e1);
            }
            setupThread = null;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
        lock.unlock();
        // The 59-second threshold is fixed and does not follow connectTimeoutSec. With the default
        // of 60, a wait that used the whole timeout returns -3, while a failure reported earlier
        // returns -2.
        if (connectTimeCosted > (59 * 1000)) {
            return -3;
        } else {
            return -2;
        }
    }
	
	/**
	 * The caller holds both the object monitor and lock for the whole call, up to about 40 s of
	 * pairing plus 60 s of connecting. Every return path must unlock lock, including any new one.
	 * It returns 0 if already connected or on success, -1 for an invalid address, -3 for an
	 * unknown mode or an exhausted connect window, and -2 otherwise.
	 */
	public synchronized int tryOpenDevice(String device, BluetoothCommParam par, CommunicationCallBack cb,CommunicationMode commMode) {
		
		lock.lock();
		if (linkEstablished) {
			lock.unlock();
			return 0;
		}
		
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + device);
		
		if(commMode==CommunicationMode.MODE_DUPLEX){
			this.commMode=MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
		}else if (commMode==CommunicationMode.MODE_MASTERSLAVE) {
			this.commMode=MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
		}else {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode error");
			lock.unlock();
			return -3;
		}
		
		// This is set before stopping the search so that SearchCompleteHandler sees the search as
		// already complete and does not call discoverComplete for this stop.
		searchComplete=true;
		
		CommunicationManagerBase.stopSearchDevices();
		
		macAddress = device;
		callback = cb;
		
		
		ackReceived = false;
		retryCount = 0;
		resendAfterReconnectCount=0;
		lastBondState=-1;
		bondFailed=false;
		pairCondition=new ConditionVariable(); 
		createBondCount=0;
		userBreak=false;
		aborted=false;
		pairing=false;
		
		// Each open gets a new stateLock.
		stateLock = new ReentrantLock();
		
		awaitingAclDisconnect=false;
		connectAborted=false;
		
		
		lrcError = false;
		
		closing=false;
		
		
		ackErrorCount=0;
		lastCommand=-1;
		
		dataReady=true;
		
		// This cancels any pending scan timeout so that ScanTimeoutTask cannot call stopDiscovery
		// during the connect.
		if (scanTimeoutTimer != null){
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		
		// The parser is reset under frameLock so that no partial frame or stale bytes from an
		// earlier session reach the new one. Parsing restarts at STX.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frame = new CommFrame();
			lrc = 0;
		}
		
		// The address is validated first because getRemoteDevice throws IllegalArgumentException
		// for a malformed address.
		if (!BluetoothAdapter.checkBluetoothAddress(device)) {
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--bluetooth device is not legal,"+ device);
			lock.unlock();
			return -1;
		}
		
		// This relies on AdapterHandler having already filled defaultAdapter.
		adapter = defaultAdapter;
		BluetoothDevice remoteDevice = adapter.getRemoteDevice(device);
		this.remoteDevice = remoteDevice;
        connectedDevice = remoteDevice;
		
		// The state receiver is registered before enable() so that the state change cannot be
		// missed. The receiver and its thread are removed on every outcome, and adapterEnabled
		// alone decides whether to continue.
		if (!adapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
            HandlerThread broadcastThread;
            broadcastThread = new HandlerThread("BluetoothOPThread");
            broadcastThread.start();
            Handler broadcastHandler = new Handler(broadcastThread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            try {
                context.registerReceiver(stateReceiver, filter, null, broadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--1-5-");
                broadcastThread.quit();
                lock.unlock();
                return -2;
            }catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                broadcastThread.quit();
                lock.unlock();
                return -2;
            }
			if (!adapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is opening failed !");
                try {
                    context.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
                } catch (Exception e){
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--41--");

                }
                broadcastThread.quit();
                lock.unlock();
				return -2;
			}

            // This waits at most 10 000 ms for the adapter to come up. close() rearms the
            // condition for the next call.
            enableCondition.block(10*1000);
            enableCondition.close();

            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
            } catch (Exception e){
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--42--");

            }

            broadcastThread.quit();

			if(!adapterEnabled){
				lock.unlock();
				return -2;
			}
			
		}
		
		if (adapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();		
		broadcastHandler=new Handler(broadcastThread.getLooper());
		
		
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter2.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Maximum priority puts this receiver first for ordered broadcasts such as the pairing
		// request.
		filter2.setPriority(Integer.MAX_VALUE);
		try {
			context.registerReceiver(pairingReceiver, filter2, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--2-5-");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		}catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		}
		
		
		closeRequested= false;
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		
		// The flag is static, so disconnectReceiver is registered once across instances until a
		// failed or closed connection clears it. Unregistering first drops any stale registration.
		// IllegalArgumentException here just means none existed.
		if(!connectReceiverRegistered){
			

            try{
                context.unregisterReceiver(disconnectReceiver);
                connectReceiverRegistered=false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--8--");
            } catch (Exception e){
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--43--");

            }


			connectThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectThread.start();		
			connectHandler=new Handler(connectThread.getLooper());
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filter.setPriority(Integer.MAX_VALUE);
			try {
				context.registerReceiver(disconnectReceiver, filter, null, connectHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--3-5-");
				// Failing here must undo the pairing receiver and both threads started above
				// before returning.
				broadcastThread.quit();
				try {
	            	context.unregisterReceiver(pairingReceiver);
	        	} catch (IllegalArgumentException e2) {
	        		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
	        	} catch (Exception e2){
	        		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");

	        	}
				connectThread.quit();
				lock.unlock();
				return -2;
			}catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
				try {
		        	context.unregisterReceiver(pairingReceiver);
		        } catch (IllegalArgumentException e2) {
		        	BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
		        } catch (Exception e2){
		        	BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");

		        }
				connectThread.quit();
				lock.unlock();
				return -2;
			}
			connectReceiverRegistered=true;
		}
		
		BluetoothLog.w("BluetoothCommManager", "user indicate para:" + "RfCommMethod="+ par.XCP_getRfCommMethod()+ ",SleepTime="
				+ par.XCP_getSleepTime()+ ",NeedPair="+ par.XCP_getNeedPair()+",ParamNumber="+par.bluetoothParamNumber);
	
		// This builds a private copy of the caller's parameters, including bluetoothParamNumber.
		BluetoothCommParam bluetoothParam = new BluetoothCommParam(par.XCP_getRfCommMethod(),par.XCP_getSleepTime(),par.XCP_getNeedPair());
		
		bluetoothParam.bluetoothParamNumber=par.bluetoothParamNumber;

		setTestBluetoothParameter(true,bluetoothParam.bluetoothParamNumber);
		
		setupSuccess=false;
		setupThread = new SetupConnectionThread(remoteDevice);
		
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback----cancelDiscovery");
		adapter.cancelDiscovery();
		
		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		
		// When needPair is 0, no bond is attempted and setup starts immediately.
		if (needPair == 0) {
			
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--par file indicate this phone can not pair here.");
			
			// Daemon setup threads do not keep the process alive if a connect is left hanging.
			setupThread.setDaemon(true);
			setupThread.start();
			setStatus(1);
						
		} else {

			// Only BOND_NONE devices go through createBond. BOND_BONDED and BOND_BONDING both take
			// the else branch and connect directly.
			if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				
				bondedLastTime=false;

				boolean res = false;
				try {
					res = ClsUtils.createBond(remoteDevice.getClass(), remoteDevice);
					// A refused createBond does not abort the open. Setup is attempted on the
					// unbonded device.
					if (!res) {
						BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--ClsUtils.createBond fail.");

						setupThread.setDaemon(true);
						setupThread.start();
						setStatus(1);
					} else {
						boolean reason=false;
						BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--wait pair");
						
						// This returns true only if pairCondition was opened within 40 000 ms.
						// The bond state below is checked either way, so a bond that completes
						// without the signal still connects.
						reason = pairCondition.block(1000*40);
						pairCondition.close();
						// The next call creates a fresh condition at line 240, so this one is
						// dropped after use.
						pairCondition=null;
						
						if(remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED ){
							
							setupThread.setDaemon(true);
							setupThread.start();
							setStatus(1);
							
						}else{
							
							BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+reason+",creabBondCount="+createBondCount);
							
							
							// The device is neither bonded nor pairing, and nothing opened the
							// wait within 40 s. The connection is still attempted, with
							// lastCommand set to 0.
							if((!pairing)&&(!reason)){
								lastCommand=0;
								setupThread.setDaemon(true);
								setupThread.start();
								setStatus(1);
								
							}else{
								
								// This branch is reached only when pairing is in progress or the
								// 40 s wait was signalled. It aborts with -2 if pairing is still
								// in progress or createBondCount is below 6. Otherwise it falls
								// through and connects anyway with lastCommand set to 0.
								if ((pairing) || ((createBondCount)<6)){
									
									broadcastThread.quit();
									
									try {
							        	context.unregisterReceiver(pairingReceiver);
							        } catch (IllegalArgumentException e) {
							        	BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
							        } catch (Exception e){
							        	BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
							        }
										

									if(connectThread!=null){
										connectThread.quit();
										connectThread=null;
									}else{
										BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
									}
									
									try {
										context.unregisterReceiver(disconnectReceiver);
										connectReceiverRegistered=false;
									} catch (IllegalArgumentException e) {
										BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
									} catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
									}
									
									setStatus(0);
									if(setupThread!=null){	
										setupThread.closeSocket(); 
										SetupConnectionThread thread_temp=setupThread;
										try{
											thread_temp.interrupt();
										} catch (Exception e){
											BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
										}
										
										setupThread=null;
									}
									
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--pair timeout or pinCode wrong");
									
									lock.unlock();
									return -2;
									
								}else{
									lastCommand=0;
									setupThread.setDaemon(true);
									setupThread.start();
									setStatus(1);
								}
								
							}
						}	
												
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
					
					if(setupThread == null) {
						BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--mSetupConnectionThread=null--5--");
						
						broadcastThread.quit();
						try {
				        	context.unregisterReceiver(pairingReceiver);
				        } catch (IllegalArgumentException e2) {
				        	BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
				        } catch (Exception e3){
				        	BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
				        }
							
						if(connectThread!=null){
							connectThread.quit();
							connectThread=null;
						}else{
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
						}
						
						try {
							context.unregisterReceiver(disconnectReceiver);
							connectReceiverRegistered=false;
						} catch (IllegalArgumentException e2) {
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
						} catch (Exception e2) {
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
						}
						
						setStatus(0);
						if(setupThread!=null){	
							setupThread.closeSocket(); 
							SetupConnectionThread thread_temp=setupThread;
							try{
								thread_temp.interrupt();
							} catch (Exception e2){
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
							}
							
							setupThread=null;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
						
						BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
						
						lock.unlock();
						return -2;
					}
					
					setupThread.setDaemon(true);
					setupThread.start();
					setStatus(1);
				}
			} else {
				
				bondedLastTime=true;
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				setStatus(1);
			}
		}
		
		// This waits up to connectTimeoutSec seconds, 60 × 1000 = 60 000 ms by default. The
		// elapsed time is kept to tell a timeout apart from an early failure.
		long begin = System.currentTimeMillis();
		connectCondition.block(connectTimeoutSec*1000);
		connectCondition.close();
		long timeConsuming = System.currentTimeMillis() - begin;
			
		// The pairing receiver and its thread are removed on both outcomes. On success
		// disconnectReceiver stays registered, so ACL_DISCONNECTED broadcasts keep arriving while
		// connected.
		broadcastThread.quit();
		try {
        	context.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e) {
        	BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception e){
        	BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--47--");
        }
			
		if (setupSuccess == true) {

			// A stop request made during setup overrides a successful setup. The resources are
			// closed and -2 is returned.
			if (userBreak) {
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				lock.unlock();
				return -2;
			}
			
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat CtrlThread");
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The control and unpack threads are already running before linkEstablished becomes true,
			// so the session is marked connected only after they exist.
			linkEstablished = true;
			ready = false;
			connectSucceeded=true;
			
			setStatus(2);
			setupThread=null;
			
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth success");
			lock.unlock();
			return 0;
		}
		
		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionSuccess="+setupSuccess);
		
		if(connectThread!=null){
			connectThread.quit();
			connectThread=null;
		}else{
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
		}
		
        try {
			context.unregisterReceiver(disconnectReceiver);
			connectReceiverRegistered=false;
		} catch (IllegalArgumentException e) {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--48--");
		}
		
		// connectAborted is set before the setup thread is cancelled below.
		connectAborted=true;
		setStatus(0);
		if(setupThread!=null){	
			// closeSocket runs on a helper thread so that a blocking cancel cannot hold this caller.
			// The caller waits at most 10 000 ms on threadDone and then interrupts the setup
			// thread whatever happened.
			new Thread(){
				@Override
				public void run()
				{	
					setupThread.closeSocket();
					threadDone.open();
				}
			}.start();
			threadDone.block(10000);
			threadDone.close();
			SetupConnectionThread thread_temp=setupThread;
			try{
				thread_temp.interrupt();
			} catch (Exception e){
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			
			setupThread=null;
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed");
		lock.unlock();
		
		// A wait that ran almost the full connect window is reported as a timeout rather than a
		// plain failure. With connectTimeoutSec at 60, an unopened connectCondition returns after
		// about 60 000 ms, which passes the 59 000 ms check and yields -3. A setup thread that
		// gives up earlier yields -2.
		if(timeConsuming>59000L){
			return -3;
		}
		
		return -2;
	}

  /**
   * Returns 0 when already connected or newly connected, -1 when the MAC address is invalid, -3
   * when the connect wait ran out, and -2 on every other failure. Each return path releases lock
   * itself because there is no finally block. A new return must do the same.
   */
  @Override
  public synchronized int openDevice(String identifiers) {
    
    lock.lock();
    
    if (linkEstablished) {
      lock.unlock();
      return 0;
    }
    
    BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
    BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
    
    BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");
    
    // Set before stopSearchDevices so that SearchCompleteHandler, which only reports when
    // searchComplete is false, does not call discoverComplete for a search that openDevice
    // cancelled.
    searchComplete = true;
    stopSearchDevices();
    
    macAddress = identifiers;
    
    ackReceived = false;
    retryCount = 0;
    resendAfterReconnectCount = 0;
    commMode = 0;
    
    lastBondState = -1;
    bondFailed = false;
    pairCondition = new ConditionVariable();
    createBondCount = 0;
    userBreak = false;
    aborted = false;
    pairing = false;
    stateLock = new ReentrantLock();
    awaitingAclDisconnect = false;
    connectAborted = false;
    lrcError = false;
    closing = false;
    ackErrorCount = 0;
    lastCommand = -1;
    dataReady = false;
    
    if (scanTimeoutTimer != null) {
      BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
      scanTimeoutTimer.cancel();
      scanTimeoutTimer = null;
    }
    
    // The parser state and both buffers are reset together under frameLock, so a thread holding
    // frameLock never sees a half-reset frame.
    synchronized (frameLock) {
      frameState = FrameState.STX;
      receiveBuffer.clear();
      sendBuffer.clear();
      
      frame = new CommFrame();
      lrc = 0x00;
    }
    
    // The state is reset before the address is checked, so even an open rejected with -1 leaves
    // the fields cleared.
    if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
      
      BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
      lock.unlock();
      return -1;
    }
    // defaultAdapter is filled by AdapterHandler and must already be set before this call.
    // enableCondition, connectCondition and threadDone are also used here without being created.
    adapter = defaultAdapter;
    
    BluetoothDevice device = adapter.getRemoteDevice(identifiers);
    remoteDevice = device;
    connectedDevice = device;
    
    Handler broadcastThreadHandler = null;
    HandlerThread broadcastThreadOpen = null;
    if (!adapter.isEnabled()) {
      BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
      broadcastThreadOpen = new HandlerThread("BluetoothOPThread");
      broadcastThreadOpen.start();
      broadcastThreadHandler = new Handler(broadcastThreadOpen.getLooper());
      try {
        Thread.sleep(200);
      } catch (InterruptedException e2) {
        e2.printStackTrace();
      }
    
      IntentFilter stateFilter = new IntentFilter(
          BluetoothAdapter.ACTION_STATE_CHANGED);
      try {
        // The receiver runs on the looper of BluetoothOPThread, not on the caller's thread, so it
        // can be delivered while this thread is blocked on enableCondition.
        context.registerReceiver(stateReceiver, stateFilter, null,
            broadcastThreadHandler);
      } catch (IllegalStateException e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
        broadcastThreadOpen.quit();
        lock.unlock();
        return -2;
      } catch (Exception e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");
        broadcastThreadOpen.quit();
        lock.unlock();
        return -2;
      }
    
      // The state receiver is registered before enable() is called so that the
      // ACTION_STATE_CHANGED broadcast for this enable cannot be missed.
      boolean opening = adapter.enable();
      if (!opening) {
        BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
        try {
          context.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
          BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
        } catch (Exception e) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
        }
        broadcastThreadOpen.quit();
        lock.unlock();
        return -2;
      }
    
      // This waits up to 10000 ms for the state broadcast. adapterEnabled is read only after the
      // receiver is unregistered. If it is still false, the open fails with -2.
      enableCondition.block(10000);
      enableCondition.close();
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
      } catch (Exception e) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
      }
      
      broadcastThreadOpen.quit();
      if(!adapterEnabled) {
        lock.unlock();
        return -2;
      }
    
    }
    
    if (adapter.isDiscovering()) {
      BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
      adapter.cancelDiscovery();
    }
    
    broadcastThread = new HandlerThread(
        "landialexbluetoothmangerbroadcastthread");
    broadcastThread.start();
    broadcastHandler = new Handler(broadcastThread.getLooper());
    IntentFilter pairIntentFilter = new IntentFilter();
    pairIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    pairIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    pairIntentFilter.setPriority(Integer.MAX_VALUE);
    try {
      context.registerReceiver(pairingReceiver, pairIntentFilter, null,
          broadcastHandler);
    } catch (IllegalStateException e) {
      e.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
      broadcastThread.quit();
      lock.unlock();
      return -2;
    } catch (Exception e) {
      e.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
      broadcastThread.quit();
      lock.unlock();
      return -2;
    }
    closeRequested = false;
    
    BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
    // connectReceiverRegistered is static, so the disconnect receiver is registered once across
    // all instances. A leftover registration is removed first, and any exception from that is
    // ignored.
    if (connectReceiverRegistered == false) {
      try {
        context.unregisterReceiver(disconnectReceiver);
        connectReceiverRegistered = false;
      } catch (IllegalArgumentException e) {
        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--7--");
      } catch (Exception e) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
      }
    
      connectThread = new HandlerThread(
          "landibluetoothmangerbroadcastthreadconnect");
      connectThread.start();
      connectHandler = new Handler(connectThread.getLooper());
    
      IntentFilter connectIntentFilter = new IntentFilter();
      connectIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    
      connectIntentFilter.setPriority(Integer.MAX_VALUE);
      try {
        context.registerReceiver(disconnectReceiver, connectIntentFilter, null,
            connectHandler);
      } catch (IllegalStateException e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
        broadcastThread.quit();
        try {
          context.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e1) {
          BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
        } catch (Exception e1) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
        }
        connectThread.quit();
        lock.unlock();
        return -2;
      } catch (Exception e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
        broadcastThread.quit();
        try {
          context.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e1) {
          BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
        } catch (Exception e1) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
        }
        connectThread.quit();
        lock.unlock();
        return -2;
      }
      connectReceiverRegistered = true;
    }
    
    setupSuccess = false;
    setupThread = new SetupConnectionThread(device);
    BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
    adapter.cancelDiscovery();
    
    BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
    
    
    // A needPair of 0 skips bonding completely. Any other value, including the default -1, goes
    // through the bond-state check.
    if(needPair == 0) {
      BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
    
      setupThread.setDaemon(true);
      setupThread.start();
      setStatus(1);
    } else {
    
      // Only BOND_NONE starts a new bond. BONDING and BONDED both go straight to the setup thread.
      if (device.getBondState() == BluetoothDevice.BOND_NONE) {
        bondedLastTime = false;
        try {
          boolean success = ClsUtils.createBond(device.getClass(),
              device);
          // When createBond reports failure, the connection is still attempted without waiting for
          // pairing.
          if (success == false) {
            BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
            setupThread.setDaemon(true);
            setupThread.start();
            setStatus(1);
          } else {
            BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
            // This waits up to 40 * 1000 = 40000 ms for pairCondition to be opened. pair is true
            // if it was opened and false if the wait timed out. The bond state is checked again
            // afterwards, whatever pair is.
            boolean pair = pairCondition.block(40*1000);
            pairCondition.close();
            pairCondition = null;
            
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
              setupThread.setDaemon(true);
              setupThread.start();
              setStatus(1);
            } else {
              BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing
                  + ",block ret=" + pair + ",creabBondCount=" + createBondCount);
              // Give up while pairing is still in progress, or when pairing was signalled but the bond retries are not used up
              if (pairing || (pair && createBondCount < 6)) {
                broadcastThread.quit();
                try {
                  context.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e) {
                  BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                } catch (Exception e) {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
                }
    
                if (connectThread != null) {
                  connectThread.quit();
                  connectThread = null;
                } else {
                  BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                }
                try {
                  context.unregisterReceiver(disconnectReceiver);
                  connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                  BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                } catch (Exception e) {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
                }
                setStatus(0);
                if (setupThread != null) {
                  setupThread.closeSocket();
                  SetupConnectionThread thread_temp = setupThread;
                  try {
                    thread_temp.interrupt();
                  } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
                  }
                  setupThread = null;
                }
                
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                lock.unlock();
                return -2;
              } else {
                // This path is reached after the 40 s pair wait when the device is still not
                // bonded, pairing is false, and either the wait timed out or createBondCount has
                // reached 6. The connection is still attempted.
                lastCommand = 0;
                setupThread.setDaemon(true);
                setupThread.start();
                setStatus(1);
              }
            }
    
          }
        } catch (Exception e) {
          e.printStackTrace();
          BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
          if (setupThread != null) {
            setupThread.setDaemon(true);
            setupThread.start();
            setStatus(1);
          } else {        
            BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");
    
            broadcastThread.quit();
            try {
              context.unregisterReceiver(pairingReceiver);
            } catch (IllegalArgumentException e1) {
              BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
            } catch (Exception e1) {
              BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
            }
    
            if (connectThread != null) {
              connectThread.quit();
              connectThread = null;
            } else {
              BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
            }
            try {
              context.unregisterReceiver(disconnectReceiver);
              connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
              BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e1) {
              BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
            }
            setStatus(0);
            if (setupThread != null) {
              setupThread.closeSocket();
              SetupConnectionThread thread_temp = setupThread;
              try {
                thread_temp.interrupt();
              } catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
              }
              setupThread = null;
            }
            
            try {
              Thread.sleep(100);
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
            BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
            lock.unlock();
            return -2;
          }
        }
      } else {
        bondedLastTime = true;
        BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
        setupThread.setDaemon(true);
        setupThread.start();
        setStatus(1);
      }
    }
    // The elapsed time is measured so that a timed-out wait can be told apart from an early
    // failure when choosing the return code.
    long reconnectStart = System.currentTimeMillis();
    connectCondition.block(connectTimeoutSec * 1000);
    connectCondition.close();
    long reconnectEnd = System.currentTimeMillis();
    long connectTime = (reconnectEnd - reconnectStart);
    
    noDelay = false;
    
    // The pairing receiver and its thread are only needed until the connect wait ends, so they are
    // removed on both success and failure. The disconnect receiver stays registered only on
    // success.
    broadcastThread.quit();
    try {
      context.unregisterReceiver(pairingReceiver);
    } catch (IllegalArgumentException e1) {
      BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
    } catch (Exception e1) {
      BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
    }
    
    if (setupSuccess == true) {
      // A user break is honoured even after the link was set up. The link is then closed and -2 is
      // returned.
      if (userBreak) {
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
        closeResourceInner();
        lock.unlock();
        return -2;
      } else {
        BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
        // The control and unpack threads are started before linkEstablished is set. Once linkEstablished is
        // true, later openDevice calls return 0 straight away.
        ctrlThread = new CtrlThread();
        ctrlThread.start();
    
        BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
        unpackThread = new UnpackDataThread();
        unpackThread.start();
        
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        
        linkEstablished = true;
        ready = false;
        connectSucceeded = true;
        
        setupThread = null;
        // Status moves to 1 once the setup thread starts, to 2 on success, and to 0 on every
        // failure after the setup thread was created.
        setStatus(2);
    
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
        lock.unlock();
        return 0;
      }
    } else {
      BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + setupSuccess);
    
      if (connectThread != null) {
        connectThread.quit();
        connectThread = null;
      } else {
        BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
      }
      try {
        context.unregisterReceiver(disconnectReceiver);
        connectReceiverRegistered = false;
      } catch (IllegalArgumentException e1) {
        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
      } catch (Exception e1) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
      }
      // connectAborted is set before the setup thread is cancelled.
      connectAborted = true;
      setStatus(0);
      if (setupThread != null) {
        // closeSocket runs on its own thread so this caller waits at most 10000 ms for it through
        // threadDone. If closeSocket takes longer, the thread is interrupted anyway and openDevice
        // still returns.
        new Thread() {
          @Override
          public void run() {
            setupThread.closeSocket();
            threadDone.open();
          }
        }.start();
        threadDone.block(10000);
        threadDone.close();
    
        SetupConnectionThread thread_temp = setupThread;
        try {
          thread_temp.interrupt();
        } catch (Exception e2) {
          BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
        }
        setupThread = null;
      }
      
      try {
        Thread.sleep(100);
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
      BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
      lock.unlock();
      
      // The connect wait above lasts connectTimeoutSec * 1000 ms, 60000 ms by default, so an
      // elapsed time over 59000 ms means the wait ran to its limit. That case returns -3; a
      // failure that ended sooner returns -2.
      if (connectTime > 59000L) {
        return -3;
      } else {
        return -2;
      }
    }
    
  }

	/**
	 * 连接打开请求
	 *
	 * @param identifiers 是当前远程的蓝牙设备MAC地址
	 * @param cb 是通信回调对象
	 * @return 0成功，-1蓝牙地址不合法，-2蓝牙打开或连接失败，-3连接时间超时。
	 */
	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb) {

		// Both this method's monitor and lock are held for the whole open, and every return
		// path below unlocks lock first. A second call after a successful open returns 0 at
		// once, because linkEstablished stays true.
		lock.lock();
		if (linkEstablished) {
			lock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb)");

		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);


		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
		// 停止搜索
		searchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		macAddress = identifiers;
		callback = cb;
		ackReceived = false;
		retryCount = 0;
		resendAfterReconnectCount = 0;
		commMode = 1;
		lastBondState = -1;
		bondFailed = false;
		pairCondition = new ConditionVariable();
		createBondCount = 0;
		userBreak = false;
		aborted = false;
		pairing = false;
		stateLock = new ReentrantLock();
		awaitingAclDisconnect = false;
		connectAborted = false;
		lrcError = false;
		closing = false;
		ackErrorCount = 0;
		lastCommand = -1;
		dataReady = false;
		if (null != scanTimeoutTimer) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// The frame parser is reset under frameLock, so bytes left over from the previous
		// link are never joined to the new one.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frame = new CommFrame();
			lrc = 0;
		}

		// An invalid MAC address returns -1 before any receiver or thread has been created, so
		// there is nothing to release.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {

			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+identifiers);
			lock.unlock();
			return -1;
		}


		// defaultAdapter is only filled when AdapterHandler handles message 1.
		adapter = defaultAdapter;

		BluetoothDevice rDevice = adapter.getRemoteDevice(identifiers);
		remoteDevice =rDevice;
		connectedDevice=rDevice;

		if (!adapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

			HandlerThread htBTOpen = new HandlerThread("BluetoothOPThread");
			htBTOpen.start();
			Handler handlerBO = new Handler(htBTOpen.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// The state receiver is registered before enable() is called, so the ON broadcast
			// cannot be missed. It runs on its own thread so that it never needs the thread
			// blocked in this method.
			IntentFilter bluetoothStateFilter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			try {

				context.registerReceiver(stateReceiver,
						bluetoothStateFilter, null, handlerBO);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-2-");
				htBTOpen.quit();
				lock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--6--");
				htBTOpen.quit();
				lock.unlock();
				return -2;
			}

			boolean result = adapter.enable();
			if (!result) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					context.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog
							.w("BluetoothCommManager", "--unknown Exception catched--17--");

				}
				htBTOpen.quit();
				lock.unlock();
				return -2;
			}
			// 等待蓝牙打开，最多10秒
			enableCondition.block(10 * 1000);
			enableCondition.close();

			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog
						.w("BluetoothCommManager", "--unknown Exception catched--18--");

			}
			htBTOpen.quit();
			// 超时也没能打开
			if (!adapterEnabled) {
				lock.unlock();
				return -2;
			}

		}

		if (adapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		// 开启一个线程，用来进行蓝牙广播的监听
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter btPairingRequestFilter = new IntentFilter();
		btPairingRequestFilter
				.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		btPairingRequestFilter
				.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest priority lets this receiver see the ordered pairing request before other
		// receivers do.
		btPairingRequestFilter.setPriority(Integer.MAX_VALUE);

		try {
			context.registerReceiver(pairingReceiver,
					btPairingRequestFilter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-2-");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"registerReceiver-unknow Exception catched--7--");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		}

		closeRequested = false;
		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
				+ connectReceiverRegistered);
		// connectReceiverRegistered is static, so this receiver is registered once for all
		// instances. The unregister call first clears any stale registration;
		// IllegalArgumentException just means none existed.
		if (!connectReceiverRegistered) {
			try {
				context.unregisterReceiver(disconnectReceiver);

				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
			} catch (Exception e) {
				BluetoothLog
						.w("BluetoothCommManager", "--unknown Exception catched--19--");
			}
			connectThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			connectThread.start();
			connectHandler = new Handler(
					connectThread.getLooper());

			IntentFilter btConnectRequestFilter = new IntentFilter();
			btConnectRequestFilter
					.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			btConnectRequestFilter.setPriority(Integer.MAX_VALUE);

			try {
				context.registerReceiver(disconnectReceiver,
						btConnectRequestFilter, null,
						connectHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-2-");
				// The pairing receiver registered above is removed here, so a failure at this step
				// leaves nothing registered.
				broadcastThread.quit();

				try {
					context.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog
							.w("BluetoothCommManager",
									"--unknown Exception catched--20--");
				}
				connectThread.quit();
				lock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--8--");
				broadcastThread.quit();
				try {
					context.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog
							.w("BluetoothCommManager",
									"--unknown Exception catched--20--");
				}
				connectThread.quit();
				lock.unlock();
				return -2;
			}
			// After a successful open this receiver stays registered, so it keeps watching ACL
			// disconnects during the session. It is removed only on failed opens.
			connectReceiverRegistered = true;
		}
		setupSuccess = false;

		setupThread = new SetupConnectionThread(rDevice);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);

		/**
		 * 如果已配对，则直接连接。 否则先配对，再连接。
		 */
		if (needPair == 0)// 需要配对标志为否
		{
			BluetoothLog
					.w("BluetoothCommManager",
							"par file indicate this phone can not pair here.");


			setupThread.setDaemon(true);
			setupThread.start();
			setStatus(1);
		} else if (rDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;
			try {
				Class<?> btDeviceInstance = rDevice.getClass();
				// If createBond returns false, the connection is still attempted instead of
				// failing the open.
				boolean result = ClsUtils.createBond(btDeviceInstance, rDevice);
				if (!result) {
					BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					setStatus(1);
				} else {
					BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
					// Wait up to 40 s for the pairing outcome. ret is true only if the condition
					// was opened before the timeout.
					boolean ret = pairCondition.block(40 * 1000);
					pairCondition.close();
					pairCondition = null;
					// 等待期间可能已经配对完成，这里再判断一次
					if (rDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						setupThread.setDaemon(true);
						setupThread.start();
						setStatus(1);
					} else {
						BluetoothLog
								.d("BluetoothCommManager",
										"pairing="
												+ pairing
												+ ",block ret="
												+ ret
												+ ",creabBondCount="
												+ createBondCount);
						// The open is abandoned if pairing is still in progress, or if the wait
						// was signalled after fewer than 6 bond attempts. A plain timeout, or 6 or
						// more attempts, falls through to a connection attempt with lastCommand set
						// to 0.
						if (pairing || (ret && createBondCount < 6)) {
							// 释放资源
							broadcastThread.quit();
							try {
								context.unregisterReceiver(pairingReceiver);
							} catch (IllegalArgumentException e) {
								BluetoothLog
										.e("BluetoothCommManager",
												"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
							} catch (Exception e) {
								BluetoothLog
										.w("BluetoothCommManager",
												"--unknown Exception catched--21--");
							}
							if (connectThread != null) {
								connectThread.quit();
								connectThread = null;
							} else {
								BluetoothLog.w("BluetoothCommManager",
										"broadcastThreadConnect=null");
							}

							try {
								context.unregisterReceiver(disconnectReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e) {
								BluetoothLog
										.w("BluetoothCommManager", "Receiver not registered--133--");
							} catch (Exception e) {
								BluetoothLog
										.w("BluetoothCommManager",
												"--unknown Exception catched--22--");
							}
							// This path releases everything it registered and reports status 0
							// before returning -2.
							setStatus(0);

							if (null != setupThread) {
								setupThread.closeSocket();
								SetupConnectionThread thread_temp = setupThread;
								try {
									thread_temp.interrupt();
								} catch (Exception ex) {
									BluetoothLog
											.w("BluetoothCommManager",
													"Exception-1-thread_temp.interrupt Exception:"
															+ ex);
								}

								setupThread = null;
							}

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							BluetoothLog
									.e("BluetoothCommManager",
											"opendevice--pair timeout or pinCode wrong");
							lock.unlock();
							return -2;
						} else {
							lastCommand = 0;
							setupThread.setDaemon(true);
							setupThread.start();
							setStatus(1);
						}
					}
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"Exception e--ClsUtils.createBond fail.");
				if (null == setupThread) {
					BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--2--");
					// 释放资源
					broadcastThread.quit();
					try {
						context.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
					} catch (Exception e) {
						BluetoothLog
								.w("BluetoothCommManager",
										"--unknown Exception catched--21--");
					}
					if (connectThread != null) {
						connectThread.quit();
						connectThread = null;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"broadcastThreadConnect=null");
					}

					try {
						context.unregisterReceiver(disconnectReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e) {
						BluetoothLog
								.w("BluetoothCommManager", "Receiver not registered--133--");
					} catch (Exception e) {
						BluetoothLog
								.w("BluetoothCommManager",
										"--unknown Exception catched--22--");
					}
					setStatus(0);

					if (null != setupThread) {
						setupThread.closeSocket();
						SetupConnectionThread thread_temp = setupThread;
						try {
							thread_temp.interrupt();
						} catch (Exception ex) {
							BluetoothLog
									.w("BluetoothCommManager",
											"Exception-1-thread_temp.interrupt Exception:"
													+ ex);
						}

						setupThread = null;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog
							.e("BluetoothCommManager",
									"opendevice--mSetupConnectionThread=null,return -2");
					lock.unlock();
					return -2;
				}

				// When bonding throws, the connection is still attempted.
				setupThread.setDaemon(true);
				setupThread.start();
				setStatus(1);
			}
		} else {
			// BOND_BONDING and BOND_BONDED both land here and connect directly.
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			setStatus(1);
		}
		// Wait connectTimeoutSec seconds for the connection result. With the default of 60 that is
		// 60000 ms. costTime is used below to tell a timeout apart from a plain failure.
		long startTime = System.currentTimeMillis();
		connectCondition.block(connectTimeoutSec * 1000);
		connectCondition.close();
		long costTime = System.currentTimeMillis() - startTime;

		// noDelay only applies to a single open and is cleared whatever the outcome.
		noDelay = false;

		// 释放资源
		broadcastThread.quit();
		try {
			context.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		} catch (Exception e) {
			BluetoothLog
					.w("BluetoothCommManager",
							"--unknown Exception catched--23--");
		}

		if (setupSuccess) {
			// A user break during the open counts as a failure even if the link came up, and all
			// resources are closed.
			if (userBreak) {
				BluetoothLog
						.e("BluetoothCommManager",
								"connecting bluetooth failed,beacuse user BreakOpenProcess--2");
				closeResourceInner();
				lock.unlock();
				return -2;
			} else {

				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				// Both worker threads are started, followed by a 100 ms pause, before linkEstablished
				// and status 2 are published.
				ctrlThread = new CtrlThread();
				ctrlThread.start();
				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");

				unpackThread = new UnpackDataThread();
				unpackThread.start();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				linkEstablished = true;
				ready = false;
				connectSucceeded = true;
				setStatus(2);
				setupThread = null;
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
				lock.unlock();
				return 0;
			}

		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + setupSuccess);

			if (connectThread != null) {
				connectThread.quit();
				connectThread = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}

			try {
				context.unregisterReceiver(disconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog
						.w("BluetoothCommManager",
								"--unknown Exception catched--24--");
			}
			// The abort is flagged before the setup thread is cancelled.
			connectAborted = true;

			setStatus(0);

			if (null != setupThread) {
				// closeSocket runs on a separate thread and is waited on for at most 10 s. If the
				// cancel hangs, this method still returns, because it holds both locks until it
				// does.
				new Thread() {
					@Override
					public void run() {
						setupThread.closeSocket();
						threadDone.open();
					}
				}.start();

				threadDone.block(10 * 1000);
				threadDone.close();
				SetupConnectionThread thread_temp = setupThread;
				try {
					thread_temp.interrupt();
				} catch (Exception ex) {
					BluetoothLog
							.w("BluetoothCommManager",
									"Exception-1-thread_temp.interrupt Exception:"
											+ ex);
				}

				setupThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			lock.unlock();
            // With the default 60 s timeout, a wait that ran past 59000 ms counts as a timeout and
            // returns -3. A shorter wait returns -2. If connectTimeoutSec is below 59, -3 cannot
            // occur.
            if (costTime > 59*1000)
            {
            	return -3;
            }
			return -2;
		}



	}
    
    // Opens the connection to the given MAC address, pairing with the given pin code when the device is not bonded.
    @Override
    public synchronized int openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb){

    	// The lock is held for the whole method, on top of the method being synchronized. Every
    	// return below unlocks first, so any new return path must do the same.
    	lock.lock();
    	if(linkEstablished) //already connected
    	{
    		lock.unlock();
    		return 0;
    	}
		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
    	// Setting searchComplete before stopping the search keeps SearchCompleteHandler from
    	// calling discoverComplete for a search this open call ends.
    	searchComplete = true;

    	stopSearchDevices();
    	pinSupplied = true;
    	this.pinCode = pinCode;
    	macAddress = identifiers;
    	callback = cb;
    	ackReceived = false;
    	retryCount = 0;
    	resendAfterReconnectCount = 0;
    	commMode = 1;
    	lastBondState = -1;
    	bondFailed = false;
    	
    	pairCondition = new ConditionVariable();
    	createBondCount = 0;
    	
    	userBreak = false;
    	aborted = false;
    	pairing = false;
    	stateLock = new ReentrantLock();
    	
    	awaitingAclDisconnect = false;
    	connectAborted = false;
    	lrcError = false;
    	closing = false;
    	ackErrorCount = 0;
    	lastCommand = (short)0xffff;
    	dataReady = false;
    	
    	// Cancelling the scan timer keeps a pending ScanTimeoutTask from calling stopDiscovery
    	// during the connect.
    	if(scanTimeoutTimer != null)
    	{
    		BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
    		scanTimeoutTimer.cancel();
    		scanTimeoutTimer = null;
    	}
    	
    	// The frame parser is reset under frameLock: back to STX with empty buffers, a new
    	// CommFrame and the LRC at 0.
    	synchronized (frameLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frame = new CommFrame();
			lrc = 0;
		}
    	
		// The address is checked only after the state above has been reset; this is the only path
		// that returns -1.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)){
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			lock.unlock();
			return -1;
		}
		
		// Uses the adapter fetched by AdapterHandler rather than calling getDefaultAdapter here.
		adapter = defaultAdapter;
		BluetoothDevice remoteDevice = adapter.getRemoteDevice(identifiers);
		this.remoteDevice = remoteDevice;
		connectedDevice = this.remoteDevice;
		
		// The state receiver is registered on its own handler thread before enable() so the
		// state-change broadcast cannot be missed. On every exit from this block the receiver is
		// unregistered and the thread quit.
		if (!adapter.isEnabled()) 
		{
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
            HandlerThread mAdapterHandlerThread = new HandlerThread("BluetoothOPThread");
    		mAdapterHandlerThread.start();
    		Handler adapterHandler = new Handler(mAdapterHandlerThread.getLooper());
            
            try{
            	try { 
            		Thread.sleep(200); 
            	} catch (InterruptedException e) { 
            		e.printStackTrace();
            		}  
            	context.registerReceiver(stateReceiver,new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, adapterHandler);
            }catch(IllegalStateException e)
            {
            	e.printStackTrace();
            	BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-3-");
            	mAdapterHandlerThread.quit();
            	lock.unlock();
    			return -2;
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            	BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--9--");
            	mAdapterHandlerThread.quit();
            	lock.unlock();
            	return -2;
            }
            if(!adapter.enable())
            {
            	BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
            	try
            	{
            		context.unregisterReceiver(stateReceiver);
            	}
            	catch(IllegalArgumentException e)
            	{
            		BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
            	}
            	catch(Exception e)
            	{
            		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--25--");
            	}
            	mAdapterHandlerThread.quit();
				lock.unlock();
				return -2;
            }
			// Waits up to 10000 ms; whether the adapter came up is decided by adapterEnabled, not
			// by this call's return value.
			enableCondition.block(10000);
			enableCondition.close();
			try
        	{
        		context.unregisterReceiver(stateReceiver);
        	}
        	catch(IllegalArgumentException e)
        	{
        		BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
        	}
        	catch(Exception e)
        	{
        		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--26--");
        	}
        	mAdapterHandlerThread.quit();
        	if(!adapterEnabled)
        	{
        		lock.unlock();
    			return -2;
        	}
        }
        
		// Any running discovery is cancelled before connecting.
		if(adapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }
        
		// Pairing and bond-state broadcasts are handled on this thread. It and its receiver are
		// torn down after the connect wait, whatever the outcome.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        
        IntentFilter filter = new IntentFilter();
        try
        {
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Maximum priority places this receiver first among the receivers of an ordered
            // broadcast such as the pairing request.
            filter.setPriority(Integer.MAX_VALUE);
            context.registerReceiver(pairingReceiver, filter, null, broadcastHandler);
        }catch(IllegalStateException e)
        {
        	e.printStackTrace();
        	BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-3-");
        	broadcastThread.quit();
        	lock.unlock();
			return -2;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--10--");
        	broadcastThread.quit();
        	lock.unlock();
			return -2;
        }

        closeRequested = false;
        
        BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        // The flag is static, so the disconnect receiver is registered once and shared by all
        // instances. The unregister first clears any stale registration; IllegalArgumentException
        // is expected when there is none.
        if(!connectReceiverRegistered)
        {
            try
            {
            	context.unregisterReceiver(disconnectReceiver);
            	connectReceiverRegistered = false;
            }
            catch(IllegalArgumentException e)
            {
            	BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
            }
            catch(Exception e)
            {
            	BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--27--");
            }

            connectThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectThread.start();
            connectHandler = new Handler(connectThread.getLooper());        
                        
            IntentFilter filter1 = new IntentFilter();
            try
            {
                filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                filter1.setPriority(Integer.MAX_VALUE);
                context.registerReceiver(disconnectReceiver, filter1, null, connectHandler);
            }catch(IllegalStateException e)
            {
            	e.printStackTrace();
            	BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-3-");
            	broadcastThread.quit();
            	try
            	{
            		context.unregisterReceiver(pairingReceiver);
            	}
            	catch(IllegalArgumentException e1)
            	{
            		BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
            	}
            	catch(Exception e1)
            	{
            		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
            	}

            	connectThread.quit();
            	lock.unlock();
    			return -2;
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            	BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
            	broadcastThread.quit();
            	try
            	{
            		context.unregisterReceiver(pairingReceiver);
            	}
            	catch(IllegalArgumentException e1)
            	{
            		BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
            	}
            	catch(Exception e1)
            	{
            		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
            	}

            	connectThread.quit();
            	lock.unlock();
    			return -2;
            }

            // Set only after registration succeeded; every failure path above returns with it
            // still false.
            connectReceiverRegistered = true;
        }
        
        setupSuccess = false;
        setupThread = new SetupConnectionThread(remoteDevice);
        
        BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
		
		// needPair starts at -1, so the bonding path runs unless needPair has been set to 0.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setStatus(1);
        } else {
            // Only an unbonded device goes through createBond. A device that is bonding or already
            // bonded takes the else branch and connects directly.
            if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                try {
                    boolean rs = ClsUtils.createBond(remoteDevice.getClass(), remoteDevice);
                    
                    // A false result from createBond does not end the attempt; setup is started
                    // without waiting for pairing.
                    if(!rs)
                    {
                    	BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setStatus(1);
                    }
                    else
                    {
                    	BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
                    	// Waits up to 40000 ms for the bond to finish; ret is false only when the
                    	// wait timed out.
                    	boolean ret = pairCondition.block(40000);
                        pairCondition.close();
                        pairCondition = null;
                        if(remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED)
                        {
                        	//pairing device finished.
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setStatus(1);
                        }
                        else
                        {                        	
                            BluetoothLog.d("BluetoothCommManager","pairing="+pairing+",block ret="+ret+",creabBondCount="+createBondCount);
                            // The attempt fails if pairing is still flagged, or if the wait was
                            // signalled (ret true) while fewer than 6 bond attempts were counted.
                            // Otherwise, for example after a 40 s timeout, setup is still tried
                            // with lastCommand set to 0.
                            if(pairing || (ret && createBondCount < 6))
                            {
                            	broadcastThread.quit();
                                try
                            	{
                            		context.unregisterReceiver(pairingReceiver);
                            	}
                            	catch(IllegalArgumentException e1)
                            	{
                            		BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                            	}
                            	catch(Exception e1)
                            	{
                            		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
                            	}

                            	if(connectThread != null)
                                {
                                	connectThread.quit();
                                	connectThread = null;
                                }
                                else
                                {
                                	BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                                }
                                
                            	try
                                {
                                	context.unregisterReceiver(disconnectReceiver);
                                	connectReceiverRegistered = false;
                                }
                                catch(IllegalArgumentException e1)
                                {
                                	BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                                }
                                catch(Exception e1)
                                {
                                	BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
                                }

                                setStatus(0);
                                
                                if(setupThread!=null)
                                {
                                    // closeSocket is called before interrupt, and the reference is
                                    // dropped afterwards.
                                    setupThread.closeSocket();
                                    try{
                                     setupThread.interrupt();
                                    }catch(Exception e)
                                    {
                                    	BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
                                    }                                                                     
                                   setupThread = null;
                                }
                                try {
	        						Thread.sleep(100);
        						} catch (InterruptedException e) {
	        						e.printStackTrace();
        						}
                            	BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");

                                lock.unlock();
                                return -2;
                            }
                            else
                            {
                            	lastCommand = 0;
                            	setupThread.setDaemon(true);
                            	setupThread.start();
                                setStatus(1);
                            }
                        }
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                	BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
                    
                	if (setupThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--3--");
                        broadcastThread.quit();
                        try
                    	{
                    		context.unregisterReceiver(pairingReceiver);
                    	}
                    	catch(IllegalArgumentException e1)
                    	{
                    		BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                    	}
                    	catch(Exception e1)
                    	{
                    		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
                    	}

                        if(connectThread != null)
                        {
                        	connectThread.quit();
                        	connectThread = null;
                        }
                        else
                        {
                        	BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                        }
                        
                        try
                        {
                        	context.unregisterReceiver(disconnectReceiver);
                        	connectReceiverRegistered = false;
                        }
                        catch(IllegalArgumentException e1)
                        {
                        	BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                        }
                        catch(Exception e1)
                        {
                        	BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
                        }

                        setStatus(0);
                        
                        if(setupThread!=null)
                        {
                            setupThread.closeSocket();
                            try{
                             setupThread.interrupt();
                            }catch(Exception e1)
                            {
                            	BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
                            }
                            
                            
                           setupThread = null;
                        }
                        try {
    						Thread.sleep(100);
						} catch (InterruptedException e1) {
    						e1.printStackTrace();
						}
                        BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");

                        lock.unlock();
                        return -2;
                    } 
                    // After an exception from createBond, setup is still started if the thread
                    // object exists.
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setStatus(1);
                }
            } else {
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
                setupThread.setDaemon(true);
                setupThread.start();
                setStatus(1);
            }
        }
        

		long timeStart = System.currentTimeMillis();
		
        // Waits up to connectTimeoutSec seconds, for example 60 * 1000 = 60000 ms, and returns
        // early if the condition is opened; the outcome is then read from setupSuccess, not from
        // this call.
        connectCondition.block(connectTimeoutSec*1000);
        // Closing the condition re-arms it so the next open call blocks again instead of passing
        // through at once.
        connectCondition.close();
		
		long timeEnd = System.currentTimeMillis();
		long timeElapsed = timeEnd - timeStart;
		
		// noDelay is cleared after every attempt, whether it succeeded or not.
		noDelay = false;
        // Only the pairing receiver is removed here. On success the disconnect receiver stays
        // registered.
        broadcastThread.quit();
        try
    	{
    		context.unregisterReceiver(pairingReceiver);
    	}
    	catch(IllegalArgumentException e)
    	{
    		BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
    	}
    	catch(Exception e)
    	{
    		BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--31--");
    	}
		
		if(setupSuccess)
		{
			// A user break is honoured even after setup succeeded; resources are released and -2
			// is returned.
			if(userBreak)
			{
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				
				closeResourceInner();
				
				lock.unlock();
				return -2;
			}
			
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// The control and unpack threads are started only after a successful setup.
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			
			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();
			
			try
	    	{
	    	    Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			// Once linkEstablished is true, later open calls return 0 at the top without resetting any
			// state.
			linkEstablished = true;
			ready = false;
			connectSucceeded = true;
			
	    	// Status runs 1 while setting up, 2 once connected and 0 after a failed attempt.
	    	setStatus(2);
	    	setupThread = null;
	    	
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			
			lock.unlock();
			return 0;
		}
		
    	BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+setupSuccess);
    	
    	if(connectThread != null)
       	{
        	connectThread.quit();
        	connectThread = null;
        }
        else
        {
        	BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
       	
       	try
        {
       		context.unregisterReceiver(disconnectReceiver);
        	connectReceiverRegistered = false;
        }
        catch(IllegalArgumentException e)
        {
        	BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
        }
        catch(Exception e)
        {
        	BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--32--");
        }
        
        // connectAborted is set before the setup thread is cancelled.
        connectAborted = true;
    	setStatus(0);
    	
    	
        if(setupThread!=null)
        {
        	// closeSocket runs on its own thread so this wait is bounded to 10 s by threadDone, and
        	// interrupt follows whether or not closeSocket has returned.
        	new Thread() {
				@Override
				public void run() {
					setupThread.closeSocket();
					threadDone.open();
				}
        	}.start();
        	threadDone.block(10000);
        	threadDone.close();
           try{
            setupThread.interrupt();
           }catch(Exception e)
           {
           	BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
           }
           setupThread = null;
        }
        
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
		lock.unlock();
		// With the default connectTimeoutSec of 60 the wait above lasts at most 60000 ms, so more
		// than 59000 ms elapsed means it ran out; that case returns -3, and every other failure
		// returns -2.
		if(timeElapsed > 59000)
			return -3;
		return -2;
	}	

	@Override
	public synchronized int openDeviceWithSetpin(String mac, String pin, CommunicationCallBack cb,
			CommunicationMode mode) {
		// The lock is held for the whole open, including waits of up to 40 s and connectTimeoutSec
		// seconds. Every return path must unlock it. The ack and data timeout tasks take the same
		// lock, so they stall until open returns.
		lock.lock();
		// Opening an already connected manager is a no-op that reports success.
		if (linkEstablished) {
			lock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + mac);
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			lock.unlock();
			return -3;
		}
		// Setting this first stops SearchCompleteHandler from calling discoverComplete for the
		// search being stopped here.
		searchComplete=true;
		stopSearchDevices();
		this.pinSupplied = true;
		this.pinCode = pin;
		this.macAddress = mac;
		this.callback = cb;
		this.ackReceived = false;
		this.retryCount = 0;
		this.resendAfterReconnectCount = 0;
		this.lastBondState = -1;
		this.bondFailed = false;
		pairCondition = new ConditionVariable();
		createBondCount = 0;
		userBreak = false;
		aborted = false;
		pairing = false;
		stateLock = new ReentrantLock();
		awaitingAclDisconnect = false;
		connectAborted = false;
		lrcError = false;
		closing = false;
		ackErrorCount = 0;
		lastCommand = -1;
		dataReady = false;
		// Cancels any pending scan timeout so ScanTimeoutTask does not call stopDiscovery during
		// the connect.
		if (scanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// Resets the receive parser under frameLock so the next byte is read as STX of a fresh
		// frame.
		synchronized (frameLock) {
			this.frameState = FrameState.STX;
			this.receiveBuffer.clear();
			this.sendBuffer.clear();
			this.frame = new CommFrame();
			this.lrc = 0;
		}

		// An address that fails Android's format check returns -1 before any adapter work.
		if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + mac);
			lock.unlock();
			return -1;
		}
		adapter = this.defaultAdapter;
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		this.remoteDevice = device;
		connectedDevice = device;
		if (!adapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread broadcastThreadEnable = new HandlerThread("BluetoothOPThread");
			broadcastThreadEnable.start();
			Handler broadcastHandlerEnable = new Handler(broadcastThreadEnable.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			try {
				// The receiver runs on its own looper thread, so it can still be delivered while
				// this thread blocks on enableCondition.
				context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null,
						broadcastHandlerEnable);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-4-");
				broadcastThreadEnable.quit();
				lock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
				broadcastThreadEnable.quit();
				lock.unlock();
				return -2;
			}

			if (!adapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					context.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException ie) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception c) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--33--");
				}
				broadcastThreadEnable.quit();
				lock.unlock();
				return -2;
			}
			// Waits up to 10 s for the state receiver. adapterEnabled, not the block result,
			// decides success. close() rearms the condition for the next open.
			enableCondition.block(10000);
			enableCondition.close();
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException ie) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception c) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--34--");
			}
			broadcastThreadEnable.quit();
			if (!adapterEnabled) {
				lock.unlock();
				return -2;
			}
		}
		// Discovery is cancelled before connecting, since an active scan slows connection
		// attempts.
		if (adapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter3.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority, so this receiver sees ordered pairing broadcasts before other
		// receivers.
		filter3.setPriority(Integer.MAX_VALUE);
		try {
			context.registerReceiver(pairingReceiver, filter3, null, broadcastHandler);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-4-");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		} catch (Exception e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--12--");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		}

		closeRequested = false;
		BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// disconnectReceiver and its flag are static and shared by all instances. Any stale
		// registration is dropped first; the exception raised when none exists is ignored.
		if (!connectReceiverRegistered) {
			try {
				context.unregisterReceiver(disconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ex) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--35--");
			}

			connectThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectThread.start();
			connectHandler = new Handler(connectThread.getLooper());
			IntentFilter filterLocal = new IntentFilter();
			filterLocal.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterLocal.setPriority(Integer.MAX_VALUE);
			try {
				context.registerReceiver(disconnectReceiver, filterLocal, null, connectHandler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-4-");
				broadcastThread.quit();
				try {
					context.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException ie) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception c) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				connectThread.quit();
				lock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--14--");
				broadcastThread.quit();
				try {
					context.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException ie) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception c) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				connectThread.quit();
				lock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}

		setupSuccess = false;
		setupThread = new SetupConnectionThread(device);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
		// Only a value of 0 skips bonding. The default of -1 takes the bonding path.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setStatus(1);
		} else {
			// A device already bonded skips createBond and connects at once.
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					boolean ret = ClsUtils.createBond(device.getClass(), device);
					if (!ret) {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						setStatus(1);
					} else {
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// Waits up to 40 s for the pairing receiver to open the condition. The
						// result is false on timeout. The field is then nulled, so only this call
						// can use this condition.
						boolean result = pairCondition.block(40000);
						pairCondition.close();
						pairCondition = null;
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							setupThread.setDaemon(true);
							setupThread.start();
							setStatus(1);
						} else {
							BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + result + ",creabBondCount="
									+ createBondCount);
							// This runs when bonding was requested but the device is still not
							// bonded. Without an active pairing, a 40 s timeout or at least 6
							// createBond attempts still lets the setup thread try, with
							// lastCommand set to 0. Any other case fails with -2.
							if (!pairing && !result) {
								lastCommand = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setStatus(1);
							} else if (!pairing && (createBondCount >= 6)) {
								lastCommand = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setStatus(1);
							} else {
								broadcastThread.quit();
								try {
									context.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException ie) {
									BluetoothLog.e("BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
								} catch (Exception c) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--37--");
								}
								if (connectThread != null) {
									connectThread.quit();
									connectThread = null;
								} else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}
								try {
									context.unregisterReceiver(disconnectReceiver);
									connectReceiverRegistered = false;
								} catch (IllegalArgumentException ex3) {
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--38--");
								}
								setStatus(0);
								if (setupThread != null) {
									setupThread.closeSocket();
									SetupConnectionThread thread_temp = setupThread;
									try {
										thread_temp.interrupt();
									} catch (Exception ne) {
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ne);
									}
									setupThread = null;
								}

								try {
									Thread.sleep(100);
								} catch (InterruptedException e3) {
									e3.printStackTrace();
								}
								BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
								lock.unlock();
								return -2;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
					// Only when setupThread is null does a createBond exception end the open with
					// -2. Otherwise the setup thread is started anyway.
					if (setupThread == null) {
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--4--");
						broadcastThread.quit();
						try {
							context.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException ie) {
							BluetoothLog.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
						} catch (Exception c) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--37--");
						}
						if (connectThread != null) {
							connectThread.quit();
							connectThread = null;
						} else {
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}
						try {
							context.unregisterReceiver(disconnectReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException ex4) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						} catch (Exception ex) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--38--");
						}
						setStatus(0);
						if (setupThread != null) {
							setupThread.closeSocket();
							SetupConnectionThread thread_temp = setupThread;
							try {
								thread_temp.interrupt();
							} catch (Exception ne) {
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ne);
							}
							setupThread = null;
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e3) {
							e3.printStackTrace();
						}

						BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
						lock.unlock();
						return -2;
					} else {
						setupThread.setDaemon(true);
						setupThread.start();
						setStatus(1);
					}
				}
			} else {
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				setStatus(1);
			}
		}

		// Elapsed time of the connect wait, used below to tell a full timeout from an early
		// failure.
		long connectBlockTime = System.currentTimeMillis();
		// With the default of 60, this waits at most 60000 ms.
		connectCondition.block(connectTimeoutSec * 1000);
		connectCondition.close();
		connectBlockTime = System.currentTimeMillis() - connectBlockTime;
		noDelay = false;
		broadcastThread.quit();
		try {
			context.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException ie) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		} catch (Exception c) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--39--");
		}
		// setupSuccess is cleared before the setup thread starts, so a false value here means the
		// setup did not report success within the wait.
		if (setupSuccess) {
			// A user break during setup is reported as failure even though the link came up, and
			// its resources are released.
			if (userBreak) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
				closeResourceInner();
				lock.unlock();
				return -2;
			} else {
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				ctrlThread = new CtrlThread();
				ctrlThread.start();
				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackDataThread();
				unpackThread.start();
				try {
					// Gives the control and unpack threads 100 ms to start before the link is
					// reported as connected.
					Thread.sleep(100);
				} catch (InterruptedException e3) {
					e3.printStackTrace();
				}
				linkEstablished = true;
				ready = false;
				connectSucceeded = true;
				// Status 2 follows the 1 set when the setup thread started. Failure paths reset it
				// to 0.
				setStatus(2);
				setupThread = null;
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
				lock.unlock();
				return 0;
			}

		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + setupSuccess);
			if (connectThread != null) {
				connectThread.quit();
				connectThread = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try {
				context.unregisterReceiver(disconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ex2) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception c) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--40--");
			}
			connectAborted = true;
			setStatus(0);

			// closeSocket runs on a helper thread and the wait is capped at 10 s, so a cancel that
			// hangs cannot keep open, and the lock it holds, blocked forever.
			if (setupThread != null) {
				new Thread() {
					@Override
					public void run() {
						setupThread.closeSocket();
						threadDone.open();
					}
				}.start();
				threadDone.block(10000);
				threadDone.close();
				SetupConnectionThread thread_temp = setupThread;
				try {
					thread_temp.interrupt();
				} catch (Exception ne) {
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ne);
				}
				setupThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}

			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			lock.unlock();
			// a wait close to the full timeout is reported as its own error code
			if (connectBlockTime > 59000) {
				return -3;
			}

			return -2;
		}

	}
	
	@Override
	public synchronized int openDevice(String mac, CommunicationCallBack callback,
			CommunicationMode mode) {
		lock.lock();
		// A second open while connected returns 0 at once, without checking that mac or mode match
		// the existing link.
		if (linkEstablished) {
			lock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + mac);
		
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			lock.unlock();
			return -3;
		}
		// Marking the search complete before stopping it keeps SearchCompleteHandler from calling
		// discoverComplete for the search that this open cuts short.
		searchComplete = true;
		// Per-open state is reset here, so nothing is left over from a previous failed or aborted
		// attempt.
		CommunicationManagerBase.stopSearchDevices();
		macAddress = mac;
		this.callback = callback;
		ackReceived = false;
		retryCount = 0;
		resendAfterReconnectCount = 0;
		lastBondState = -1;
		bondFailed = false;
		pairCondition = new ConditionVariable();
		createBondCount = 0;
		userBreak = false;
		aborted = false;
		pairing = false;
		stateLock = new ReentrantLock();
		awaitingAclDisconnect = false;
		connectAborted = false;
		lrcError = false;
		closing = false;
		ackErrorCount = 0;
		lastCommand = -1;
		dataReady = false;
		if(scanTimeoutTimer != null){
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// The frame parser starts each connection at STX with empty buffers and a zero LRC.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frame = new CommFrame();
			lrc = (byte) 0;
		}
		
		/*
		 * 检测蓝牙地址是否合法
		 */
		if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
			BluetoothLog.e("BluetoothCommManager","bluetooth device is not legal,"+mac);
			lock.unlock();
			return -1;
		}
		// defaultAdapter must already have been set by AdapterHandler. getRemoteDevice is called
		// on it without a null check.
		adapter = defaultAdapter;
		final BluetoothDevice tempDevice = adapter.getRemoteDevice(mac);
		remoteDevice = tempDevice;
        connectedDevice = tempDevice;		
		
		/*
		 * 若蓝牙未打开，则打开蓝牙设备
		 */
		if (!adapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread handlerThreadEnable = new HandlerThread("BluetoothOPThread");
			handlerThreadEnable.start();
	        Handler enableHandler = new Handler(handlerThreadEnable.getLooper());
	        try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
	        try {
				context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, enableHandler);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-5-");
				handlerThreadEnable.quit();
				lock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--15--");
				handlerThreadEnable.quit();
				lock.unlock();
				return -2;
			}
			if (!adapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					context.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException ex) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception ex2) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--41--");
				}
				handlerThreadEnable.quit();
				lock.unlock();
				return -2;
			}
			enableCondition.block(10*1000);
			enableCondition.close();
			try {
				 context.unregisterReceiver(stateReceiver);
			 } catch (IllegalArgumentException ex) {
				 BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			 } catch (Exception ex2) {
				 BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--42--");
			 }
			handlerThreadEnable.quit();
		    if(!adapterEnabled){
		    	lock.unlock();
		    	return -2;
			}
		}
		
		if(adapter.isDiscovering()){
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter pairFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);pairFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Maximum priority lets this receiver see pairing requests and bond changes ahead of
		// lower-priority receivers.
		pairFilter.setPriority(Integer.MAX_VALUE);
		try {
			context.registerReceiver(pairingReceiver, pairFilter, null, broadcastHandler);
		} catch (IllegalStateException e4) {
			e4.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-5-");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		} catch (Exception e3) {
			e3.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		}
		
		closeRequested = false;	
		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// connectReceiverRegistered is static, so the disconnect receiver is registered once
		// across all instances. The unregister first clears any registration left behind before
		// the flag was set.
		if(!connectReceiverRegistered){
			 try {
				context.unregisterReceiver(disconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e4) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered" + "--8--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--43--");
			}
			connectThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectThread.start();
			connectHandler = new Handler(connectThread.getLooper());
			IntentFilter connectFilter = new IntentFilter();connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			connectFilter.setPriority(Integer.MAX_VALUE);
			try {
				context.registerReceiver(disconnectReceiver, connectFilter, null, connectHandler);
			} catch (IllegalStateException e4) {
				e4.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-5-");
				broadcastThread.quit();
				try {
					context.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
				}
				connectThread.quit();
				lock.unlock();
				return -2;
			} catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
					try {
						context.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
					} catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
					}
				connectThread.quit();
				lock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}	
		setupSuccess = false;
		setupThread = new SetupConnectionThread(tempDevice);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
        adapter.cancelDiscovery();	
		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		// With needPair set to 0, bonding is skipped entirely and the setup thread connects
		// straight away.
		if(needPair == 0){
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			// setDaemon must come before start, because calling it on a running thread throws
			// IllegalThreadStateException.
			setupThread.setDaemon(true);
			setupThread.start();
			setStatus(1);
		}else{
			if(tempDevice.getBondState() == BluetoothDevice.BOND_NONE){
				bondedLastTime = false;
				try {
					// If createBond returns false, the connection is still attempted without
					// waiting for pairing.
					if(!ClsUtils.createBond(tempDevice.getClass(), tempDevice)){
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						setStatus(1);
					}else{
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// Waits up to 40 s for pairCondition to be opened. A fresh condition is
						// created on each open and is dropped after this wait.
						boolean ret = pairCondition.block(40*1000);
						pairCondition.close();
						pairCondition = null;
						if(tempDevice.getBondState() == BluetoothDevice.BOND_BONDED){
							 setupThread.setDaemon(true);
							 setupThread.start();
							 setStatus(1);
						}else{
						     BluetoothLog.d("BluetoothCommManager","pairing="+pairing+",block ret="+ret+",creabBondCount="+createBondCount);
						     // Not bonded and no pairing activity within 40 s: the setup thread
						     // connects anyway, with lastCommand set to 0.
						     if(!pairing && !ret){
							      lastCommand = (short) 0;
							      setupThread.setDaemon(true);
							      setupThread.start();
							      setStatus(1);
						     }else{
						          // Pairing did not complete. If a pairing request was seen, or
						          // fewer than 6 bond attempts were counted, everything opened so
						          // far is torn down and -2 is returned. Otherwise the setup
						          // thread still tries to connect, with lastCommand set to 0.
						          if(pairing || createBondCount < 6){
						        	  broadcastThread.quit();
						        	  try {
						        		  context.unregisterReceiver(pairingReceiver);
						        	  } catch (IllegalArgumentException e2) {
						        		  BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						        	  } catch (Exception e1) {
						        		  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
						        	  }
						        	  if(connectThread != null){
						        		  connectThread.quit();
						        		  connectThread = null;
						        	  }else{
						        		  BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						        	  }
						        	  try {
						        		  context.unregisterReceiver(disconnectReceiver);
						        		  connectReceiverRegistered = false;
						        	  } catch (IllegalArgumentException e4) {
						        		  BluetoothLog.w("BluetoothCommManager", "Receiver not registered" + "--133--");
						        	  } catch (Exception e3) {
						        		  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
						        	  }
						        	  setStatus(0);
						        	  if(setupThread != null){
						        		  setupThread.closeSocket();
						        		  SetupConnectionThread thread_temp = setupThread;
						        		  try{
						        			  thread_temp.interrupt();
						        		  }catch(Exception e5){
						        			  BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e5);
						        		  }
						        		  setupThread = null;
						        	  }
						        	  try {
						        		  Thread.sleep(100);
						        	  } catch (InterruptedException e1) {
						        		  e1.printStackTrace();
						        	  }
						        	  BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
						        	  lock.unlock();
						        	  return -2;
						          }
						          lastCommand = (short) 0;
						          setupThread.setDaemon(true);
						          setupThread.start();
						          setStatus(1);
						     }
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// setupThread was assigned before the bond attempt, so after an exception the
					// setup thread is normally still started.
					BluetoothLog.e("BluetoothCommManager","Exception e--ClsUtils.createBond fail.");
					if(setupThread == null){
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
						broadcastThread.quit();
						try {
							context.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e2) {
							BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
						}
						if(connectThread != null){
						   connectThread.quit();
						   connectThread = null;
						}else{
						   BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}
						try {
							context.unregisterReceiver(disconnectReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException e4) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered" + "--133--");
						} catch (Exception e3) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
						}
						setStatus(0);
						if(setupThread != null){
							setupThread.closeSocket();
							SetupConnectionThread thread_temp = setupThread;
							try{
								thread_temp.interrupt();
							}catch(Exception e5){
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e5);
							}
							setupThread = null;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
			            BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
			            lock.unlock();
			            return -2;
					}
					setupThread.setDaemon(true);
					setupThread.start();
					setStatus(1);
				}
			}else{
				// The device was already bonded, so pairing is skipped.
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
				setupThread.setDaemon(true);
		        setupThread.start();
		        setStatus(1);
			}
		}
		
		long time = System.currentTimeMillis();
		// Waits up to connectTimeoutSec seconds for the setup thread to signal connectCondition.
		// The elapsed time decides the return code at the end.
		connectCondition.block(connectTimeoutSec*1000);
		connectCondition.close();
		time = System.currentTimeMillis() - time;
	    noDelay = false;
				
		// The pairing receiver and its thread are released after the connect wait on every path.
		// The disconnect receiver stays registered only on success.
		broadcastThread.quit();
		try {
			context.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e2) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		} catch (Exception e1) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--47--");
		}
		if (setupSuccess) {
			// Setup succeeded, but a user break arrived during the wait, so the new connection is
			// closed again.
			if (userBreak) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				lock.unlock();
				return -2;
			} else {
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				// The control and unpack threads are started before linkEstablished and status 2 are
				// set. The 100 ms pause gives them time to start running first.
				ctrlThread = new CtrlThread();
				ctrlThread.start();
				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackDataThread();
				unpackThread.start();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				linkEstablished = true;
				ready = false;
				connectSucceeded = true;
				setStatus(2);				
				setupThread = null;
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			}
			lock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+setupSuccess);
			if(connectThread != null){
				connectThread.quit();
				connectThread = null;
			}else{
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try {
				context.unregisterReceiver(disconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e4) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered" + "--133--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--48--");
			}
			connectAborted = true;
			// Status 0 after a failure. Status 1 while the setup thread runs, and status 2 once
			// the connection succeeds.
			setStatus(0);
			if(setupThread != null){
				// closeSocket runs on its own thread, so a cancel that blocks can hold up openDevice
				// for at most 10 s, not forever. After that wait the setup thread is interrupted
				// whether or not the cancel finished.
				Thread thread = new Thread() {
					@Override
					public void run() {
						setupThread.closeSocket();
						threadDone.open();
					}
				};
				thread.start();
				threadDone.block(10*1000);
				threadDone.close();
				SetupConnectionThread thread_temp = setupThread;
				try{
					thread_temp.interrupt();
				}catch(Exception e5){
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e5);
				}
				setupThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
		}
		lock.unlock();
		// The connect wait above lasts connectTimeoutSec seconds, so a wait that ran past 59 s
		// counts as a timeout and returns -3; any earlier failure returns -2. With the default of
		// 60 s, a wait that ends at about 60000 ms gives -3, and a failure reported after 5000 ms
		// gives -2.
		if(time>59000){
			return -3;
		}else{
		    return -2;
		}
    }

	private synchronized int openForReconnect(String identifiers) {
		int wait_time =0;
		// Every return path below unlocks this lock by hand, with no finally block, so any new
		// early return must call lock.unlock() first.
		lock.lock();
		int result = -1;
		long time = 0;
		IntentFilter filter;
		// An open link returns 0 at once without resetting any state.
		if (linkEstablished) {
			result = 0;
			lock.unlock();
			return result;
		}
		BluetoothLog.w("BluetoothCommManager","openDeviceForReconnect(String identifiers)");
		BluetoothLog.w("BluetoothCommManager","mac=" + identifiers);
		// Parser and buffers are reset under frameLock, the same lock the frame state is
		// guarded by, so no reader sees a half-reset frame.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frame = new CommFrame();
			lrc = 0;
		}
		lastBondState = -1;
		bondFailed = true;
		aborted = false;
		stateLock = new ReentrantLock();
		awaitingAclDisconnect = false;
		connectAborted = false;
		lrcError = false;
		ackErrorCount = 0;
		lastCommand = -1;
		dataReady = false;
		// An invalid MAC returns -1; every other failure in this method returns -2 or -3.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager",
					"bluetooth device is not legal,"	+ identifiers);
			lock.unlock();
			return result;
		}
		// defaultAdapter is only set when AdapterHandler handles message 1, so that message
		// must be handled before this call.
		adapter = defaultAdapter;
		BluetoothDevice remoteDevice = adapter.getRemoteDevice(identifiers);
		connectedDevice = remoteDevice;
		if (!adapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread broadcastThreadtemp = new HandlerThread(
					"BluetoothOPThread");
			broadcastThreadtemp.start();
			Handler broadcastHandlertemp = new Handler(
					broadcastThreadtemp.getLooper());
			try {
				// Gives the new HandlerThread time to start before the receiver is bound to its
				// looper.
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			try {
				context.registerReceiver(stateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null,
						broadcastHandlertemp);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--1-6-");
				broadcastThreadtemp.quit();
				lock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--18--");
				broadcastThreadtemp.quit();
				lock.unlock();
				return -2;
			}

			// If enable() is refused, the state receiver and its thread are removed before
			// returning.
			if (!adapter.enable()) {
				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					context.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--49--");
				}
				broadcastThreadtemp.quit();
				lock.unlock();
				return -2;
			}
			// Waits at most 10 s; the result is taken from adapterEnabled, which is still unset if
			// the condition never opens.
			enableCondition.block(10*1000);
			enableCondition.close();

			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--50--");
			}

			broadcastThreadtemp.quit();
			
			if (!adapterEnabled) {
				lock.unlock();
				return -2;
			}

		}
		
		if (adapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		// This thread carries pairing broadcasts for this call only; it is quit after setup.
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		// Highest priority so this receiver gets an ordered pairing broadcast before other
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			context.registerReceiver(pairingReceiver, filter, null,
					broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"IllegalStateException--2-6-");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--19--");
			broadcastThread.quit();
			lock.unlock();
			return -2;
		}
		closeRequested = false;

		BluetoothLog.w("BluetoothCommManager",
				"opendeviceForReconnect()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		// A stale registration is removed first; unregisterReceiver throws
		// IllegalArgumentException when nothing is registered, which is logged and ignored.
		if (!connectReceiverRegistered) {
			try {
				context.unregisterReceiver(disconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--10--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--51--");
			}

			// The disconnect receiver and its thread outlive this call and are removed only on
			// setup failure here.
			connectThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			connectThread.start();
			connectHandler = new Handler(connectThread.getLooper());

			filter = new IntentFilter();
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filter.setPriority(Integer.MAX_VALUE);
			try {
				context.registerReceiver(disconnectReceiver, filter, null,
						connectHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-6-");
				// If the disconnect receiver cannot be registered, the pairing receiver registered
				// above is removed too.
				broadcastThread.quit();
				try {
					context.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--52--");
				}
				connectThread.quit();
				lock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--20--");
				broadcastThread.quit();
				try {
					context.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--52--");
				}
				connectThread.quit();
				lock.unlock();
				return -2;
			}

			connectReceiverRegistered = true;
		}
		setupSuccess = false;
		// Daemon thread, so a connect attempt that hangs does not keep the process alive.
		setupThread = new SetupConnectionThread(remoteDevice);
		setupThread.setDaemon(true);
		setupThread.start();
						
		setStatus(1);
		time = System.currentTimeMillis();
		wait_time = connectTimeoutSec * 1000;
		// Waits up to connectTimeoutSec seconds, 60 s giving 60000 ms, for SetupConnectionThread to
		// open the condition; close() re-arms it for the next call.
		connectCondition.block(wait_time);
		connectCondition.close();		
		time = System.currentTimeMillis() - time;

		// The pairing receiver and its thread live only for the setup window and are removed on
		// both success and failure.
		broadcastThread.quit();
		try {
			context.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager",
					"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--53--");
		}

		if (setupSuccess) {
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			BluetoothLog.e("BluetoothCommManager",
					"creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			// linkEstablished is set only after both worker threads are started, so the early
			// return at the top never sees a half-started link.
			linkEstablished = true;
			ready = false;
			connectSucceeded = true;
			setupThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			setStatus(2);
			result = 0;
		} else {
			BluetoothLog.e("BluetoothCommManager",
					"mSetupConnectionSuccess=" + setupSuccess);
			if (connectThread!=null)
			{
				connectThread.quit();
				connectThread = null;
			}else
			{
				BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
			}
			
			try {
				context.unregisterReceiver(disconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--133--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--54--");
			}

			// Marks the attempt as aborted before the setup thread is cancelled.
			connectAborted = true;
			setStatus(0);
			if (setupThread != null) {
				// closeSocket() runs on its own thread so that a cancel that hangs holds this method
				// for at most the 10 s wait below.
				Thread thread_temp = new Thread() {
					public void run() {
						setupThread.closeSocket();
						threadDone.open();
					}
				};
				thread_temp.start();
				threadDone.block(10 * 1000);
				threadDone.close();
				try {
					setupThread.interrupt();
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager",
							"Exception-1-thread_temp.interrupt Exception:" + e2);
				}
				setupThread = null;
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			result = -2;
			// With the default connectTimeoutSec of 60 the wait above lasts up to 60000 ms, so an
			// elapsed time over 59000 ms counts as a timeout and gives -3; a shorter failure gives
			// -2.
			if (time > 59000L)
				result = -3;
		}
		lock.unlock();
		return result;
	}

	@Override
	public void downLoad(String path, DownloadCallback dlCB){
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "downLoad(path, dlCB) begin");
		// Early rejections report through pendingCallback, so a download already running
		// keeps its own downloadCallback, which is replaced only after both checks pass.
		pendingCallback = dlCB;
		downloadSuspendRequested = false;
		if (!linkEstablished) {
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			// Errors are reported on a new thread, so the callback may run after this method has
			// returned.
			new Thread() {
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}.start();
			return;
		}
		if (downloading) {
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(DOWNLOAD_ERROR_IS_DOWNLOADING_STATE);
					}
				}
			}.start();
			return;
		}

		// A fresh condition each call, so an open from an earlier download cannot end this wait
		// early.
		downloadCondition = new ConditionVariable();
		downloadCallback = dlCB;
		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		downloadIdle = false;
		downloadAckPending = false;
		downloadOffset = 0;

		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "filePath=" + path);

		if (!abroadVersion) {
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "bAbroadVersion=false,old protocal");
			prepareDownload(path, dlCB);
			return;
		}

		downloadBuffer.clear();
		// A one-byte 0x80 probe decides the protocol: a reply goes on to downloadFile, while
		// DOWNLOAD_TIMEOUT falls back to prepareDownload.
		downloadBuffer.add((byte) 0x80);
		downloadAckPending = false;
		downloadIdle = true;
		downloadOffset = 0;
		// Cleared so that bytes from an earlier reply cannot be read as the reply to this probe.
		for(int i=0; i<downloadReplyBuffer.length; i++){
			downloadReplyBuffer[i]=0;
		}
		
		int ret = downloadSendData(downloadBuffer, 2000);
		if (ret < 0) {
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						if (!linkEstablished) {
							// -11 when the link dropped during the send, -3 for any other send
							// failure.
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						} else {
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "mDownLoadCondition block");
		// Waits up to 10 s for the reply; downloadState afterwards selects the branch below.
		downloadCondition.block(10000); 
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "mDownloadState=" + downloadState);
		switch (downloadState) {
		case DOWNLOAD_RECEIVE:
			// Both reply bytes are read below, so fewer than two bytes is an error.
			if (downloadOffset < 2) {
				BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "downloadRcvLen==0");
				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}

			int tmpRcv1 = downloadReplyBuffer[0];
			int tmpRcv2 = downloadReplyBuffer[1];

			if ((tmpRcv1 != (byte) 0x80) && (tmpRcv2 != 0x01)) {
				BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				return;
			}
			downloadFile(path, dlCB);
			return;
			
		case DOWNLOAD_TIMEOUT :			
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "old protocal");
			prepareDownload(path, dlCB);
			return;			
			
		case DOWNLOAD_ERROR :
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "DOWNLOAD_ERROR");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;

		default:			
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "default--DOWNLOAD_ERROR");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
			
		}
	}
	
	/**
	 * Rejects with -6 when not connected and -7 while a download is running; only the old protocol
	 * path is taken here.
	 */
	public void downLoad(String path, DownloadCallback dlCB, String hardcfg){
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad(path, dlCB, hardcfg) begin");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + path + ",hardcfg=" + hardcfg);
		pendingCallback = dlCB;
		downloadSuspendRequested = false;
		if (!linkEstablished) {
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}.start();
			return;
		}
		if (downloading) {
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(DOWNLOAD_ERROR_IS_DOWNLOADING_STATE);
					}
				}
			}.start();
			return;
		}

		downloadCondition = new ConditionVariable();
		downloadCallback = dlCB;
		downloading = true;

		if (!abroadVersion) {
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "bAbroadVersion=false,old protocal");
			startDownload(path, dlCB, hardcfg);
			return;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "no support");
		return;
	}

	/**
	 * Sends the file at filepath to the connected device in this order: an optional buffer clear,
	 * a CRC and size handshake, a 0x06 0x42 start, the file in 4096-byte bags of 1024-byte frames,
	 * then the end frame. It blocks the caller until done, and results reach the callback only on
	 * new threads. Error codes are -6 not connected, -4 file not found, -5 read, size or close
	 * failure, -1 under 16 bytes or no "LANDI-UNS" tag, -16 buffer clear failed, -3 handshake
	 * failed, -11 disconnected when a send fails, -12 frame acknowledgement timeout, -14 or -15
	 * stopped by downloadRetry, and -100 other transfer or end failures. Every exit resets the
	 * download fields and sets DOWNLOAD_END.
	 */
	private void downloadFile(final String filepath, final DownloadCallback callback) {
		// Stored before the connection check because downloadCallback is assigned only after it,
		// so the not-connected error goes through pendingCallback.
		this.pendingCallback = callback;
		if (!this.linkEstablished) {
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine() + "Device is not open");

			//重置状态
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			//回调外部，提示错误
			new Thread() {
				@Override
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}.start();
			return;
		}

		downloadCallback = callback;

		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		downloadIdle = false;
		downloadAckPending = false;
		downloadOffset = 0;
		for (int i = 0; i < downloadReplyBuffer.length; i++) {
			downloadReplyBuffer[i] = 0;
		}
		int readLen = 0;

		int fileSize = 0;
		int fileType = 0x03;
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine() + "filePath=" + filepath);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filepath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "downLoad FileNotFoundException--1");

			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					// Each callback thread reads the callback field when it runs, so the error
					// reaches whatever callback is current at that moment.
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
					}
				}
			}.start();
			return;
		}

		try {
			// available() is taken as the whole file length. The read below must return exactly
			// that many bytes, or the download fails with -5.
			fileSize = fis.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "downLoad IOException--1");

			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -5;
			try {
				fis.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}

		byte[] fileDataTemp = new byte[fileSize];
		try {
			readLen = fis.read(fileDataTemp);
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine() + "is.read failed--IOException--");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -5;
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}
		if (readLen != fileSize) {
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine() + "file size!=readLen,size="
							+ fileSize + ",readLen=" + readLen);
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -5;
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}
		// The first 16 bytes are read as the file-type tag, so shorter files are rejected here
		// with -1. An empty file reads 0 of 0 bytes, passes the length check and is also rejected
		// here.
		if (fileSize < 16) {
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine() + "fileLen<16, no surport this file");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -1;
			try {
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}
		try {
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine()
							+ "is.close() failed--IOException--11--");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -5;
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}

		byte[] fileData = fileDataTemp;
		byte[] fileTypeBuff = new byte[16];
		for (int i = 0; i < 16; i++) {
			fileTypeBuff[i] = fileData[i];
		}
		String fileTypeString;
		try {
			// The tag must contain "LANDI-UNS" somewhere in the first 16 bytes decoded as UTF-8.
			// Any other file ends with -1.
			fileTypeString = new String(fileTypeBuff, "UTF-8");
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "fileTypeString="+fileTypeString);
			if (fileTypeString == null) {
				fileType = 3;
			}else if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "file is UNS file");
				fileType = 0x03;
			} else  {
				BluetoothLog.e("BluetoothCommManager",
						Util.getMethodLine()
								+ "no surport type");
				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				int errorState = -1;
				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(errorState);
						}
					}
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine()
							+ "UnsupportedEncodingException");
		}

		if (clearRequested){
			BluetoothLog.d("BluetoothCommManager",
					Util.getMethodLine()
							+ "clear device buffer");
			downloadBuffer.clear();
			// Buffer-clear command 0x30 0x43. It is sent only when clearRequested is set, and
			// always before the handshake.
			downloadBuffer.add((byte)0x30);
			downloadBuffer.add((byte)0x43);
			downloadOffset = 0;
			for (int i = 0; i < downloadReplyBuffer.length; i++) {
				downloadReplyBuffer[i] = 0;
			}
			downloadAckPending = false;
			downloadIdle = true;
			if (downloadSendData(downloadBuffer, 10000) < 0) {
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				clearRequested = false;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							if(!linkEstablished){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							}else {
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
							}
						}
					}
				}.start();
				return;
			}
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "mDownLoadCondition block");
			// Waits up to 10 s. close() re-arms the condition so the next block() waits again
			// instead of returning at once. downloadCondition starts null and must be set before a
			// download reaches here.
			downloadCondition.block(10000);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "mDownloadState="+downloadState);
			// After the wait, only DOWNLOAD_RECEIVE lets the clear step continue. A timeout, an
			// error or any other state ends the download with -16.
			if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
				switch (downloadState) {
					case DOWNLOAD_TIMEOUT:
						BluetoothLog.e("BluetoothCommManager",
								Util.getMethodLine()
										+ "DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						clearRequested = false;

						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
								}
							}
						}.start();
						return;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager",
								Util.getMethodLine()
										+ "DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						clearRequested = false;

						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
								}
							}
						}.start();
						return;
					default:
						BluetoothLog.e("BluetoothCommManager",
								Util.getMethodLine()
										+ "default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						clearRequested = false;

						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
								}
							}
						}.start();
						return;
				}
			}

			// The device confirms the buffer clear with 0x30 0x05.
			if (downloadReplyBuffer[0] != 0x30 || downloadReplyBuffer[1] != 0x05) {
				BluetoothLog.e("BluetoothCommManager",
						Util.getMethodLine()
								+ "clear device buf failed");

				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearRequested = false;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}
				}.start();
				return;
			}
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "clear device buf successful");
		}

		// HandShake
		byte cac_uns_CRC16_hi = 0x00;
		byte cac_uns_CRC16_low = 0x00;
		short cac_uns_CRC16 = 0x00;

		CRC16 crc = new CRC16();
		// CRC16 over the whole file. It is split into high and low bytes for the handshake and for
		// comparing against the device's reply.
		cac_uns_CRC16 = crc.getCrc(fileData);
		cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0x000000FF);
		cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0x000000FF);
		int maxBagLen = 4096;
		int singleFrameLen = 1024;
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff)
						+ ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff)
						+ ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));

		// Number of 4096-byte bags, rounded up: 5000 bytes gives 2, and 4096 bytes gives 1.
		int totalframe = (fileSize + maxBagLen - 1) / maxBagLen;
		// Handshake command: 0x70, CRC high, CRC low, then the file size big-endian in four bytes,
		// so 5000 bytes is sent as 00 00 13 88. Only the first seven bytes of this 20-byte array
		// are sent.
		byte[] downloadFileParam = new byte[20];
		downloadFileParam[0] = 0x70;
		downloadFileParam[1] = cac_uns_CRC16_hi;
		downloadFileParam[2] = cac_uns_CRC16_low;
		downloadFileParam[3] = (byte) ((fileSize >> 24) & 0x000000FF);
		downloadFileParam[4] = (byte) ((fileSize >> 16) & 0x000000FF);
		downloadFileParam[5] = (byte) ((fileSize >> 8) & 0x000000FF);
		downloadFileParam[6] = (byte) (fileSize & 0x000000FF);
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "size="+fileSize
						+ ",data[3]=" + (downloadFileParam[3] & 0xff)
						+ ",data[4]=" + (downloadFileParam[4] & 0xff)
						+ ",data[5]=" + (downloadFileParam[5] & 0xff)
						+ ",data[6]=" + (downloadFileParam[6] & 0xff));

		downloadBuffer.clear();
		for (int i = 0; i < 7; i++) {
			downloadBuffer.add(downloadFileParam[i]);
		}
		downloadOffset = 0;
		for (int i = 0; i < downloadReplyBuffer.length; i++) {
			downloadReplyBuffer[i] = 0;
		}
		downloadAckPending = false;
		downloadIdle = true;
		// A negative return from downloadSendData counts as a send failure. -11 is reported if the
		// link has dropped, and -3 otherwise.
		if (downloadSendData(downloadBuffer, 10000) < 0) {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						if(!linkEstablished){
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						}else{
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownLoadCondition block");
		downloadCondition.block(10000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownloadState="+downloadState);
		if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
		}else {
			switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}.start();
					return;
			}
		}

		// Handshake reply layout: 0x70, then the device's CRC high and low bytes, then a frame
		// number in bytes 3 and 4.
		if (downloadReplyBuffer[0] != 0x70) {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "hand shake failed,tmprcv!=0x70");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}
		byte rcv_CRC16_hi = downloadReplyBuffer[1];
		byte rcv_CRC16_low = downloadReplyBuffer[2];
		int tmprcv = 0;
		// The frame number is big-endian in bytes 3 and 4. The mask drops sign extension: byte
		// 0x81 gives -127*256 = 0xFFFF8100, masked to 0x8100, and byte 4 = 0x02 then gives 0x8102.
		tmprcv = (int) (downloadReplyBuffer[3] * 256 & 0x0000ff00);
		tmprcv += (int) (downloadReplyBuffer[4] & 0x000000ff);
		int rcvFrameno = tmprcv;
		// A reported frame number of 0xFFFF is read as 0, so the resume check skips nothing.
		if (tmprcv == 0x0000ffff) {
			rcvFrameno = 0;
		}
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "rcv_CRC16_hi = " + rcv_CRC16_hi
						+ ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno="
						+ rcvFrameno);

		int needDownload = 0;
		// Bags below rcvFrameno are skipped only when the device reports the same CRC as this
		// file. Any mismatch resends the whole file from bag 0.
		if (cac_uns_CRC16_hi == rcv_CRC16_hi && cac_uns_CRC16_low == rcv_CRC16_low) {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "receive crc==send crc");
		} else {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "receive crc!=send crc");
			needDownload = 1;
		}

		downloadBuffer.clear();
		downloadBuffer.add((byte) 0x06);
		downloadBuffer.add((byte) 0x42);
		downloadOffset = 0;
		for (int i = 0; i < downloadReplyBuffer.length; i++) {
			downloadReplyBuffer[i] = 0;
		}
		downloadAckPending = false;
		downloadIdle = true;
		if (downloadSendData(downloadBuffer, 10000) < 0) {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						if(!linkEstablished){
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						}else{
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
			}.start();

			return;
		}
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownLoadCondition block");
		downloadCondition.block(10000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownloadState="+downloadState);
		if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
		} else {
			switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}.start();
					return;
			}
		}

		// The device must echo 0x06 0x42 (ASCII "B") before any file data is sent.
		if (downloadReplyBuffer[0] == 0x06 && downloadReplyBuffer[1] == 0x42) {
			try {
				// 100 ms pause between the echo and the first data frame.
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "downLoad IOException");
				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}
				}.start();
				return;
			}

			// Download
			byte[] fileSegment = new byte[singleFrameLen];
			byte[] sendData = new byte[singleFrameLen + 4];
			int sendLen = 0;
			int sendLeft = fileSize;
			int i = 0;
			for (i = 0; i < totalframe; i++) {
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "totalFrame="+totalframe+",rcvFrameno="+rcvFrameno+",i="+i);

				for (int m = 0; m < maxBagLen; m += singleFrameLen) {
					// downloadSuspendRequested is checked before every frame. When it is set, the transfer
					// stops there: sendDownloadStart() returning 0 reports -14 and anything else
					// reports -15. The flag is then cleared.
					if (downloadSuspendRequested) {
						int state = 0;
						state = sendDownloadStart();
						if (state == 0) {
							BluetoothLog.w("BluetoothCommManager",
									Util.getMethodLine()
											+ "downLoadSuspend ok");

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_OK);
									}
								}
							}.start();
						} else {
							BluetoothLog.e("BluetoothCommManager",
									Util.getMethodLine()
											+ "downLoadSuspend failed");

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_FAILED);
									}
								}
							}.start();
						}

						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadSuspendRequested = false;
						return;
					}

					int h = 0;
					int segmentLen;
					// Once the file is used up, segmentLen is 0, and the remaining slots of the
					// last bag still go out as 4-byte header-only frames flagged 0x80.
					if (sendLeft > singleFrameLen) {
						segmentLen = singleFrameLen;
					} else {
						segmentLen = sendLeft;
					}
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "h="+h+",sendLen="+sendLen+",sendLeft="+sendLeft);

					int k = 0;
					for (k = 0; k < segmentLen; k++) {
						fileSegment[k] = fileData[k + sendLen];
					}

					// sendLen and sendLeft advance before the resume check below, so frames that
					// are skipped still move the file offset and a resumed transfer continues at
					// the right byte.
					int reallen = k;
					sendLen += reallen;
					sendLeft = fileSize - sendLen;
					// when the CRC matches, frames before rcvFrameno are not sent again
					if (needDownload == 0 && i < rcvFrameno) {
						continue;
					}
					// Four-byte frame header. Bytes 0 and 1 hold the bag index i big-endian (i =
					// 300 gives 0x01, 0x2C; above 65535 the index wraps). Byte 2 is the flag set
					// below, and byte 3 is always 0.
					sendData[0] = (byte) (i / 256);
					sendData[1] = (byte) (i % 256);
					// 0x80 marks the last 1024-byte slot of a 4096-byte bag, or any frame shorter
					// than 1024 bytes. For a 5000-byte file, bag 0 sends four full frames and only
					// the fourth is flagged; bag 1 starts with a 904-byte frame flagged 0x80.
					if (((m != (maxBagLen - singleFrameLen))) && (reallen >= singleFrameLen)) {
						sendData[2] = (byte) 0x00;
					} else {
						sendData[2] = (byte) 0x80;
					}
					sendData[3] = (byte) 0x00;
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "sendData[2]="+sendData[2]+",sendData[3]="+sendData[3]+",realsize="+reallen);
					System.arraycopy(fileSegment, 0, sendData, 4, reallen);
					downloadBuffer.clear();
					for (int n = 0; n < reallen + 4; n++) {
						downloadBuffer.add(sendData[n]);
					}
					// Data frames are sent with downloadAckPending set and must end in
					// DOWNLOAD_SEND_OK. The handshake-style commands above expect DOWNLOAD_RECEIVE
					// instead.
					downloadAckPending = true;
					downloadIdle = false;
					if (downloadSendData(downloadBuffer, 1000) < 0) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine()
										+ "downloadSendData failed");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						// If the state is already DOWNLOAD_ERROR when the send fails, this returns
						// without any error callback.
						if (downloadState == DownloadState.DOWNLOAD_ERROR) {
							downloadState = DownloadState.DOWNLOAD_END;
							return;
						}
						downloadState = DownloadState.DOWNLOAD_END;
						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									if(!linkEstablished){
										downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
									}else{
										downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}
						}.start();
						return;
					}
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "mDownLoadCondition block");
					downloadCondition.block(10000);
					downloadCondition.close();
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "mDownLoadCondition close");
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "mDownloadState="+downloadState);
					if (downloadState == DownloadState.DOWNLOAD_SEND_OK) {
					}else {
						switch (downloadState) {
							case DOWNLOAD_TIMEOUT:
								BluetoothLog.e("BluetoothCommManager",
										Util.getMethodLine()
												+ "DOWNLOAD_TIMEOUT");
								downloadBuffer.clear();
								downloading = false;
								downloadAckPending = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								new Thread(){
									public void run() {
										if(downloadCallback!=null){
											downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_TIMEOUT);
										}
									}
								}.start();
								return;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager",
										Util.getMethodLine()
												+ "DOWNLOAD_ERROR");
								downloadBuffer.clear();
								downloading = false;
								downloadAckPending = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								new Thread(){
									public void run() {
										if(downloadCallback!=null){
											downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
										}
									}
								}.start();
								return;
							default:
								BluetoothLog.e("BluetoothCommManager",
										Util.getMethodLine()
												+ "default--DOWNLOAD_ERROR");
								downloadBuffer.clear();
								downloading = false;
								downloadAckPending = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								new Thread(){
									public void run() {
										if(downloadCallback!=null){
											downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
										}
									}
								}.start();
								return;
						}
					}
					try {
						// 30 ms gap after each acknowledged frame.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine()
										+ "downLoad IOException");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;

						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}.start();
						return;
					}
				}
				// Progress is reported only for bags that were actually sent, as (bag index + 1,
				// total bags). The thread reads the two fields when it runs, not when it is
				// started.
				if (needDownload == 0 && i < rcvFrameno) {
					continue;
				}
				currentFrameIndex = i;
				downloadFileIndex = totalframe;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadProgress(currentFrameIndex + 1, downloadFileIndex);
						}
					}
				}.start();
			}

			if (i == totalframe) {
				downloadBuffer.clear();
				for (int t = 0; t < endFrame.length; t++) {
					downloadBuffer.add(endFrame[t]);
				}
				downloadOffset = 0;
				for (int t = 0; t < downloadReplyBuffer.length; t++) {
					downloadReplyBuffer[t] = 0;
				}
				downloadAckPending = false;
				downloadIdle = true;
				long timeout;
				// The end frame gets 60 s for the device's reply, against 10 s for the other
				// commands. The wait below adds 5 ms to it.
				timeout = 60000L;
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "size="+fileSize + ",timeout=" + timeout);

				if (downloadSendData(downloadBuffer, timeout) < 0) {
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					if (downloadState == DownloadState.DOWNLOAD_ERROR) {
						downloadState = DownloadState.DOWNLOAD_END;
						return;
					}
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								if(!linkEstablished){
									downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
								}else{
									downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}
					}.start();
					return;
				}
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "mDownLoadCondition block");
				downloadCondition.block(timeout + 5);
				downloadCondition.close();
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "mDownLoadCondition close");
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "mDownloadState="+downloadState);
				if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
					switch (downloadState) {
						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager",
									Util.getMethodLine()
											+ "DOWNLOAD_TIMEOUT");
							downloadBuffer.clear();
							downloading = false;
							downloadAckPending = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}.start();
							return;
						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager",
									Util.getMethodLine()
											+ "DOWNLOAD_ERROR");
							downloadBuffer.clear();
							downloading = false;
							downloadAckPending = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}.start();
							return;
						default:
							BluetoothLog.e("BluetoothCommManager",
									Util.getMethodLine()
											+ "default--DOWNLOAD_ERROR");
							downloadBuffer.clear();
							downloading = false;
							downloadAckPending = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}.start();
							return;
					}
				}

				// The device confirms the whole download with 0x60 0x05.
				if (downloadReplyBuffer[0] == 0x60
						&& downloadReplyBuffer[1] == 0x05) {
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "Download successful");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					// The completion callback is started on its own thread before closeResource()
					// runs, so the two may overlap.
					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadComplete();
							}
						}
					}.start();
					closeResource();
				} else {
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "downloadRcvData[0]=0x"
									+ Integer
									.toHexString(downloadReplyBuffer[0])
									+ ",downloadRcvData[1]=0x"
									+ Integer
									.toHexString(downloadReplyBuffer[1]));
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");

					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
						}
					}.start();
				}
			} else {
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "Download failed--"+i+" files downloaded");

				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}
				}.start();
			}
		} else {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");

			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
		}
	}

	/**
	 * Checks the file before handing its bytes to download(). A one-byte result from
	 * readFileBytes() is taken as an error marker: 0x01 reports -4, 0x02 reports -5, and any other
	 * value returns with no callback. A real one-byte file therefore never reaches download().
	 */
	private void prepareDownload(final String filepath, final DownloadCallback callback) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath="
				+filepath);
		downloadCount = 0;
		this.pendingCallback = callback;
		downloadCallback = callback;

		// The suffix test is case-sensitive: only "NLP" and "nlp" set downloadCount to 1.
		if (filepath.endsWith("NLP") || filepath.endsWith("nlp")) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
			downloadCount = 1;
		}

		byte[] buf = readFileBytes(filepath);

		int fileDataLen = buf.length;

		if(fileDataLen ==1){
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "downLoad FileNotFoundException");
			switch (buf[0]){
				case 0x01:
					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
							}
						}
					}.start();
					break;
				case 0x02:
					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
							}
						}
					}.start();
					break;
				default:
					break;
			}
			return;
		}

		// Same 16-byte minimum as downloadFile(), and shorter files report -1.
		if (fileDataLen < 16) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");

			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();

			return;
		}

		download(buf, callback);
	}
    
    /**
     * Sends rawFileData either as a single file or, for a UNS package, as each file listed in its
     * directory. The result is reported through callback on a separate thread. Several paths, such
     * as wait timeouts and a failed transfer, only reset state and never invoke the callback.
     */
    private void download(byte[] rawFileData, DownloadCallback callback) {
    	// This is stored before the connection check. The error thread reads the field when it
    	// runs, so a later call can replace the callback it reaches.
    	pendingCallback = callback;
		if (!linkEstablished) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + " Device is not open");
			downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadOffset = 0;
            downloadIdle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            // The callback runs on its own thread after the flags are reset, so it may fire after
            // download() has already returned.
            new Thread() {
                public void run () {
            		if (pendingCallback != null) {
            			pendingCallback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
        			}  
                }
            }.start();
			return;
		}
		
		downloadCallback = callback;
        downloading = true;
        downloadState = DownloadState.DOWNLOAD_START;
        downloadIdle = false;
        downloadAckPending = false;
        downloadOffset = 0;
        // The receive buffer is cleared at the start of every download.
        for (int p = 0; p < downloadReplyBuffer.length; p++)
        	downloadReplyBuffer[p] = 0;
        
        int i;
        int j;
        int k;
        int n;
        int m;
        int size = rawFileData.length;
        String typeString = null;
        int type = -1;
		byte uns_CRC16_hi;
		byte uns_CRC16_low;
		int fileNum = 0;
		byte[] rawFileType = new byte[16];
		byte cac_uns_CRC16_hi;
		byte cac_uns_CRC16_low;
    	//Calculate frame and send data
    	
    	/********************** First, judge the file type ***********************/
		if(downloadCount == 0) {
			// The header check needs at least 16 bytes; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			for (i = 0; i < 16; i++) {
				rawFileType[i] = rawFileData[i];
			}
			try {
				// Every Java platform must support UTF-8, so the catch below never runs in
				// practice. If it did, type would stay -1 and the data would take the common-file
				// path.
				typeString = new String(rawFileType, "UTF-8");
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString=" + typeString);
				if (typeString != null) {
					// The first substring that matches wins, so the order of these checks matters.
					// For example, a header holding both "USER" and "PAR" is treated as USER.
					// Unlike the directory checks further down, only this list accepts
					// "LANDI-UNS".
					if (typeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is CTRL file");
						type = 0;
					} else if (typeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is USER file");
						type = 1;
					} else if (typeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is PARA file");
						type = 2;
					} else if (typeString.contains("LANDI-UNS")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is UNS file");
						type = 3;
					} else if (typeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is FONT file");
						type = 4;
					} else if (typeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is USCFG file");
						type = 5;
					} else if (typeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is DBCFG file");
						type = 6;
					} else if(typeString.contains("PMPT")){
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is PROMPT file");
						type = 7;
					} else if(typeString.contains("BTFW")){
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is BTFW file");
						type = 8;
					} else if(typeString.contains("GM")){
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is GM file");
						type = 9;
					} else {
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
						downloadBuffer.clear();
                        downloading = false;
                        downloadAckPending = false;
                        downloadOffset = 0;
                        downloadIdle = true;
                        downloadState = DownloadState.DOWNLOAD_END;
                        new Thread() {
                            public void run () {
                        		if (downloadCallback != null) {
                        			downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
                    			}
                            }
                        }.start();
						return;
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "download:UnsupportedEncodingException");
			}
		} else if (downloadCount == 1) {
			// 0x32 matches no named type, so a second download always takes the common-file path.
			// Any downloadCount other than 0 or 1 leaves type at -1, which does the same.
			type = 0x32;
		}
	
		// number of files downloaded so far
		i = 0;
		
		/***********************Data Send**************************/
		if (type == 0x03) {
			// UNS package layout, all little-endian: the CRC is at bytes 16 (low) and 17 (high),
			// the file count at bytes 18 and 19, and the directory starts at byte 128 with 32
			// bytes per entry.
			downloadAck = true;
			/********************** UNS file **********************/
            uns_CRC16_low = rawFileData[16];
            uns_CRC16_hi = rawFileData[17];
			// Example: if byte 18 is 0x03 and byte 19 is 0x01, fileNum is 259. The result is
			// always between 0 and 65535.
			fileNum = ((rawFileData[19]<<8) & 0xff00) + (rawFileData[18] & 0xff);

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rawFileData[16]=" + rawFileData[16] +
							",rawFileData[17]=" + rawFileData[17] + ",rawFileData[18]=" + rawFileData[18] +
							",rawFileData[19]="+rawFileData[19]);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "((int)rawFileData[18])&0xff=" + (rawFileData[18]&0xff));
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);

			
			// The package CRC covers byte 18 through the end of the array, so the file count and
			// directory are included.
			byte[] tmp = new byte[size-18];
			for (j = 18; j < size; j++) {	
				tmp[j - 18] = rawFileData[j];	
			}
			short cac_uns_CRC16 = (new CRC16()).getCrc(tmp);//CRC
			cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);;
			cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi&0xff) 
					+ ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low&0xff)
					+ ",cac_uns_CRC16=" + (cac_uns_CRC16&0xffff));

			// The bytes are compared one by one against the stored CRC. A mismatch aborts with -13
			// before anything is sent.
			if ((cac_uns_CRC16_low != uns_CRC16_low) || (cac_uns_CRC16_hi != uns_CRC16_hi)) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns CRC wrong");
				
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new Thread() {
                    public void run () {
                		if (downloadCallback != null) {
                			downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
            			}
                    }
                }.start();
				return;
			} else {
				// downloadRetry collects the total number of 4096-byte frames across all files.
				// sentFrameCount counts the frames already sent.
				downloadRetry = 0;
				sentFrameCount = 0;
				//get total frame
				for (k = 0; k < fileNum; k++) {
                    // Entry k holds the file offset at 128+k*32..131+k*32 and the length at the
                    // next four bytes. For k=2 that is offset bytes 192..195 and length bytes
                    // 196..199. A value with the top bit set comes out negative.
                    n = (rawFileData[131 + k * 32]<<24 & 0xff000000)
                            + (rawFileData[130 + k * 32]<<16 & 0x00ff0000)
                            + (rawFileData[129 + k * 32]<<8  & 0x0000ff00)
                            + (rawFileData[128 + k * 32] & 0x000000ff);
                    j = (rawFileData[135 + k * 32]<<24 & 0xff000000)
                            + (rawFileData[134 + k * 32]<<16 & 0x00ff0000)
                            + (rawFileData[133 + k * 32]<<8  & 0x0000ff00)
                            + (rawFileData[132 + k * 32] & 0x000000ff);
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileOffSet=" + n + ",fileLen=" + j);

					// The offset must leave at least 16 bytes before the end of rawFileData.
					for (m = 0; m < 16; m++) {
						rawFileType[m] = rawFileData[m + n];
					}
					try {
						typeString = new String(rawFileType, "UTF-8");
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileTypeString=" + typeString);
						if (typeString != null) {
							if (typeString.contains("CTRL")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is CTRL file");
								type = 0;
							} else if (typeString.contains("USER")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is USER file");
								type = 1;
							} else if (typeString.contains("PAR")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is PARA file");
								type = 2;
								//para file length 8k most
								if (j > 8192) {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",PARA file--fileLen=" + j + ",set it to 8192");
									// In this first pass the clamp only limits the frame count. A
									// PARA file adds at most 2 frames.
									j = 8192;
								} else {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",PARA file--fileLen=" + j);
								}
							} else if (typeString.contains("FONT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is FONT file");
								type = 4;
							} else if (typeString.contains("USCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is USCFG file");
								type = 5;
							} else if (typeString.contains("DBCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is DBCFG file");
								type = 6;
							} else if (typeString.contains("PMPT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is PROMPT file");
								type = 7;
							} else if (typeString.contains("BTFW")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is BTFW file");
								type = 8;
							} else if (typeString.contains("GM")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is GM file");
								type = 9;
							} else {
								// Because this first pass checks every directory entry, an unknown
								// type is rejected with -2 before any frame goes out. A nested UNS
								// file is rejected here unless its header also contains one of the
								// other names.
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",no surport type--0");
								downloadBuffer.clear();
			                    downloading = false;
			                    downloadAckPending = false;
			                    downloadOffset = 0;
			                    downloadIdle = true;
			                    downloadState = DownloadState.DOWNLOAD_END;
			                    new Thread() {
				                    public void run () {
				                		if (downloadCallback != null) {
				                			downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
				            			}  
				                    }
			                    }.start();
								return;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",UnsupportedEncodingException--11");
					}
					// This rounds up to whole 4096-byte frames. For example, 10000 bytes gives 3,
					// 8192 gives 2, and 0 gives 0.
					int singleFileTotalFrame = (j + 4096 - 1)
							/ 4096;
					downloadRetry = downloadRetry + singleFileTotalFrame;
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileLen=" + j + ",singleFileTotalFrame=" + singleFileTotalFrame);
				}
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + downloadRetry);
				
				downloadBuffer.clear();
				// Start frame: 0x70, then the high CRC byte, then the low CRC byte. For a UNS
				// package these are the stored bytes 17 and 16.
				downloadBuffer.add((byte)0x70);
				downloadBuffer.add(uns_CRC16_hi);
				downloadBuffer.add(uns_CRC16_low);
				
				// The flags are set before the send, not after it.
				downloadAckPending = true;
				downloadIdle = false;
				if (downloadSendData(downloadBuffer, 1000L) < 0) {
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
					downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
		    		downloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        public void run () {
                    		if (downloadCallback != null) {
                    			// A send failure reports -11 if the link has dropped and -3
                    			// otherwise.
                    			if (linkEstablished == false) {
                        			downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
                        		} else {
                        			downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                        		}
        			    	}
                        }
                    }.start();
					return;
				}
				
				/**************** Wait downloadAck ******************/
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
				// Waits up to 10 s for another thread to update downloadState and open the
				// condition. On timeout the state may still be DOWNLOAD_START, which falls to the
				// default branch.
				downloadCondition.block(10 * 1000);
				// Closing here resets the condition, so the next block() waits again instead of
				// returning at once.
				downloadCondition.close();
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
				
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + downloadState);
				
				// The timeout, error and default branches only reset the flags; none of them
				// invokes downloadCallback.
				switch(downloadState) {
				case DOWNLOAD_SEND_OK:
					break;
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
			    	downloadState = DownloadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
			    	downloadState = DownloadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
			    	downloadState = DownloadState.DOWNLOAD_END;
					return;
				}
			
				// The second pass reads each directory entry again and transfers the files in
				// directory order.
				for (i = 0; i < fileNum; i++) {
					//get file length
                    n = (((int) rawFileData[131 + i * 32])<<24 & 0xff000000)
                            + (((int) rawFileData[130 + i * 32])<<16 & 0x00ff0000)
                            + (((int) rawFileData[129 + i * 32])<<8  & 0x0000ff00)
                            + (((int) rawFileData[128 + i * 32])  & 0x000000ff);

                    j = (((int) rawFileData[135 + i * 32])<<24 & 0xff000000)
                            + (((int) rawFileData[134 + i * 32])<<16 & 0x00ff0000)
                            + (((int) rawFileData[133 + i * 32])<<8  & 0x0000ff00)
                            + (((int) rawFileData[132 + i * 32])  & 0x000000ff);

					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",fileOffSet=" + n + ",fileLen=" + j);
					// The copy uses the unclamped length, so offset plus length must not exceed
					// the array size.
					byte[] tmp2 = new byte[j];
					for (k = n; k < (n + j); k++) {		
						tmp2[k - n] = rawFileData[k];	
					}
					for (m = 0; m < 16; m++) {
						rawFileType[m] = tmp2[m];
					}
					try {
						typeString = new String(rawFileType, "UTF-8");
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",fileTypeString=" + typeString);
						if (typeString != null) {
							if (typeString.contains("CTRL")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is CTRL file");
								type = 0;
							} else if (typeString.contains("USER")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is USER file");
								type = 1;
							} else if (typeString.contains("PAR")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is PARA file");
								type = 2;
								//para file length 8k most
								if (j > 8192) {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",PARA file--fileLen=" + j + ",set it to 8192");
									j = 8192;
								} else {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",PARA file--fileLen=" + j);
								}
							} else if (typeString.contains("FONT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is FONT file");
								type = 4;
							} else if (typeString.contains("USCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is USCFG file");
								type = 5;
							} else if (typeString.contains("DBCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is DBCFG file");
								type = 6;
							} else if (typeString.contains("PMPT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is PROMPT file");
								type = 7;
							} else if (typeString.contains("BTFW")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is BTFW file");
								type = 8;
							} else if (typeString.contains("GM")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is GM file");
								type = 9;
							} else {
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",no surport type--0");
								downloadBuffer.clear();
			                    downloading = false;
			                    downloadAckPending = false;
			                    downloadOffset = 0;
			                    downloadIdle = true;
			                    downloadState = DownloadState.DOWNLOAD_END;
			                    new Thread() {
                                    public void run () {
                                		if (downloadCallback != null) {
                                			downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
                            			} 
                                    }
			                    }.start();
								return;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",UnsupportedEncodingException--11");
					}
					// For PARA, only the first j bytes are passed on, at most 8192.
					if (type == 0x02) {  //para
						byte[] tmp3 = new byte[j];
						for (k = 0; k < j; k++) {
							tmp3[k] = tmp2[k];
						}
						int ret = transferFile(tmp3, type, j);
						if (ret != 0) {
							// Breaking leaves i equal to the number of files sent so far. That
							// sends control to the failure branch below instead of sending the end
							// frame.
							break;
						}
					} else {
						int ret = transferFile(tmp2, type, j);
						if (ret != 0) {
							break;
						}
					}
					// Frame count for this file, rounded up as in the first pass.
					int ii = (j + 4096 - 1)
							/ 4096;
					
					sentFrameCount = sentFrameCount + ii;
					
				}
			}
      	} else {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + " not uns file");
			//COMMON FILE 
			short data_CRC16 = (new CRC16()).getCrc(rawFileData);//先将数据CRC校验
			byte data_CRC16_low = (byte) (data_CRC16 & 0xff);;
			byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "0x70+crc-- data_CRC16 = " + (data_CRC16&0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi&0xff) + ",data_CRC16_low=" + (data_CRC16_low&0xff));
			downloadBuffer.clear();
            downloadBuffer.add((byte)0x70);;
			downloadBuffer.add(data_CRC16_hi);
			downloadBuffer.add(data_CRC16_low);
			
			downloadAckPending = true;
			downloadIdle = false;
			if (downloadSendData(downloadBuffer, 1000L) < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed-");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	downloadState = DownloadState.DOWNLOAD_END;
                new Thread() {
                    public void run () {
                		if (downloadCallback != null) {
                			if (linkEstablished == false) {
                    			downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
                    		} else {
                    			downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
                    		}
            			}  
                    }
		    	}.start();
				
				return;
			}
                        
			/**************** Wait downloadAck ******************/
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
			downloadCondition.block(10000L);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
			
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + downloadState);
			
			switch(downloadState) { 
			case DOWNLOAD_SEND_OK:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	downloadState = DownloadState.DOWNLOAD_END;
				return;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	downloadState = DownloadState.DOWNLOAD_END;
				return;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	downloadState = DownloadState.DOWNLOAD_END;
				return;
			}

			int ret = 0;
			// With fileNum set to 1, i reaches fileNum only if transferFile returns 0.
			fileNum = 1;
			sentFrameCount = 0;
			// This is the opposite of the UNS path, which sets downloadAck to true.
			downloadAck = false;
			// para file is limited to 8192 bytes
			if (type == 0x02) {
				if (size > 8192) {
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "PARA file--size=" + size + ",set it to 8192");
					// Only the first 8192 bytes are sent. The CRC in the start frame was already
					// computed over the full array before this clamp.
					size = 8192;
				} else {
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "PARA file--fileLen=" + size);
				}
				// For example, 5000 bytes gives 2 frames.
				downloadRetry = (size + 4096 - 1) / 4096;
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + downloadRetry);
				byte[] tmp2 = new byte[size];
				for (k = 0; k < size; k++) {
					tmp2[k] = rawFileData[k];
				}
				ret = transferFile(tmp2, type, size);
				if (ret == 0) {
					i++;
				}
			} else {//other file
				downloadRetry = (size + 4096 - 1) / 4096;
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + downloadRetry);
				ret = transferFile(rawFileData, type, size);
				if (ret == 0) {
					i++;
				}
			}
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum + ",i=" + i);
		// A UNS package with fileNum 0 skips both passes and goes straight to the end frame.
		if (i == fileNum) {
			// all files sent: send the end frame
			downloadBuffer.clear();
            for (k = 0; k < endFrame.length; k++)
			    downloadBuffer.add(endFrame[k]);
			
			downloadAckPending = true;
			downloadIdle = false;
			if (downloadSendData(downloadBuffer, 1000L) < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	// If another thread has already set DOWNLOAD_ERROR, no callback is raised from
		    	// this path.
		    	if (downloadState == DownloadState.DOWNLOAD_ERROR) {
		    		downloadState = DownloadState.DOWNLOAD_END;
		    	} else {
		    		downloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        public void run () {
                    		if (downloadCallback != null) {
                    			if (linkEstablished == false) {
                        			downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
                        		} else {
                        			// -100 marks an end-frame send failure while the link is still
                        			// up.
                        			downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                        		}    
                			}  
                        }
                    }.start();
		    	}	
				return;
			}
			
			/**************** Wait downloadAck ******************/
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
			downloadCondition.block(10000L);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
			
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + downloadState);
			
			switch(downloadState) { 
			case DOWNLOAD_SEND_OK:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	downloadState = DownloadState.DOWNLOAD_END;
				return;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	downloadState = DownloadState.DOWNLOAD_END;
				return;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	downloadState = DownloadState.DOWNLOAD_END;
				return;
			}
        	/**************** Download success ******************/
        	BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download successful");
            downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadOffset = 0;
            downloadIdle = true;
	    	downloadState = DownloadState.DOWNLOAD_END;
            // The completion callback is started before closeResource(), so the two may run at the
            // same time.
            new Thread() {
                public void run () {
            		if (downloadCallback != null) {
            			downloadCallback.onDownloadComplete();  
        			}  
                }
            }.start();
			closeResource();
		} else {
			// A partial download only resets the flags here; downloadCallback is not called.
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download failed--" + i + " files downloaded");
			downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadOffset = 0;
            downloadIdle = true;
	    	downloadState = DownloadState.DOWNLOAD_END;
		}
    }
	/**
	 * Reads the file at filePath, keeps the sub-file that matches hardcfg and passes it to
	 * download(). Every failure is reported only through onDownloadError on a new thread, so this
	 * method returns before the callback runs.
	 */
	private void startDownload(String filePath, DownloadCallback callback, String hardcfg) {
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("filePath=").append(filePath).append(",hardcfg=")
		                .append(hardcfg).toString());
		this.downloadCount = 0;
		// Both callback fields point to the same callback; the error threads below read
		// downloadCallback.
		this.pendingCallback = callback;
		this.downloadCallback = this.pendingCallback;
		// A name ending in NLP or nlp sets downloadCount to 1; any other name leaves it at 0.
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("newLand download--0").toString());
			this.downloadCount = 1;
		}
		byte[] file = readFileBytes(filePath);
		int fileLen = file.length;
		// a one-byte result is an error code from reading the file
		if (fileLen == 1) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("downLoad FileNotFoundException").toString());
			// Code 1 is reported as -4 and code 2 as -5; any other one-byte value returns without
			// a callback.
			switch (file[0]) {
				case 1:
					new Thread() {
						@Override
						public void run() {
							if (BluetoothManager.this.downloadCallback != null) {
								BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
							}
						}
					}.start();
					return;
				case 2:
					new Thread() {
						@Override
						public void run() {
							if (BluetoothManager.this.downloadCallback != null) {
								BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
							}
						}
					}.start();
					return;
			}
			return;
		}
		// Files shorter than 16 bytes are rejected with -1 before sub-file filtering.
		if (fileLen < 16) {
			BluetoothLog.e("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine()))
			                .append("fileLen<16, no surport this file").toString());
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return;
		}
		// A one-byte result holding 1 means no sub-file matched hardcfg, reported as -18.
		byte[] code = filterSubFiles(file, hardcfg);
		if ((code.length == 1) && (code[0] == 1)) {
			BluetoothLog.e("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("NOT_FIND_MATCH_FILE").toString());
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
					}
				}
			}.start();
			return;
		}
		download(code, callback);
	}
	/**
	 * Sends len bytes of data to the terminal in three stages: a type handshake, a CRC and length
	 * message, then 4096-byte frames. Returns 0 when all frames have been walked and -1 on any
	 * failure. Every failure first resets the download fields and sets DOWNLOAD_END.
	 */
	private int transferFile(byte[] data, int type, int len) {
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("begin,type=").append(type).toString());
		// Reset first and zero the reply buffer so the checks below never read bytes left over
		// from an earlier reply.
		this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_START;
		this.downloadIdle = false;
		this.downloadAckPending = false;
		this.downloadOffset = 0;
		for (int i = 0; i < this.downloadReplyBuffer.length; i++) {
			this.downloadReplyBuffer[i] = 0;
		}
		this.downloadBuffer.clear();
		// The handshake is two bytes: 80, then a code chosen by type. Only types 0, 1, 2, 4 to 9
		// and 50 are accepted; any other type fails with -1.
		this.downloadBuffer.add(Byte.valueOf((byte) 80));
		if (type == 0) {
			this.downloadBuffer.add(Byte.valueOf((byte) 67));
		} else if (type == 1) {
			this.downloadBuffer.add(Byte.valueOf((byte) 85));
		} else if (type == 2) {
			this.downloadBuffer.add(Byte.valueOf((byte) 80));
		} else if (type == 4) {
			this.downloadBuffer.add(Byte.valueOf((byte) 68));
		} else if (type == 5) {
			this.downloadBuffer.add(Byte.valueOf((byte) 71));
		} else if (type == 6) {
			this.downloadBuffer.add(Byte.valueOf((byte) 72));
		} else if (type == 7) {
			this.downloadBuffer.add(Byte.valueOf((byte) 79));
		} else if (type == 8) {
			this.downloadBuffer.add(Byte.valueOf((byte) 81));
		} else if (type == 9) {
			this.downloadBuffer.add(Byte.valueOf((byte) 73));
		} else if (type == 50) this.downloadBuffer.add(Byte.valueOf((byte) 78));
		else {
			BluetoothLog.e("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("no surport type").toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}.start();
			return -1;
		}
		this.downloadIdle = true;
		if (downloadSendData(this.downloadBuffer, 5000L) < 0) {
			BluetoothLog.e("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("downloadSendData failed").toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						// A dropped connection is reported as -11; any other send failure is
						// reported as -3.
						if (!BluetoothManager.this.linkEstablished)
							BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						else {
							BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
			}.start();
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition block").toString());
		// Waits up to 10 s for the reply. close() re-arms the condition; without it, the next
		// block() would return at once on the old signal.
		this.downloadCondition.block(10000L);
		this.downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition close").toString());
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownloadState=").append(this.downloadState)
		                .toString());
		// This method sets DOWNLOAD_START itself, so DOWNLOAD_RECEIVE can only come from outside
		// while it is blocked. Any other state, including a timeout, is reported as -3.
		if (this.downloadState != BluetoothManager.DownloadState.DOWNLOAD_RECEIVE) switch (this.downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_TIMEOUT").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_ERROR").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("default--DOWNLOAD_ERROR").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return -1;
		}
		// The reply must echo 80 as its first byte, like the handshake that was sent.
		if (this.downloadReplyBuffer[0] != 80) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("hand shake failed,tmprcv!=0x50")
			                .toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
		// handshake reply: CRC the terminal holds and the frame number it has reached
		byte rcvCrcHi = this.downloadReplyBuffer[1];
		byte rcvCrcLow = this.downloadReplyBuffer[2];
		// The frame number is big-endian in bytes 3 and 4. The & 0xFF00 strips sign extension; for
		// example, bytes 0x01 and 0x02 give 258. 65535 is treated as 0, so nothing is skipped.
		int downTmp = (this.downloadReplyBuffer[3] * 256 & 0xFF00) + (this.downloadReplyBuffer[4] & 0xFF);
		if (downTmp == 65535) {
			downTmp = 0;
		}
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("rcv_CRC16_hi = ").append(rcvCrcHi)
		                .append(",rcv_CRC16_low=").append(rcvCrcLow).append(",rcvFrameno=").append(downTmp).toString());
		this.downloadBuffer.clear();
		// Only the first 7 bytes are sent: 6, CRC high, CRC low, then len as 4 big-endian bytes.
		byte[] file = new byte[20];
		file[0] = 6;
		CRC16 crc16 = new CRC16();
		// The CRC covers the whole data array, while the length field and the frames use len.
		short data_CRC16 = crc16.getCrc(data);
		byte data_CRC16_low = (byte) (data_CRC16 & 0xFF);
		byte data_CRC16_hi = (byte) (data_CRC16 >> 8 & 0xFF);
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("data_CRC16 = ").append(data_CRC16 & 0xFFFF)
		                .append(",data_CRC16_hi=").append(data_CRC16_hi & 0xFF).append(",data_CRC16_low=")
		                .append(data_CRC16_low & 0xFF).toString());
		// on a CRC match, frames the terminal already received are skipped
		boolean crcError;
		if ((data_CRC16_hi != rcvCrcHi) || (data_CRC16_low != rcvCrcLow)) crcError = true;
		else {
			crcError = false;
		}
		file[1] = data_CRC16_hi;
		file[2] = data_CRC16_low;
		// Rounds up: len 10000 gives (10000 + 4095) / 4096 = 3 frames, the last one holding 1808
		// bytes.
		int totalFrame = (len + 4096 - 1) / 4096;
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("size = ").append(len).append(",totalframe=")
		                .append(totalFrame).append(",rcvFrameno=").append(downTmp).toString());
		// For example, len 10000 is sent as 00 00 27 10.
		file[3] = (byte) (len >> 24 & 0xFF);
		file[4] = (byte) (len >> 16 & 0xFF);
		file[5] = (byte) (len >> 8 & 0xFF);
		file[6] = (byte) (len & 0xFF);
		for (int i = 0; i < 7; i++) {
			this.downloadBuffer.add(Byte.valueOf(file[i]));
		}
		this.downloadIdle = true;
		if (downloadSendData(this.downloadBuffer, 5000L) < 0) {
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						if (!BluetoothManager.this.linkEstablished)
							BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						else {
							BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
			}.start();
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition block").toString());
		this.downloadCondition.block(10000L);
		this.downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition close").toString());
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownloadState=").append(this.downloadState)
		                .toString());
		if (this.downloadState != BluetoothManager.DownloadState.DOWNLOAD_RECEIVE) switch (this.downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_TIMEOUT").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_ERROR").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("default--DOWNLOAD_ERROR").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return -1;
		}
		// The reply to the CRC and length message must start with 6.
		if (this.downloadReplyBuffer[0] != 6) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("hand shake failed,tmprcv!=0x06")
			                .toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
		// Waits 100 ms before the first packet. An interrupt here is reported as -100.
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("downLoad IOException").toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
				}
			}.start();
			return -1;
		}
		// Each packet holds 1024 data bytes plus a 4-byte header.
		byte file_tmp[] = new byte[1024];
		byte send_tmp[] = new byte[1028];
		int send_i = 0;
		int send_len = 0;
		int tmp_last_len = len;
		int j1;
		// each 4096-byte frame is sent in 1024-byte packets
		for (j1 = 0; j1 < totalFrame; j1++) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("totalFrame=").append(totalFrame)
			                .append(",rcvFrameno=").append(downTmp).append(",i=").append(j1).toString());
			send_i = 0;
			// Four passes per frame, at send_i 0, 1024, 2048 and 3072. Once data runs out, h is 0
			// and the pass sends nothing.
			while (send_i < 4096) {
				this.downloadAckPending = true;
				int tmp_len = 0;
				int h = 0;
				if (tmp_last_len > 1024) {
					tmp_len = 1024;
				} else {
					tmp_len = tmp_last_len;
				}
				BluetoothLog.w("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("h=").append(h).append(",sendLen=")
				                .append(send_len).append(",sendLeft=").append(tmp_last_len).toString());
				// The copy and the send_len advance run even for skipped frames, so the offsets of
				// later frames stay aligned with data.
				for (h = 0; h < tmp_len; h++) {
					file_tmp[h] = data[(h + send_len)];
				}
				send_len += h;
				tmp_last_len = len - send_len;
				// A packet is sent only when the CRC differed or the frame is at or past the frame
				// the terminal reported.
				if ((crcError) || (j1 >= downTmp)) if (h > 0) {
					// Frame number, high byte first: j1 = 300 gives 1 and 44.
					send_tmp[0] = ((byte) (j1 / 256));
					send_tmp[1] = ((byte) (j1 % 256));
					// marks the last packet of a frame
					if ((send_i == 3072) || (h < 1024) || (tmp_last_len < 1)) {
						send_tmp[2] = 1;
					} else {
						send_tmp[2] = 0;
					}
					send_tmp[3] = 0;
					System.arraycopy(file_tmp, 0, send_tmp, 4, h);
					this.downloadBuffer.clear();
					for (int i = 0; i < h + 4; i++) {
						this.downloadBuffer.add(Byte.valueOf(send_tmp[i]));
					}
					this.downloadIdle = false;
					// Packets wait only 1 s for the send, against 5 s for the handshake messages.
					if (downloadSendData(this.downloadBuffer, 1000L) < 0) {
						BluetoothLog.w("BluetoothCommManager",
						        new StringBuilder(String.valueOf(Util.getMethodLine())).append("downloadSendData failed")
						                .toString());
						this.downloadBuffer.clear();
						this.downloading = false;
						this.downloadAckPending = false;
						this.downloadOffset = 0;
						this.downloadIdle = true;
						// When the state is already DOWNLOAD_ERROR, this returns -1 without
						// starting an error callback thread.
						if (this.downloadState == BluetoothManager.DownloadState.DOWNLOAD_ERROR) {
							this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
							return -1;
						}
						this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
						new Thread() {
							@Override
							public void run() {
								if (BluetoothManager.this.downloadCallback != null) {
									if (!BluetoothManager.this.linkEstablished)
										BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
									else {
										BluetoothManager.this.downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}
						}.start();
						return -1;
					}
					BluetoothLog.w("BluetoothCommManager",
					        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition block")
					                .toString());
					this.downloadCondition.block(10000L);
					this.downloadCondition.close();
					BluetoothLog.w("BluetoothCommManager",
					        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition close")
					                .toString());
					BluetoothLog.w("BluetoothCommManager",
					        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownloadState=")
					                .append(this.downloadState).toString());
					// Each packet must be answered with DOWNLOAD_SEND_OK. Failures at this stage
					// return -1 without any error callback.
					if (this.downloadState != BluetoothManager.DownloadState.DOWNLOAD_SEND_OK) switch (this.downloadState) {
						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager",
							        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_TIMEOUT")
							                .toString());
							this.downloadBuffer.clear();
							this.downloading = false;
							this.downloadAckPending = false;
							this.downloadOffset = 0;
							this.downloadIdle = true;
							this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
							return -1;
						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager",
							        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_ERROR")
							                .toString());
							this.downloadBuffer.clear();
							this.downloading = false;
							this.downloadAckPending = false;
							this.downloadOffset = 0;
							this.downloadIdle = true;
							this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
							return -1;
						default:
							BluetoothLog.e("BluetoothCommManager",
							        new StringBuilder(String.valueOf(Util.getMethodLine())).append("default--DOWNLOAD_ERROR")
							                .toString());
							this.downloadBuffer.clear();
							this.downloading = false;
							this.downloadAckPending = false;
							this.downloadOffset = 0;
							this.downloadIdle = true;
							this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
							return -1;
					}
				}
				send_i += 1024;
			}
			// Progress is reported only for frames that were actually sent, after their last
			// packet is acknowledged.
			if ((crcError) || (j1 >= downTmp)) {
				// With downloadAck set, progress adds sentFrameCount to the frame count and
				// reports downloadRetry as the total. Otherwise it reports frame j1 + 1 of
				// totalFrame.
				if (this.downloadAck) {
					this.currentFrameIndex = j1;
					this.downloadFileIndex = this.sentFrameCount;
					new Thread() {
						@Override
						public void run() {
							if (BluetoothManager.this.downloadCallback != null) {
								int frameIndex = BluetoothManager.this.currentFrameIndex;
								int frameOffset = BluetoothManager.this.downloadFileIndex;
								int frameTotal = BluetoothManager.this.downloadRetry;
								// The thread reads these fields when it runs, not when it is
								// started.
								BluetoothManager.this.downloadCallback.onDownloadProgress(
								        frameIndex + 1 + frameOffset,
								        frameTotal);
							}
						}
					}.start();
				} else {
					this.currentFrameIndex = j1;
					this.downloadFileIndex = totalFrame;
					new Thread() {
						@Override
						public void run() {
							if (BluetoothManager.this.downloadCallback != null) {
								int frameIndex = BluetoothManager.this.currentFrameIndex;
								int frameTotal = BluetoothManager.this.downloadFileIndex;
								BluetoothManager.this.downloadCallback.onDownloadProgress(frameIndex + 1, frameTotal);
							}
						}
					}.start();
				}
			}
		}
		// Every failure returns earlier, so reaching this line means the loop ran through all
		// totalFrame frames.
		return j1 == totalFrame ? 0 : -1;
	}

    /**
     * Sends the download start command (four 0xFF bytes then 'S') and waits for the reply. Returns
     * 0 on an ACK then 'S' reply, otherwise -1.
     */
    private int sendDownloadStart() {
        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("download suspend").toString());
        byte[] temp = new byte[5 + 15];
        temp[0] = -1;
        temp[1] = -1;
        temp[2] = -1;
        temp[3] = -1;
        temp[4] = 'S';
        downloadBuffer.clear();
        // only the four 0xFF bytes and 'S' are sent
        for (int i = 0; i < 5; i++) {
            downloadBuffer.add(temp[i]);
        }

        downloadOffset = 0;
        // Zero the reply buffer so a reply left from an earlier run cannot pass the 0x06 'S' check
        // below.
        for (int i = 0; i < downloadReplyBuffer.length; i++) {
            downloadReplyBuffer[i] = 0;
        }
        downloadAckPending = false;
        downloadIdle = true;

        // For this 5-byte frame the ack timeout is 0 * 1000 + 3000 = 3000 ms, so the 10000 ms
        // given here becomes the receive timeout.
        if (downloadSendData(downloadBuffer, 10000) < 0) {
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("downloadSendData failed").toString());
            downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadOffset = 0;
            downloadIdle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            return -1;
        }

        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("mDownLoadCondition block").toString());
        // Waits up to 10 s for downloadCondition to be opened; close() then re-arms it for the
        // next wait. On timeout, downloadState keeps whatever value it had.
        downloadCondition.block(10000);
        downloadCondition.close();
        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("mDownLoadCondition close").toString());

        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("mDownloadState=").append(downloadState).toString());

        // Any state other than DOWNLOAD_RECEIVE resets every download field to idle, sets
        // DOWNLOAD_END and returns -1.
        if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
            switch (downloadState) {
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager",
                            new StringBuilder().append(Util.getMethodLine()).append("DOWNLOAD_TIMEOUT").toString());
                    downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return -1;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager",
                            new StringBuilder().append(Util.getMethodLine()).append("DOWNLOAD_ERROR").toString());
                    downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return -1;
                default:
                    BluetoothLog.e("BluetoothCommManager",
                            new StringBuilder().append(Util.getMethodLine()).append("default--DOWNLOAD_ERROR").toString());
                    downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return -1;
            }
        } else {
            // The reply must start with ASCII ACK (0x06) followed by 'S', the start command's
            // letter.
            if ((downloadReplyBuffer[0] == 0x06) && (downloadReplyBuffer[1] == 'S')) {
                return 0;
            } else {
                BluetoothLog.e("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'").toString());
                return -1;
            }
        }
    }

    // Returns the file content, or a one-byte array holding 1 (not found) or 2 (read error).
    private byte[] readFileBytes(String filePath) {
        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("filePath=").append(filePath).toString());
        FileInputStream rfile = null;
        byte[] retbuf = null;

        try {
            rfile = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("downLoad FileNotFoundException--1").toString());
            retbuf = new byte[1];
            retbuf[0] = 1;
            return retbuf;
        }

        int size = 0;
        try {
            // available() is taken as the file size, and a single read() must fill the whole
            // buffer or the result is error 2. Every error path after opening closes the stream
            // before returning.
            size = rfile.available();
        } catch (IOException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("downLoad IOException--1").toString());
            retbuf = new byte[1];
            retbuf[0] = 2;
            try {
                rfile.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return retbuf;
        }

        byte[] filebuffer = new byte[size];
        int readLen = 0;
        try {
            readLen = rfile.read(filebuffer);
        } catch (IOException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("is.read failed--IOException--").toString());
            retbuf = new byte[1];
            retbuf[0] = 2;

            try {
                rfile.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return retbuf;
        }

        if (readLen != size) {
            BluetoothLog.e("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("file size!=readLen,size=").append(size).append(",readLen=").append(readLen).toString());
            retbuf = new byte[1];
            retbuf[0] = 2;
            try {
                rfile.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return retbuf;
        }

        try {
            rfile.close();
        } catch (IOException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("is.close() failed--IOException--").toString());
            retbuf = new byte[1];
            retbuf[0] = 2;
            return retbuf;
        }

        return filebuffer;
    }

    // Keeps only the sub files matching the config, rebuilds their headers and the CRC.
    private byte[] filterSubFiles(byte[] filedata, String Parm) {
        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("config=").append(Parm).toString());

        int readLen = 0;
        int subFileCount = 0;
        int singleFileLen = 0;
        int addr = 0;
        readLen = filedata.length;
        // Layout: a 128-byte header with a CRC16 at 16-17 and the sub file count at 18-19, both
        // little-endian. Then come 32-byte entries from offset 128, each holding a little-endian
        // file offset (bytes 0-3) and length (4-7). Any error returns the one-byte array {1}.
        if (readLen < 128) {
            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("file too short,readLen=").append(readLen).toString());
            byte[] retbuf = new byte[1];
            retbuf[0] = 1;
            return retbuf;
        }
        subFileCount = filedata[18] & 0xff;
        subFileCount |= ((filedata[19] & 0xff) & 0xFF) << 8;

        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("readLen=").append(readLen).append(",fileNum2=").append(subFileCount).toString());

        byte[] buffFilterAll = null;
        buffFilterAll = new byte[readLen];
        int allOffset = 0;
        byte[] buffFilterSubs = null;
        buffFilterSubs = new byte[readLen];
        int subOffset = 0;
        int usedNum = 0;
        String strCfg = "";
        int bytesNum = 0;

        System.arraycopy(filedata, 0, buffFilterAll, allOffset, 128);
        allOffset += 128;

        if (Parm != null) {
            if (Parm.contains("H1S1")) {
                strCfg = "H1S1";
                bytesNum = strCfg.length();
            } else if (Parm.contains("H2S2")) {
                strCfg = "H2S2";
                bytesNum = strCfg.length();
            } else if (Parm.contains("H3S3")) {
                // A length of 7 or more leaves at least 2 characters after index 5. A 2-character
                // tail gets a space to fill 3 bytes, so "H3S3:AB" compares "AB " with the name. A
                // tail longer than 3 characters cannot equal a 3-byte name.
                if (Parm.length() < 7) {
                    BluetoothLog.d("BluetoothCommManager", new StringBuilder().append(Util.getMethodLine()).append("the parameter config is illegal--config.length()<7").toString());
                    byte[] retbuf = new byte[1];
                    retbuf[0] = 1;
                    return retbuf;
                }

                bytesNum = 3;
                strCfg = Parm.substring(5);
                if (strCfg.length() < 3) {
                    strCfg += " ";
                }
            } else {
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("the parameter config is illegal").toString());
                byte[] retbuf = new byte[1];
                retbuf[0] = 1;
                return retbuf;
            }
        }
        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("strcfg=").append(strCfg).toString());

        byte[] buff = new byte[bytesNum];

        for (int i = 0; i < subFileCount; i++) {
            int subFileHead = 0;
            int k = 0;
            subFileHead = 128 + i * 32;
            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("subFileHead=").append(subFileHead).toString());
            if (subFileHead + 32 > readLen) {
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("sub file header out of range").toString());
                byte[] retbuf = new byte[1];
                retbuf[0] = 1;
                return retbuf;
            }

            addr = filedata[subFileHead + 3] & 0xff & 0xff;
            addr <<= 8;

            addr |= filedata[subFileHead + 2] & 0xff;
            addr <<= 8;

            addr |= filedata[subFileHead + 1] & 0xff;
            addr <<= 8;

            addr |= filedata[subFileHead] & 0xff;

            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("addr=").append(addr).toString());
            singleFileLen = filedata[subFileHead + 7] & 0xff & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= filedata[subFileHead + 6] & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= filedata[subFileHead + 5] & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= filedata[subFileHead + 4] & 0xff;

            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("singleFileLen=").append(singleFileLen).toString());

            long nameOffset;
            // Only an exact "H1S1" or "H2S2" reads the name at addr + 5. A longer Parm that merely
            // contains them, and every H3S3 config, reads at addr + 48.
            if ((Parm.compareTo("H1S1") == 0) || (Parm.compareTo("H2S2") == 0)) {
                nameOffset = (long) addr + 5;
            } else {
                nameOffset = (long) addr + 48;
            }
            // The sums are done in long so a large offset or length cannot wrap past these checks.
            if (addr < 0 || singleFileLen < 0
                    || (long) addr + singleFileLen > readLen
                    || nameOffset + bytesNum > readLen) {
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("sub file out of range").toString());
                byte[] retbuf = new byte[1];
                retbuf[0] = 1;
                return retbuf;
            }
            System.arraycopy(filedata, (int) nameOffset, buff, 0, bytesNum);

            try {
                String strFileName = new String(buff, "UTF-8");
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("strFileName=").append(strFileName).append(".").toString());

                if (strFileName.compareTo(strCfg) == 0) {
                    if ((long) subOffset + singleFileLen > buffFilterSubs.length) {
                        BluetoothLog.d("BluetoothCommManager",
                                new StringBuilder().append(Util.getMethodLine()).append("sub files too long").toString());
                        byte[] retbuf = new byte[1];
                        retbuf[0] = 1;
                        return retbuf;
                    }
                    // Kept entries are packed at 128 + n * 32. Their first 4 bytes are overwritten
                    // with the file's offset inside the packed data, little-endian: subOffset
                    // 0x1234 gives 34 12 00 00. The other 28 bytes are kept.
                    System.arraycopy(filedata, subFileHead, buffFilterAll, allOffset, 32);
                    for (k = 0; k < 4; k++) {
                        buffFilterAll[allOffset] = (byte) (subOffset >> k * 8 & 0xff);
                        allOffset++;
                    }
                    allOffset += 28;

                    System.arraycopy(filedata, addr, buffFilterSubs, subOffset, singleFileLen);
                    subOffset = subOffset + singleFileLen;
                    usedNum++;
                }
            } catch (UnsupportedEncodingException e) {
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("get hardconfig UnsupportedEncodingException").toString());
                e.printStackTrace();
            }
        }

        // Zero matching files is an error, not an empty image.
        if (usedNum < 1) {
            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("not find bin files").toString());
            byte[] retbuf = new byte[1];
            retbuf[0] = 1;
            return retbuf;
        }

        buffFilterAll[18] = (byte) (usedNum & 0xff);
        buffFilterAll[19] = (byte) (usedNum >> 8 & 0xff);

        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("subFileNum=").append(usedNum)
                        .append(",newFileData[18]=").append(buffFilterAll[18])
                        .append(",newFileData[19]=").append(buffFilterAll[19])
                        .toString());

        // Header, table and data together must still fit the readLen-sized buffer.
        if ((long) allOffset + subOffset > buffFilterAll.length) {
            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("sub files too long").toString());
            byte[] retbuf = new byte[1];
            retbuf[0] = 1;
            return retbuf;
        }
        System.arraycopy(buffFilterSubs, 0, buffFilterAll, allOffset, subOffset);
        allOffset += subOffset;

        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("subFilesLen=").append(subOffset).toString());

        // This second pass turns the relative offsets written above into absolute ones, which
        // needs usedNum to be final first.
        for (int i = 0; i < usedNum; i++) {
            int subFileHead = 0;
            subFileHead = 128 + i * 32;
            addr = buffFilterAll[subFileHead + 3] & 0xff & 0xff;
            addr <<= 8;

            addr |= buffFilterAll[subFileHead + 2] & 0xff;
            addr <<= 8;

            addr |= buffFilterAll[subFileHead + 1] & 0xff;
            addr <<= 8;

            addr |= buffFilterAll[subFileHead] & 0xff;

            singleFileLen = buffFilterAll[subFileHead + 7] & 0xff & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= buffFilterAll[subFileHead + 6] & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= buffFilterAll[subFileHead + 5] & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= buffFilterAll[subFileHead + 4] & 0xff;

            // Data starts after the header and the packed table. With 2 kept files, a relative
            // offset of 0x100 becomes 256 + 128 + 64 = 448.
            addr += 128 + usedNum * 32;

            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("addr=").append(addr).append(",subfileLen=").append(singleFileLen).toString());

            buffFilterAll[subFileHead + 3] = (byte) ((addr >> 24) & 0xFF);
            buffFilterAll[subFileHead + 2] = (byte) ((addr >> 16) & 0xFF);
            buffFilterAll[subFileHead + 1] = (byte) ((addr >> 8) & 0xFF);
            buffFilterAll[subFileHead] = (byte) (addr & 0xFF);
        }

        // The CRC covers byte 18 to the end (count, table and data), so it must be computed after
        // both rewrites. It is stored little-endian at 16-17.
        byte[] crcbuf = new byte[allOffset - 18];
        System.arraycopy(buffFilterAll, 18, crcbuf, 0, allOffset - 18);

        CRC16 crc16 = new CRC16();
        short newcrc16 = crc16.getCrc(crcbuf);
        buffFilterAll[16] = (byte) (newcrc16 & 0xff);
        buffFilterAll[17] = (byte) (newcrc16 >> 8 & 0xff);

        byte[] ret = new byte[allOffset];
        System.arraycopy(buffFilterAll, 0, ret, 0, allOffset);

        return ret;
    }

    @Override
    public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack cb) {
        // connectSucceeded is static, so one busy instance blocks exchanges on all of them. It is
        // cleared on each send below, and this file sets it back to true only in sendFrame's
        // failure thread.
        if (!connectSucceeded) {
            BluetoothLog.e("BluetoothCommManager", "operating, you can't exchange data");
            return -1;
        }

        // Every return after this point must unlock lock first. Codes: -2 not connected, -3
        // download running, -1 another send still awaiting its ack, 0 frame passed to sendFrame.
        lock.lock();
        BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);

        if (!linkEstablished) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            lock.unlock();
            return -2;
        }

        if (downloading) {
            BluetoothLog.e("BluetoothCommManager",
                    "exchangeData\uff1a is downloading state,you cann't do anything ");
            lock.unlock();
            return -3;
        }

        if (ready) {
            BluetoothLog.e("BluetoothCommManager",
                    "exchanging data,can't enter exchanging data");
            lock.unlock();
            return -1;
        }

        // Marks an exchange as running; cancelExchange clears it again.
        deviceChanged = true;
        exchangeStartTime = System.currentTimeMillis();
        callback = cb;
        BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
        ready = true;
        connectSucceeded = false;
        setStatus(3);

        // The ack timeout grows by 1 s for each full 3072 bytes, on top of 3 s. Integer division,
        // so 10000 bytes gives 3 * 1000 + 3000 = 6000 ms and an empty list gives 3000 ms.
        ackTimeoutMillis = (data.size() / 3072) * 1000 + 3000;

        BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + ackTimeoutMillis);

        // Cancel the previous timer first so a stale WaitAckTimeoutTask cannot report on this
        // exchange.
        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }
        ackTimer = new Timer();
        ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeoutMillis);

        // The receive timeout is the larger of the caller's value and the ack timeout: a caller's
        // 2000 ms with a 6000 ms ack timeout becomes 6000 ms.
        if (timeout > ackTimeoutMillis) {
            this.timeout = timeout;
        } else {
            this.timeout = ackTimeoutMillis;
        }

        // The data timer is re-armed only while downloadIdle is true; otherwise any earlier
        // data timer keeps running.
        if (downloadIdle == true) {
            if (dataTimer != null) {
                dataTimer.cancel();
                dataTimer = null;
            }

            dataTimer = new Timer();
            dataTimer.schedule(new WaitDataTimeoutTask(), this.timeout);
        }

        lastCommData = new CommData((byte) 'D', data);
        sendFrame(lastCommData);

        lock.unlock();
        return 0;
    }

    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        // Reuses the callback kept from the last call, which may be null.
        return exchangeData(data, timeout, callback);
    }

    /**
     * Sends one 'D' frame for the download and waits until released. Unlike exchangeData, it
     * checks neither connectSucceeded nor downloading.
     */
    private int downloadSendData(List<Byte> list, long timeout) {
        lock.lock();
        BluetoothLog.e("BluetoothCommManager", "downloadSendData timeout:" + timeout);

        if (!linkEstablished) {
            BluetoothLog.e("BluetoothCommManager", "downloadSendData Device is not open");
            lock.unlock();
            return -2;
        }

        if (ready) {
            BluetoothLog.e("BluetoothCommManager",
                    "downloadSendData, can't enter exchanging data");
            lock.unlock();
            return -1;
        }

        exchangeStartTime = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
        ready = true;
        connectSucceeded = false;
        setStatus(3);

        ackTimeoutMillis = (list.size() / 3072) * 1000 + 3000;
        BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + ackTimeoutMillis);

        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }

        ackTimer = new Timer();
        ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeoutMillis);

        if (timeout > ackTimeoutMillis) {
            this.timeout = timeout;
        } else {
            this.timeout = ackTimeoutMillis;
        }

        if (downloadIdle) {
            if (dataTimer != null) {
                dataTimer.cancel();
                dataTimer = null;
            }

            dataTimer = new Timer();
            dataTimer.schedule(new WaitDataTimeoutTask(), this.timeout);
        }

        lastCommData = new CommData((byte) 'D', list);
        sendFrame(lastCommData);
        // Closed after the frame is written, so block() below waits for an open() for this frame.
        // lock is released before waiting so other users of lock are not held up by the wait.
        ackCondition.close();
        lock.unlock();

        BluetoothLog.w("BluetoothCommManager", "mDownloadSendCondVar block");
        // No timeout: this returns only once ackCondition is opened, for example by the
        // failure thread in sendFrame. The outcome is read from the download fields, not from this
        // return value, which is 0 after any wait.
        ackCondition.block();
        BluetoothLog.e("BluetoothCommManager", "mDownloadSendCondVar block and close...");

        return 0;
    }

    private int sendFrame(CommData data) {
        try {
            CommFrame frame = FrameUtil.PackBluetoothFrame(data);
            sendThread.write(frame.toByteArray());
        } catch (NullPointerException e) {
            BluetoothLog.e("BluetoothCommManager",
                    "exchangeData(CommData commdata)--NullPointerException");
            new Thread() {
                public void run() {
                    try {
                        // The 200 ms pause matters: this runs inside downloadSendData before its
                        // close() on ackCondition, so opening at once would be undone by
                        // that close() and block() would be left waiting for another open().
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ackCondition.open();
                    // Setting the static flag lets the next exchangeData pass its first check
                    // after a failed send; the download callback, if set, gets -100.
                    connectSucceeded = true;

                    if (downloadCallback != null) {
                        downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                    }
                }
            }.start();
        }

        return 0;
    }

    @Override
    public int cancelExchange() {
        lock.lock();
        BluetoothLog.d("BluetoothCommManager", "begin cancel exhangeData");

        if (!linkEstablished) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            lock.unlock();
            return -2;
        }

        if (downloading) {
            BluetoothLog.e("BluetoothCommManager",
                    "cancelExchange: is downloading state,you cann't do anything ");
            lock.unlock();
            return -4;
        }

        // Status 5 marks a cancel in progress, so a second cancel returns -3. -2 means not
        // connected, -4 a download is running.
        if (getStatus() == 5) {
            BluetoothLog.e("BluetoothCommManager",
                    "canceling ,can't cancel exchange again");
            lock.unlock();
            return -3;
        }

        if (deviceChanged) {
            deviceChanged = false;
        }

        setStatus(5);
        // While ready is set, exchangeData and downloadSendData refuse with -1. The ack
        // timer is fixed at 1000 ms, and because its task reports only at status 3, it stays
        // silent while the status is 5.
        ready = true;
        cancelRetryCount = 0;
        ackTimeoutMillis = 1000L;

        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }

        ackTimer = new Timer();
        ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeoutMillis);

        // The cancel frame is 'C' with no payload.
        sendFrame(new CommData((byte) 'C', null));
        BluetoothLog.d("BluetoothCommManager", "cancel exhangeData end");
        lock.unlock();
        return 0;
    }

    @Override
    public synchronized void closeDevice() {
    	// The method holds both the object monitor and lock. Every exit, including the early
    	// return, must call lock.unlock() itself.
    	lock.lock();
        // markClosed() clears linkEstablished, so a second close returns here without repeating the
        // teardown.
        if (!linkEstablished)
        {
            BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closing device");

        // These flags are set and given 20 ms to be seen before ackCondition is opened and timers
        // are cancelled.
        awaitingAclDisconnect = true;
        closeRequested = true;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        ackReceived = false;
        connectSucceeded = false;

        // Releases any thread blocked waiting for an ack, so it does not stay blocked through the
        // teardown.
        ackCondition.open();
 
        if (dataTimer != null) {
            dataTimer.cancel();
            dataTimer = null;
        }
        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }
 

        // Quitting the looper ends the handler thread. Nulling errorHandler also stops
        // WaitAckTimeoutTask from posting to it.
        if (errorHandler != null)
        { 
             
            errorHandler.removeMessages(0);
            errorHandler.getLooper().quit();
            errorHandler = null;
            ctrlThread = null;
        }

        if (dataHandler != null)
        { 
            
            dataHandler.removeMessages(0);
            dataHandler.getLooper().quit();
            dataHandler = null;
            unpackThread = null;
        }
  
        // closeSocket() is called before the interrupt. An exception from the interrupt is logged and
        // the reference is still dropped.
        if (setupThread != null) {
        	setupThread.closeSocket();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        // closeSocket() is called and the reference dropped without joining the thread.
        if (sendThread != null) {
            sendThread.closeSocket();
            sendThread = null;
        }
  
        // Start of the timed part of the close, used below to decide whether to add an extra
        // second.
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        // The wait for the disconnect broadcast is 3000 ms without a bond receiver and 500 ms with
        // one. A timeout is not an error; teardown simply continues.
        if (!bondReceiverRegistered) {
            closeDeviceCondition.block(3000);
        } else {
            closeDeviceCondition.block(500);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reset after every wait, so an open() left from this close cannot let the next close pass
        // without waiting.
        closeDeviceCondition.close();
  
        if (connectThread != null)
        { 
        	connectThread.quit();
        	connectThread = null;
        }
        else
        {
        	BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // IllegalArgumentException and any other exception are logged and swallowed, so teardown
        // always continues.
        if (connectReceiverRegistered)
        {
            try {
                context.unregisterReceiver(disconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager","Receiver not registered--13--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--55--");
            } 
        }
        
        pinSupplied = false;
        
        markClosed();
        
        // Opening downloadCondition with the state set to DOWNLOAD_END wakes a waiting download so
        // it can see the reset instead of blocking.
        if (downloading) {
        	BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadIdle = true;
            downloadOffset = 0;
            downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }

        commMode = -1;

        deviceChanged = false;

 
        lastBondState = -1;
        bondFailed = false;
        
        connectedDevice = null;
        
        if (scanTimeoutTimer != null) {
        	BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--7");
        	scanTimeoutTimer.cancel();
        	scanTimeoutTimer = null;
        }
        
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2
                        + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
                        + (tempTime2 - tempTime1));

        // The extra second applies only when no bond receiver was registered and the close was
        // quick. For example, if the broadcast arrives after 300 ms, elapsed is about 400 ms with
        // the 100 ms sleep, so another 1000 ms is slept. A full 3000 ms timeout skips it.
        if (!bondReceiverRegistered
                && (tempTime2 - tempTime1) < 2000)
        {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared on every close, so the next close waits the full 3000 ms unless the flag is set
        // again.
        bondReceiverRegistered = false;
        // Nulled on every close path.
        stateLock = null;
        lock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }
    
    /**
     * Same teardown as closeDevice(), optionally preceded by a final frame; see the needShutDown
     * branch.
     */
    public synchronized void closeDevice(boolean needShutDown) {
    	lock.lock();
        if (!linkEstablished)
        {
            BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.e("BluetoothCommManager", "closing device");

        awaitingAclDisconnect = true;
        closeRequested = true;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        ackReceived = false;
        connectSucceeded = false;

        ackCondition.open();
 
        if (needShutDown) {

            if (deviceChanged)
            {
                deviceChanged = false;
            }

            setStatus(6);
            ready = true;
            sendRetryCount = 0;
            // With needShutDown, an 'S' frame goes out under a fresh 1000 ms ack timer before any
            // thread or handler is torn down, so the frame can still be sent and acknowledged.
            CommData data = new CommData((byte) 'S', null);
            ackTimeoutMillis = 1000;
            if (ackTimer != null)
            {
                ackTimer.cancel();
                ackTimer = null;
            }
            ackTimer = new Timer();
            ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeoutMillis);
            
            this.sendFrame(data);
            
    		// wait until the end of the data to send out
            lock.unlock();
			// The lock was released just above so that WaitAckTimeoutTask, which takes the same
			// lock, can still fire during this wait. block() has no timeout, so this returns only
			// once sendCondition is opened. close() rearms it for the next send, and the lock is
			// taken again before the shared teardown below.
			sendCondition.block();
			sendCondition.close();
            lock.lock();
        }

        if (dataTimer != null) {
            dataTimer.cancel();
            dataTimer = null;
        }

        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }
 

        if (errorHandler != null)
        { 
             
            errorHandler.removeMessages(0);
            errorHandler.getLooper().quit();
            errorHandler = null;
            ctrlThread = null;
        }

        if (dataHandler != null)
        { 
            
            dataHandler.removeMessages(0);
            dataHandler.getLooper().quit();
            dataHandler = null;
            unpackThread = null;
        }
  
        if (setupThread != null) {
        	setupThread.closeSocket();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        if (sendThread != null) {
            sendThread.closeSocket();
            sendThread = null;
        }
  
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        if (!bondReceiverRegistered) {
            closeDeviceCondition.block(3000);
        } else {
            closeDeviceCondition.block(500);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        closeDeviceCondition.close();
  
        if (connectThread != null)
        { 
        	connectThread.quit();
        	connectThread = null;
        }
        else
        {
        	BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        if (connectReceiverRegistered)
        {
            try {
                context.unregisterReceiver(disconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager","Receiver not registered--13--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--56--");
            } 
        }
        
        pinSupplied = false;
        
        markClosed();
        
        if (downloading) {
        	BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadIdle = true;
            downloadOffset = 0;
            downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }

        commMode = -1;

        deviceChanged = false;

 
        lastBondState = -1;
        bondFailed = false;
        
        connectedDevice = null;
        
        if (scanTimeoutTimer != null) {
        	BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--8");
        	scanTimeoutTimer.cancel();
        	scanTimeoutTimer = null;
        }
        
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2
                        + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
                        + (tempTime2 - tempTime1));

        if (!bondReceiverRegistered
                && (tempTime2 - tempTime1) < 2000)
        {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bondReceiverRegistered = false;
        stateLock = null;
        lock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }
    
    /**
     * Restores the default 1000 ms ack and 5000 ms timeouts, so values changed for an earlier
     * connection do not carry over.
     */
    private void markConnecting() {
    	ackTimeoutMillis = 1000;// 1 second;
    	timeout = 5000;// 5 second;
        setStatus(2);
        ready = false;
        connectSucceeded = true;
    }
    
    /**
     * Restores the same defaults as markConnecting() and clears linkEstablished, the flag that every
     * public close checks first.
     */
    private void markClosed() {
    	ackTimeoutMillis = 1000;// 1 second;
    	timeout = 5000;// 5 second;

        setStatus(0);
        ready = false;
        linkEstablished = false;
        connectSucceeded = false;
    }
    
    /**
     * Same teardown as closeDevice(), except that markClosed() runs before pinSupplied is cleared.
     */
    @Override
    public synchronized void closeResource() {
    	
    	lock.lock();
        if (!linkEstablished)
        {
            BluetoothLog.w("BluetoothCommManager", "closeResource--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closing Resource");

        awaitingAclDisconnect = true;
        closeRequested = true;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        ackReceived = false;
        connectSucceeded = false;

        ackCondition.open();
        if (dataTimer != null) {
            dataTimer.cancel();
            dataTimer = null;
        }

        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }
 

        if (errorHandler != null)
        { 
             
            errorHandler.removeMessages(0);
            errorHandler.getLooper().quit();
            errorHandler = null;
            ctrlThread = null;
        }

        if (dataHandler != null)
        { 
            
            dataHandler.removeMessages(0);
            dataHandler.getLooper().quit();
            dataHandler = null;
            unpackThread = null;
        }
  
        if (setupThread != null) {
        	setupThread.closeSocket();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        if (sendThread != null) {
            sendThread.closeSocket();
            sendThread = null;
        }
  
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        if (!bondReceiverRegistered) {
            closeDeviceCondition.block(3000);
        } else {
            closeDeviceCondition.block(500);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        closeDeviceCondition.close();
  
        if (connectThread != null)
        { 
        	connectThread.quit();
        	connectThread = null;
        }
        else
        {
        	BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        if (connectReceiverRegistered)
        {
            try {
                context.unregisterReceiver(disconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager","Receiver not registered--13--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--57--");
            } 
        }
        
        markClosed();
        
        pinSupplied = false;
        
        if (downloading) {
        	BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadIdle = true;
            downloadOffset = 0;
            downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }

        commMode = -1;

        deviceChanged = false;

 
        lastBondState = -1;
        bondFailed = false;
        
        connectedDevice = null;
        
        if (scanTimeoutTimer != null) {
        	BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--9");
        	scanTimeoutTimer.cancel();
        	scanTimeoutTimer = null;
        }
        
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2
                        + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
                        + (tempTime2 - tempTime1));

        if (!bondReceiverRegistered
                && (tempTime2 - tempTime1) < 2000)
        {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bondReceiverRegistered = false;
        stateLock = null;
        lock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing Resource end");
    }
    
    /**
     * Takes neither lock nor the monitor and has no linkEstablished check. It always waits up to 3000
     * ms for the broadcast and adds the extra second whenever the elapsed time is under 2000 ms,
     * whatever bondReceiverRegistered holds. It neither resets bondReceiverRegistered nor unlocks.
     */
    private void closeResourceInner() {
    	
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner");

        awaitingAclDisconnect = true;
        closeRequested = true;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        ackReceived = false;
        connectSucceeded = false;

        ackCondition.open();
 
        if (dataTimer != null) {
            dataTimer.cancel();
            dataTimer = null;
        }

        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }
 

        if (errorHandler != null)
        { 
             
            errorHandler.removeMessages(0);
            errorHandler.getLooper().quit();
            errorHandler = null;
            ctrlThread = null;
        }

        if (dataHandler != null)
        { 
            
            dataHandler.removeMessages(0);
            dataHandler.getLooper().quit();
            dataHandler = null;
            unpackThread = null;
        }
  
        if (setupThread != null) {
        	setupThread.closeSocket();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        if (sendThread != null) {
            sendThread.closeSocket();
            sendThread = null;
        }
  
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        closeDeviceCondition.block(3000);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        closeDeviceCondition.close();
  
        if (connectThread != null)
        { 
        	connectThread.quit();
        	connectThread = null;
        }
        else
        {
        	BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        if (connectReceiverRegistered)
        {
            try {
                context.unregisterReceiver(disconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager","Receiver not registered--13--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--58--");
            } 
        }
        
        markClosed();
        
        
        pinSupplied = false;
        
        if (downloading) {
        	BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
            downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadIdle = true;
            downloadOffset = 0;
            downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }

        commMode = -1;

        deviceChanged = false;

 
        lastBondState = -1;
        bondFailed = false;
        
        connectedDevice = null;
        
        if (scanTimeoutTimer != null) {
        	BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--9");
        	scanTimeoutTimer.cancel();
        	scanTimeoutTimer = null;
        }
        
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2
                        + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
                        + (tempTime2 - tempTime1));

        if ( (tempTime2 - tempTime1) < 2000)
        {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        stateLock = null;
        
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner done");
    }
    
    /**
     * A lighter close. It leaves awaitingAclDisconnect, dataTimer, the download state, commMode,
     * deviceChanged and scanTimeoutTimer untouched. Instead of waiting for the disconnect
     * broadcast, it sleeps a fixed 500 ms.
     */
    private synchronized  void closeResourceForReconnect() {
    	lock.lock();
        if (!linkEstablished)
        {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");
        closeRequested = true;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        ackReceived = false;
        connectSucceeded = false;
        ackCondition.open();
  
        if (ackTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
            ackTimer.cancel();
            ackTimer = null;
        }
 

        if (errorHandler != null)
        { 
             
            errorHandler.removeMessages(0);
            errorHandler.getLooper().quit();
            errorHandler = null;
            ctrlThread = null;
        }

        if (dataHandler != null)
        { 
            
            dataHandler.removeMessages(0);
            dataHandler.getLooper().quit();
            dataHandler = null;
            unpackThread = null;
        }
  
        if (setupThread != null) {
        	setupThread.closeSocket();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        if (sendThread != null) {
            sendThread.closeSocket();
            sendThread = null;
        }
  
        // A fixed pause replaces the broadcast wait used by the other close paths, so the 2000 ms
        // extra-sleep rule does not apply here.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
  
        if (connectThread != null)
        { 
        	connectThread.quit();
        	connectThread = null;
        }
        else
        {
        	BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        if (connectReceiverRegistered)
        {
            try {
                context.unregisterReceiver(disconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager","Receiver not registered--13--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--59--");
            } 
        }
        
        markClosed();
        
        pinSupplied = false;
 
 
        lastBondState = -1;
        bondFailed = false;

        stateLock = null;

        connectedDevice = null;
        
        lock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect end");
    }
    
    /**
     * Writes to <filesDir>/btCommParam/btCommParams.xml. Returns false if creating the file throws
     * or parameter.save() fails, and true otherwise.
     */
    private boolean saveCommParam(Context context, BluetoothCommParam commParam){
    	com.landicorp.liu.comm.api.CommParameter parameter =  new com.landicorp.liu.comm.api.CommParameter(commParam);
    	
    	
    	BluetoothLog.w("BluetoothCommManager", "save par to filesystem"
						+ ",BluetoothCommParam.rfCommMethod="
						+ (commParam.XCP_getRfCommMethod())
						+ ",BluetoothCommParam.sleepTime="
						+ (commParam.XCP_getSleepTime())
						+ ",BluetoothCommParam.needPair="
						+ (commParam.XCP_getNeedPair()));
        
        File filesDir = context.getFilesDir();
        
        File btComParDir = new File(filesDir.getPath() + File.separator + "btCommParam");
        File btComParFile = new File(filesDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
         
        // The file is created only when the directory is missing. If the directory exists without
        // the file, creating it is left to parameter.save().
        if (!btComParDir.exists()){
            btComParDir.mkdirs();
            try {
                btComParFile.createNewFile();
            } catch (IOException e) {
            	e.printStackTrace();
            	BluetoothLog.w("BluetoothCommManager", "save--btComParFile.createNewFile() failure!---IOException");
                return false;
            }
        }
        BluetoothLog.w("BluetoothCommManager","save path = " + btComParFile.getAbsolutePath());
        if (parameter.save(btComParFile.getAbsolutePath())){
        	BluetoothLog.w("BluetoothCommManager", "save path success!");
        }else{
        	BluetoothLog.w("BluetoothCommManager", "save path failure!");
        	return false;
        }
        
        
        return true;
    }

	/**
	 * Reads filesDir/btCommParam/btCommParams.xml. Returns null when the file is missing or cannot
	 * be loaded.
	 */
	private BluetoothCommParam loadCommParam(Context context){
		
		com.landicorp.liu.comm.api.CommParameter params = new com.landicorp.liu.comm.api.CommParameter();
		
		BluetoothCommParam commParam = null;
		File defaultPath = context.getFilesDir();
		File defaultLastPath = new File(defaultPath.getPath() +File.separator+ "btCommParam");
		File lastPath = new File(defaultPath.getPath() +File.separator+ "btCommParam"+File.separator+"btCommParams.xml");
		if(!lastPath.exists()){
			BluetoothLog.w("BluetoothCommManager", "load-- "+lastPath.toString()+",not exist ");
			return null;
		}
		BluetoothLog.w("BluetoothCommManager", "Load path = " + lastPath.getAbsolutePath());
		if(params.load(lastPath.getAbsolutePath())){
			BluetoothLog.w("BluetoothCommManager", "load path success!");
			BluetoothLog.w("BluetoothCommManager", "load--commparams = "+params.getBluetoothCommParam().toString());
			commParam = params.getBluetoothCommParam();
			return commParam;
		}else{
			BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
			return null;
		}
	}

	/**
	 * Parses the frame STX 0x02, type, number (2 bytes, high first), length (2 bytes, high first),
	 * data, LRC, ETX 0x03. Bytes that do not finish a frame stay in receiveBuffer and
	 * frameState, and the next call resumes from there. One call can complete several frames.
	 * The LRC is the XOR of every byte from type through data; STX and ETX are not included.
	 */
	public void UnPackBluetoothFrame(byte[] rawData, int rawDataSize)
			throws FrameParseException {
		synchronized (frameLock) {

			for (int i = 0; i < rawDataSize; i++) {
				receiveBuffer.add(rawData[i]);
			}

			BluetoothLog.w("BluetoothCommManager",
					"UnPackBluetoothFrame, rawDataList.size="
							+ receiveBuffer.size() + ",curUnpackState="
							+ frameState);

			// The only normal exit is an empty buffer. A byte that breaks the format throws
			// instead: -1 STX, -3 type, -2 length, -4 LRC, -5 ETX.
			while (true) {
				if (receiveBuffer.size() == 0) {
					return;
				}

				switch (frameState) {
				case STX:
					BluetoothLog.w("BluetoothCommManager", "STX");
					if (receiveBuffer.get(0) == 0x02) {
						frame.setSTX(receiveBuffer.get(0));
						receiveBuffer.remove(0);
						frameState = FrameState.FRAMETYPE;
					} else {
						BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
						FrameParseException e = new FrameParseException(
								"STX is wrong!");
						e.setErrorType(-1);
						throw e;
					}
					break;
				case FRAMETYPE:
					BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
					BluetoothLog.w("BluetoothCommManager", "FRAMETYPE="
							+ receiveBuffer.get(0));
					// Accepted types are P, S, 65, N, M, D and C; any other byte throws error type
					// -3.
					if (receiveBuffer.get(0) == 'P'
							|| receiveBuffer.get(0) == 'S'
							|| receiveBuffer.get(0) == 65
							|| receiveBuffer.get(0) == 'N'
							|| receiveBuffer.get(0) == 'M'
							|| receiveBuffer.get(0) == 'D'
							|| receiveBuffer.get(0) == 'C') {
						lrc ^= receiveBuffer.get(0);
						frame.setFrameType(receiveBuffer.get(0));
						receiveBuffer.remove(0);
						frameState = FrameState.FRAMENUMBER_HI;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"FrameType is wrong!");
						FrameParseException e = new FrameParseException(
								"FrameType is wrong!");
						e.setErrorType(-3);
						throw e;
					}

					break;
				case FRAMENUMBER_HI:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMENUMBER_HI,FRAMENUMBER_HI="
									+ (receiveBuffer.get(0) & 0xFF));
					lrc ^= receiveBuffer.get(0);
					downloadTotal = 0;
					// The Byte is sign-extended before the shift, so the & 0xFF00 keeps only the
					// high byte. Bytes 0x01, 0x02 give 0x0100 | 0x02 = 258.
					downloadTotal = (receiveBuffer.get(0) << 8) & 0xFF00;

					receiveBuffer.remove(0);
					frameState = FrameState.FRAMENUMBER_LO;
					break;

				case FRAMENUMBER_LO:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMENUMBER_LO,FRAMENUMBER_LO="
									+ (receiveBuffer.get(0) & 0xFF));
					downloadTotal |= (receiveBuffer.get(0) & 0xFF);

					BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber="
							+ downloadTotal);

					lrc ^= receiveBuffer.get(0);

					receiveBuffer.remove(0);
					frame.setFrameNumber(downloadTotal);
					frameState = FrameState.FRAMELENGTH_HI;
					break;

				case FRAMELENGTH_HI:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMELENGTH_HI");
					lrc ^= receiveBuffer.get(0);
					downloadCrc = 0;
					downloadCrc = (short) (receiveBuffer.get(0) << 8);
					receiveBuffer.remove(0);
					frameState = FrameState.FRAMELENGTH_LO;
					break;

				case FRAMELENGTH_LO:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMELENGTH_LO");
					// The & 0xff stops a negative low byte from sign-extending over the high byte.
					// Bytes 0x01, 0x2C give 256 | 44 = 300.
					downloadCrc |= (receiveBuffer.get(0) & 0xff);
					BluetoothLog.w("BluetoothCommManager", "frameLength="
							+ downloadCrc);
					// downloadCrc is a short, so a length high byte of 0x80 or more makes it
					// negative and the frame is rejected with error type -2; lengths above 32767
					// never get through, so the 65534 bound is never what rejects a frame.
					if (downloadCrc >= 0 && downloadCrc <= 65534) {
						lrc ^= receiveBuffer.get(0);
						receiveBuffer.remove(0);
						frame.setFrameLength(downloadCrc);

						frameState = FrameState.FRAMEDATA;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"FrameLength is wrong!");
						FrameParseException e = new FrameParseException(
								"FrameLength is wrong!");
						e.setErrorType(-2);
						throw e;
					}
					break;

				case FRAMEDATA:
					// Takes one byte per loop pass. A zero-length frame goes straight to FRAMELRC,
					// but only once at least one more byte has arrived.
					if (sendBuffer.size() < frame.getFrameLength()) {
						lrc ^= receiveBuffer.get(0);
						sendBuffer.add(receiveBuffer.get(0));
						receiveBuffer.remove(0);
					}

					if (sendBuffer.size() == frame.getFrameLength()) {
						BluetoothLog.w("BluetoothCommManager",
								"FRAMEDATA--read all data=" + sendBuffer.size());
						frame.setFrameData(sendBuffer);
						frameState = FrameState.FRAMELRC;
					}
					break;

				case FRAMELRC:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMELRC");
					byte controlresult = receiveBuffer.get(0);
					receiveBuffer.remove(0);
				    
					BluetoothLog.w("BluetoothCommManager", " calcLRC:"
							+ (lrc&0xff)+" compareLRC:"+(controlresult&0xff));
					if (lrc == controlresult) {
						frame.setFrameLRC(controlresult);
						// lrc is cleared only on a match, so the next frame starts its XOR from
						// zero.
						lrc = 0;
						frameState = FrameState.FRAMEETX;
					} else {
						FrameParseException e = new FrameParseException(
								"FrameLRC is wrong! calcLRC:"
								+ (lrc&0xff)+" compareLRC:"+(controlresult&0xff));
						// lrcError is set under lock because other threads read it.
						lock.lock();
						lrcError = true;
						lock.unlock();
						e.setErrorType(-4);
						throw e;
					}
					break;

				case FRAMEETX:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMEETX");
					if (receiveBuffer.get(0) == 0x03) {
						frame.setETX(receiveBuffer.get(0));
						receiveBuffer.remove(0);
					} else {
						BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
						FrameParseException e = new FrameParseException(
								"ETX is wrong!");
						e.setErrorType(-5);
						throw e;
					}
					BluetoothLog.w("BluetoothCommManager",
							"rawDataList size=" + receiveBuffer.size());
					// The payload is copied into its own list because sendBuffer is cleared just
					// below for the next frame.
					ArrayList<Byte> data = new ArrayList<Byte>();
					for (int i = 0; i < sendBuffer.size(); i++) {
						data.add(sendBuffer.get(i));
					}
					CommData commData = new CommData(frame.getFrameType(), data);
					commData.setFrameNum(frame.getFrameNumber());
					sendBuffer.clear();
					frameState = FrameState.STX;
					frame = new CommFrame();
					lock.lock();
					if (errorHandler != null) {
						// When status is 2 it becomes 4 and closing is set before the frame is
						// posted. The message carries arg1 0 and the CommData as obj.
						if (getStatus() == 2) {
							setStatus(4);
							closing = true;
						}
						BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame-send data handle event");
						Message message = errorHandler.obtainMessage();
						message.arg1 = ResultCode.TRANS_SUCCESS;
						message.obj = commData;
						message.sendToTarget();
					}
					lock.unlock();
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Only sets the flag; calibrateCommParameter checks it at the start of its next try.
	 */
	public void stopCalibrate() {    
		 BluetoothLog.w("BluetoothCommManager","stopCalibrate()");
	  calibrateStopped = true;   
	 } 
	
	/**
	 * Runs on the caller's thread and tries parameters 0 to 12 in turn. Each try closes resources,
	 * removes an existing bond, sleeps 3 s and then opens the device, so a full failed run blocks
	 * for at least 39 s. Results in onComplete: 0 success, -1 null identifiers, -2 already
	 * calibrating, -3 all failed, -4 stopped. Callbacks run on new threads.
	 */
	public boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cpcb) {
		  BluetoothLog.w("BluetoothCommManager","calibrateCommParameter begin!!");
		  this.calibrateCallBack = cpcb;
		  if (identifiers == null) {    
		   if(cpcb != null){
		    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--identifiers==null");   
		    this.calibrateMessage = "identifiers==null";
		    final String message = this.calibrateMessage;
		    new Thread(){
		     public void run(){
		      calibrateCallBack.onInformation(message);
		      calibrateCallBack.onComplete(-1, null);
		     }
		    }.start();
		   }
		   this.calibrating = false;
		   return false;   
		  } else {    
		   if (calibrating) {     
		    if(cpcb != null){
		     BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--is Calibrating now, can't calibrate again!");
		     this.calibrateMessage = "is Calibrating now, can't calibrate again!";
		     final String message = this.calibrateMessage;
		     new Thread(){
		      public void run(){
		       calibrateCallBack.onInformation(message);
		       calibrateCallBack.onComplete(-2, null);
		      }
		     }.start();
		    }
		    return false;
		   }    
		   this.calibrating = true;
		   this.calibrateStopped = false;    
		   int currentCalibratedParam = -100;    
		   double progress = 0;
		   double total = 0;
		   // sum of all parameter indexes, used as the progress denominator
		   for (int i = 0; i <= 12; i++) {
		    total += i;
		   }
		   int baseParamNumber = 0;    
	    while (baseParamNumber <= 12) {      
	     // Stop is checked only before each try, so a try already running finishes first.
	     if(calibrateStopped){    
	      BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--exit beacuse stopCalibrate()");
	      if(cpcb != null){
	       this.calibrateMessage = "stopCalibrate successful";
	       final String message = this.calibrateMessage;
	       new Thread(){
	        public void run(){
	         calibrateCallBack.onInformation(message);
	         calibrateCallBack.onComplete(-4, null);
	        }
	       }.start();
	      }
	      this.calibrating = false;
	      return false;
	     }
	     
	     calibrateParam = new BluetoothCommParam((short)(0 + baseParamNumber));     
	     BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--try use PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber());     
	     
	     // Progress adds up over the tries: after parameter k it is k(k+1)/2, so parameter 3
	     // reports 6*100/78, about 7.7%, and parameter 0 reports 0%.
	     progress += baseParamNumber;
	            //通知目前的情况，只要不为null就可以    
	     if(cpcb != null){      
	      if(baseParamNumber == 0){
	       this.calibrateMessage = "try use PARAMETER_NUMBER_DEFAULT to open";   
	      } else {
	       this.calibrateMessage = "try use PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " to open";
	      }
	      
	      calibrateProgress = progress;      
	      calibrateTotal = total;      
	      final String message = this.calibrateMessage;
	      new Thread(){
	       public void run(){
	        calibrateCallBack.onInformation(message);
	        calibrateCallBack.onProgress(calibrateProgress * 100.0 / calibrateTotal);
	             }
	            }.start();
	        }      
	        
	        //释放部分内存与文件资源    
	     this.closeResource();      
			BluetoothDevice mBtDev = defaultAdapter.getRemoteDevice(identifiers);
			if (mBtDev.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!ClsUtils.removeBond(mBtDev.getClass(), mBtDev)) {
						BluetoothLog.w("BluetoothCommManager", "cancel pair failed");
					} else {
						BluetoothLog.w("BluetoothCommManager", "cancel pair Success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager", "cancel pair Exception");
				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "not paired");
			}
			
			   try { 
			    Thread.sleep(3000);            
			   } catch (InterruptedException e) {     
			    e.printStackTrace();            
			   }            
			   // The device is closed again even when it opens, so calibration only tests
			   // parameters and leaves no open connection.
			   if(tryOpenDevice(identifiers, calibrateParam) == 0) {      
			    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " is ok");      
			    this.closeResource();      
			    if(cpcb != null){//开启新线程回调结果      
			     // With parameter 0, the callback receives a parameter built from
			     // defaultParamFirst, defaultParamThird, defaultParamSecond in that order. When
			     // cpcb is null, no such substitution happens.
			     if(baseParamNumber == 0){//如果是蓝牙默认，开启的参数保持默认参数，能重设为重设为开启的参数     
			         calibrateParam = new BluetoothCommParam(defaultParamFirst,defaultParamThird,defaultParamSecond);
			      this.calibrateMessage = "PARAMETER_NUMBER_DEFAULT is ok";     
			     } else {      
			      this.calibrateMessage = "PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " is ok";     
			     }     
			     final String message = this.calibrateMessage;     
			     new Thread(){      
			      public void run(){       
			       calibrateCallBack.onInformation(message);       
			       calibrateCallBack.onProgress(100.0);
			       CommParameter params = new CommParameter(calibrateParam,CommParameter.CommParamType.TYPE_BLUETOOTH);
			       calibrateCallBack.onComplete(0, params);      
			      }       
			     }.start();      
			     this.calibrating = false;     
			     return true;
			    }
			    //如果为空，就不用回调结果了，直接返回校准结果    
			    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--cpcb=null,return directly");
			    this.calibrating = false;     
			    return true;
		   } else {
		    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " is failed");
		    if(cpcb != null){
		     if(baseParamNumber == 0) {
		      this.calibrateMessage = "PARAMETER_NUMBER_DEFAULT is failed";
		     } else {
		      this.calibrateMessage = "PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " is failed";
		     }
		     final String message = this.calibrateMessage;
		     new Thread(){
		      public void run(){
		       calibrateCallBack.onInformation(message);
		      }
		     }.start();
		    }
	    }
	    baseParamNumber ++;
	   }
	    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--sorry...all para is failed,");
	    if(cpcb != null) {
	     this.calibrateMessage = "all PARAMETER_NUMBER failed";
	     final String message = this.calibrateMessage;
	     new Thread(){
	      public void run(){
	                       calibrateCallBack.onInformation(message);    
	                       calibrateCallBack.onComplete(-3, null);
	      }
	     }.start();
	    }
	    this.calibrating = false;
	    return false;
	  }
	 }
	    
	@Override
	public boolean isConnected() {
		return linkEstablished;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
		userBreak = true;
		if(setupThread != null){
			// closeSocket runs on a separate thread so the caller is not blocked. userBreak is already
			// set before that thread starts.
			new Thread(){
				@Override
				public void run() {
					setupThread.closeSocket();
					setupThread = null;
				}
			}.start();
		}
	}  
	

	@Override
	public int openDevice(String identifier, CommParameter param) {
		BluetoothLog.w("BluetoothCommManager", "openDevice(identifier, param) begin!");
		return tryOpenDevice(identifier, param.getBluetoothCommParam());
	}

	@Override
	public int openDevice(String identifier, CommParameter param,
			CommunicationCallBack cb, CommunicationMode mode) {
		BluetoothLog.w("BluetoothCommManager",
				"openDevice(identifier,param, cb, mode) begin!");
		return tryOpenDevice(identifier, param.getBluetoothCommParam(), cb, mode);
	}
	
	@Override
	public void cancelDownload() {
		// Only sets downloadSuspendRequested; no download is stopped here.
		BluetoothLog.w("BluetoothCommManager", "downloadSuspend,set bDownloadSuspend = true");
		downloadSuspendRequested = true;
	}

	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager", "newDownload,set bDownloadClear = true");
		clearRequested = true;
		downLoad(path, dlCB);
		clearRequested = false;
	}

	@Override
	public int getCommunicationMode() {
		BluetoothLog.w("BluetoothCommManager", "getCommunicationMode--commMode="+commMode);
		return commMode;
	}
	
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH;
	}

	/**
	 * Owns the looper that runs errorHandler, so received frames, timeouts and disconnects are
	 * handled one at a time. Codes in arg1: 0 is a frame in obj, 5 an ACK timeout, 7 a
	 * frame-format error, 14 a data timeout, 20 a disconnect.
	 */
	private class CtrlThread extends Thread {
		public void run() {
			Looper.prepare();
			// The field is static, so every instance shares it, and starting another CtrlThread
			// replaces it.
			errorHandler = new Handler() {
				public void handleMessage(Message msg) {
					int frameNum = 0;
					BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
					// Every path below must release lock exactly once. A branch that leaves it
					// held stops both timeout tasks, which take the same lock, from ever posting
					// again.
					lock.lock();
					BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
					int dataFrameNum;
					if (msg.arg1 == ResultCode.TRANS_SUCCESS) {
						CommData recvCommData = (CommData) msg.obj;
						if (recvCommData == null) {
							BluetoothLog.e("BluetoothCommManager", "recvCommData==null");
						}
						BluetoothLog.e("BluetoothCommManager", "Device state:" + getStatus());

						switch (getStatus()) {
						case 0:
							lock.unlock();
							break;
						case 1:
							lock.unlock();
							break;
						case 2:
							lock.unlock();
							break;
				
						case 3:
							// In duplex mode the peer may send data while our own frame still
							// awaits its ACK. It is ACKed and delivered here without leaving the
							// sending state.
							if ((commMode == 1) && (recvCommData.getType() == 68)) {
								BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive data");
								maxBufferSize = recvCommData.getFrameNum();
								BluetoothLog.w("BluetoothCommManager", "recvData framNum=" + maxBufferSize);
								byte[] temp = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									temp[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
								}
								// The ACK must carry the received frame number plus 1, so it
								// borrows the shared send counter and puts it back at once,
								// leaving the outgoing data sequence untouched. A data frame
								// numbered 40 is answered with ACK 41.
								CommData ackCommData = new CommData((byte) 65, null);
								dataFrameNum = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (maxBufferSize + 1));
								BluetoothManager.this.sendFrame(ackCommData);
								FrameUtil.setSendFrameNumber((short) dataFrameNum);
								// bufferSize holds the number of the last data frame handed on. An
								// equal number means the peer resent after missing our ACK, so the
								// frame is ACKed again above but not delivered twice.
								if (maxBufferSize == bufferSize) {
									BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								} else {
									bufferSize = maxBufferSize;
									final byte[] data = temp;
									new Thread() {
										public void run() {
											// Callbacks run on their own thread, so client code
											// cannot stall the control looper. The data is copied
											// into a final array first so the thread can capture
											// it.
											if (callback != null)
												callback.onReceive(data);
										}
									}.start();
								}
								lock.unlock();
								break;
							} else if ((commMode == 1) && (recvCommData.getType() == 77)) {
								BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive message");
								final byte[] data = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
								}
								new Thread() {
									public void run() {
										if (callback != null) {
											callback.onProgress(data);
										}
									}
								}.start();
								lock.unlock();
								break;
							} else if (recvCommData.getType() == 65) {
								BluetoothLog.w("BluetoothCommManager", "received ACK:FrameNum=" + recvCommData.getFrameNum() + ",last send data framNUM=" + (FrameUtil.getSendFrameNumber() - 8));
								boolean matched = false;
								// The code treats the current send frame number minus 8 as the
								// number of the last data frame sent, and a matching ACK must
								// carry that number plus 1. When the counter is 0 to 7 the
								// subtraction drops below zero, so it is lifted into 0..65535
								// first. A counter of 3 gives last frame 65531 and expects ACK
								// 65532; a counter of 7 gives last frame 65535, whose ACK wraps
								// round to 0.
								if ((FrameUtil.getSendFrameNumber() >= 0) && (FrameUtil.getSendFrameNumber() <= 7)) {
									// the last data frame number wrapped around below zero
									int lastDataFrameNum = 65536 + FrameUtil.getSendFrameNumber() - 8;
									if (recvCommData.getFrameNum() == 0 && lastDataFrameNum == 65535) {
										matched = true;
									} else if (recvCommData.getFrameNum() == lastDataFrameNum + 1) {
										matched = true;
									}
								} else if (recvCommData.getFrameNum() == FrameUtil.getSendFrameNumber() - 8 + 1) {
									matched = true;
								}
								if (matched) {
									retryCount = 0;
							        ackRetryCount = 0;
									ready = false;
									setStatus(4);
									BluetoothLog.w("BluetoothCommManager", "time of from send to received ack =" + (System.currentTimeMillis() - exchangeStartTime));
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									BluetoothLog.w("BluetoothCommManager", "send open 2");
									// connectSucceeded is written before ackCondition opens, so a
									// thread waiting on the condition reads the outcome of this
									// exchange.
									connectSucceeded = true;
									ackCondition.open();
									ackReceived = false;
									retryCount = 0;
									resendAfterReconnectCount = 0;
									// During a download a matching ACK wakes the downloader only
									// when downloadAckPending is set; otherwise only downloadState
									// records the success.
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_SEND_OK;
										if (downloadAckPending) {
											downloadCondition.open();											
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
										}
									} else {
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onSendOK();
											}
										}.start();
									}
								} else if (ackRetryCount >= 3) {
									ackRetryCount = 0;
									markConnecting();
									BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
									BluetoothLog.w("BluetoothCommManager", "send open 9");
									BluetoothManager.connectSucceeded = true;
									ackCondition.open();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(DOWNLOAD_ERROR_NO_RESPOND_ACK);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(ResultCode.TRANS_ERROR_UNKNOWN, "Sending StateUnknown Error, call closeResource and open device again.");
											}
										}.start();
									}
								} else {
									BluetoothLog.e("BluetoothCommManager", "received wrong ACK, resend data");
									dataFrameNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (dataFrameNum - 8));
									BluetoothLog.e("BluetoothCommManager", "resend data framNumber=" + FrameUtil.getSendFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
									BluetoothManager.this.sendFrame(lastCommData);
									FrameUtil.setSendFrameNumber((short) dataFrameNum);
									ackRetryCount += 1;
								}
							} else if (recvCommData.getType() == 78) {
								// A NAK is answered by a resend up to three times; the fourth NAK
								// in a row ends the exchange with error 8, or -8 during a
								// download.
								if (retryCount >= 3) {
									retryCount = 0;
									markConnecting();
									BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									BluetoothLog.w("BluetoothCommManager", "send open 3");
									BluetoothManager.connectSucceeded = true;
									ackCondition.open();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (dataTimer != null) {
										dataTimer.cancel();
										dataTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(DOWNLOAD_ERROR_NO_RESPOND_ACK);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(ResultCode.TRANS_ERROR_UNKNOWN, "Sending StateUnknown Error, call closeResource and open device again.");
											}
										}.start();
									}
								} else {
									BluetoothLog.e("BluetoothCommManager", "received NAK, resend data");
									dataFrameNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (dataFrameNum - 8));
									BluetoothLog.e("BluetoothCommManager", "resend data framNumber=" + FrameUtil.getSendFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
									BluetoothManager.this.sendFrame(lastCommData);
									FrameUtil.setSendFrameNumber((short) dataFrameNum);
									retryCount += 1;
								}
							} else if ((recvCommData.getType() != 68) 
									&& (recvCommData.getType() != 77)) {
								if (recvCommData.getType() == 80) {	
									BluetoothLog.w("BluetoothCommManager", "receive paramater fram in sending state,abandon");
								} else {									
									BluetoothLog.w("BluetoothCommManager", "unknoe commond,abandon...");
								}
							} else {
								// Reached only outside duplex mode, since duplex data and messages
								// are handled above. A repeat of the last accepted data frame is
								// ACKed again so the peer stops resending; anything else is
								// dropped.
								BluetoothLog.w("BluetoothCommManager", "received data or message in sending state");
								if ((recvCommData.getType() == 68) 
										&& (bufferSize == recvCommData.getFrameNum())) {
									CommData ackCommData = new CommData((byte) 65, null);
									int number = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (maxBufferSize + 1));
									BluetoothManager.this.sendFrame(ackCommData);
									FrameUtil.setSendFrameNumber((short) number);
								} 
							}
							lock.unlock();
							break;
						case 4:
							if (recvCommData == null) {
								BluetoothLog.w("BluetoothCommManager", "recvCommData==null in ctrl thread");
							}
							if (recvCommData.getData() == null) {
								BluetoothLog.w("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
							}
							BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING");
							// Set from every frame received in this state, whatever its type.
							maxBufferSize = recvCommData.getFrameNum();
							BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING,FrameNum= " + maxBufferSize);
							// The receiving state ignores ACK, NAK and parameter frames; if
							// closing is set it falls back to status 2.
							if ((recvCommData.getType() != 65) 
									&& (recvCommData.getType() != 78) 
									&& (recvCommData.getType() != 80)) {
								if (recvCommData.getType() == 68) {
									if (closing) {
										BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
										closing = false;
									}
									final byte[] data = new byte[recvCommData.getData().size()];
									// downloadReplyBuffer starts at 512 bytes and only grows, and only
									// while downloading. downloadOffset below records how many of
									// its bytes are valid.
									if (downloading && data.length > downloadReplyBuffer.length) {
										downloadReplyBuffer = new byte[data.length];
									}
									for (int i = 0; i < recvCommData.getData().size(); i++) {
										data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
										if (downloading) {
											downloadReplyBuffer[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
										}
									}
									CommData ackCommData = new CommData((byte) 65, null);
									dataFrameNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (maxBufferSize + 1));
									BluetoothManager.this.sendFrame(ackCommData);
									FrameUtil.setSendFrameNumber((short) dataFrameNum);
									// A repeated frame has been ACKed again above, but it still
									// ends the receive without a second delivery.
									if (maxBufferSize == bufferSize) {
										BluetoothLog.w("BluetoothCommManager", "received same fram,but we have received it last time,abandon it now");
										markConnecting();
										lock.unlock();
									} else {
										bufferSize = maxBufferSize;
										markConnecting();
										if (dataTimer != null) {
											dataTimer.cancel();
											dataTimer = null;
										}
										lock.unlock();
										BluetoothLog.w("BluetoothCommManager", "downloadFlag=" + downloading + ",commMode=" + commMode);
										if (downloading) {
											downloadOffset = data.length;
											downloadState = DownloadState.DOWNLOAD_RECEIVE;
											downloadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");
										} else if (commMode == 0) {
											BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging=" + deviceChanged);
											// In master-slave mode data reaches the client only
											// while deviceChanged is set; clearing it allows a
											// single delivery per exchange.
											if (deviceChanged) {
												deviceChanged = false;
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onReceive(data);
													}
												}.start();
											}
										} else if (commMode == 1) {
											BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onReceive(data);
												}
											}.start();
										}
									}
								} else if (recvCommData.getType() == 77) {
									if (closing) {
										BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
										closing = false;
									}
									final byte[] data = new byte[recvCommData.getData().size()];
									for (int i = 0; i < recvCommData.getData().size(); i++) {
										data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
									}
									// A message frame aborts a download with -9. Otherwise it goes
									// to the client as progress, and the status stays receiving.
									if (downloading) {
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										if (dataTimer != null) {
											dataTimer.cancel();
											dataTimer = null;
										}
										markConnecting();
										lock.unlock();
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--333");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(DOWNLOAD_ERROR_WRONG_FRAM);
												}
											}
										}.start();
									} else {
										lock.unlock();
										if (commMode == 0) {
											if (deviceChanged) {
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onProgress(data);
													}
												}.start();
											}
										} else if (commMode == 1)
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onProgress(data);
												}
											}.start();
									}
								} else {
									// Any other frame type ends the exchange with error 11, or -9
									// during a download.
									if (closing) {
										BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
										closing = false;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (dataTimer != null) {
										dataTimer.cancel();
										dataTimer = null;
									}
									markConnecting();
									lock.unlock();
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--4");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(DOWNLOAD_ERROR_WRONG_FRAM);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(ResultCode.TRANS_EXCHANGE_ERROR_STATE, "Recving StateExchage state error,prompt send command again.");
											}
										}.start();
									}
								}
							} else {
								BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
								if (closing) {
									BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
									closing = false;
									setStatus(2);
								}
								lock.unlock();
							}
							break;
						case 5:
							// Status 5: any reply other than type 67 counts as a failed cancel.
							// Counting from 0, the cancel is resent after the first two failures,
							// and the third reports error 13, or -10 during a download.
							if (recvCommData.getType() == 67) {
								BluetoothLog.e("BluetoothCommManager", "cancel success!");
								markConnecting();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								lock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--5");
									new Thread() {
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
											}
										}
									}.start();
								} else {
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(ResultCode.TRANS_ERROR_USER_CANCEL_SUCCESS, ResultCode.TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE);
										}
									}.start();
								}
							} else {
								BluetoothLog.e("BluetoothCommManager", "cancell failed!");
								cancelRetryCount += 1;
								if (cancelRetryCount > 2) {
									markConnecting();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									lock.unlock();
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--6");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
												}
											}
										}.start();
									} else {
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(ResultCode.TRANS_ERROR_USER_CANCEL_FAILED, ResultCode.TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE);
											}
										}.start();
									}
								} else {
									// Each cancel retry is waited for with a fresh one-second ACK
									// timer.
									ackTimeoutMillis = 1000L;
									CommData cancelCommData = new CommData((byte) 67, null);
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
									BluetoothManager.this.sendFrame(cancelCommData);
									lock.unlock();
								}
							}
							break;
						case 6:
							// Status 6: any reply other than type 83 counts as a failed shutdown,
							// retried twice in the same way. sendCondition opens on success or
							// after the third failure.
							if (recvCommData.getType() == 83) {
								BluetoothLog.e("BluetoothCommManager", "shutdown success!");
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								lock.unlock();
								sendCondition.open();
							} else {
								BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
								sendRetryCount += 1;
								if (sendRetryCount > 2) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									lock.unlock();
									sendCondition.open();
								} else {
									ackTimeoutMillis = 1000L;
									CommData shutdownCommData = new CommData((byte) 83, null);
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
									BluetoothManager.this.sendFrame(shutdownCommData);
									lock.unlock();
								}
							}
							// Runs for every reply in status 6, so any download in progress is
							// always marked failed.
							if (downloading) {
								downloadState = DownloadState.DOWNLOAD_ERROR;
								downloadCondition.open();
								BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--7");
							}
							break;
						}
					} else if (msg.arg1 == ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED) {
						// Disconnect: each status tears down only what it owns. dataLock is held
						// throughout, and WaitDataTimeoutTask posts under that same monitor.
						BluetoothLog.e("BluetoothCommManager", "ctrl thread--disconnect,deviceState=" + getStatus());
						synchronized (BluetoothManager.this.dataLock) {
							switch (getStatus()) {
								case 0:
									lastBondState = 0;
									lock.unlock();
									break;
								case 1:
									// Marks the pending connect as failed and releases the thread
									// waiting on connectCondition.
									BluetoothManager.this.setupSuccess = false;
									lock.unlock();
									connectCondition.open();
									lastBondState = 1;
									break;
								case 2:
									if (!linkEstablished) {
										BluetoothLog.e("BluetoothCommManager", "already closed device");
										lock.unlock();
									} else {
										if (setupThread != null) {
											setupThread.closeSocket();
											setupThread = null;
										}
										if (sendThread != null) {
											sendThread.closeSocket();
											sendThread = null;
										}
										// errorHandler is cleared first so the timer tasks stop
										// posting. getLooper().quit() then ends this control
										// thread's loop once the current message returns.
										errorHandler = null;
										ctrlThread = null;
										if (dataHandler != null) {
											dataHandler.removeMessages(0);
											dataHandler.getLooper().quit();
											dataHandler = null;
											unpackThread = null;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										getLooper().quit();
										lastBondState = 2;
										lock.unlock();
									}
									break;
								case 3:
									if (!linkEstablished) {
										BluetoothLog.e("BluetoothCommManager", "already closed device");
										lock.unlock();
									} else {
										if (setupThread != null) {
											setupThread.closeSocket();
											setupThread = null;
										}
										if (sendThread != null) {
											sendThread.closeSocket();
											sendThread = null;
										}
										errorHandler = null;
										ctrlThread = null;
										if (dataHandler != null) {
											dataHandler.removeMessages(0);
											dataHandler.getLooper().quit();
											dataHandler = null;
											unpackThread = null;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										BluetoothLog.w("BluetoothCommManager", "send open 7");
										// Written before ackCondition opens, so the thread waiting
										// on the send sees a failure.
										connectSucceeded = false;
										ackCondition.open();
										getLooper().quit();
										lock.unlock();
										lastBondState = 3;
									}
									break;
								case 4:
									if (!linkEstablished) {
										BluetoothLog.e("BluetoothCommManager", "already closed device");
										lock.unlock();
									} else {
										if (setupThread != null) {
											setupThread.closeSocket();
											setupThread = null;
										}
										if (sendThread != null) {
											sendThread.closeSocket();
											sendThread = null;
										}
										errorHandler = null;
										ctrlThread = null;
										if (dataHandler != null) {
											dataHandler.removeMessages(0);
											dataHandler.getLooper().quit();
											dataHandler = null;
											unpackThread = null;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										getLooper().quit();
										lock.unlock();
										lastBondState = 4;
									}
									break;
								case 5:
									if (!linkEstablished) {
										BluetoothLog.e("BluetoothCommManager", "already closed device");
										lock.unlock();
									} else {
										if (setupThread != null) {
											setupThread.closeSocket();
											setupThread = null;
										}
										if (sendThread != null) {
											sendThread.closeSocket();
											sendThread = null;
										}
										errorHandler = null;
										ctrlThread = null;
										if (dataHandler != null) {
											dataHandler.removeMessages(0);
											dataHandler.getLooper().quit();
											dataHandler = null;
											unpackThread = null;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										getLooper().quit();
										lock.unlock();
										lastBondState = 5;
									}
									break;
								// During shutdown only the ACK timer is stopped and the shutdown
								// waiter released; no reconnect follows, because lastBondState 6
								// matches neither reconnect case.
								case 6:
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									lock.unlock();
									sendCondition.open();
									lastBondState = 6;
									break;
							}
							// The status before the drop decides recovery. Master-slave mode
							// reconnects after sending (3) or receiving (4); duplex mode only
							// after sending (3). Every other case reports error 20 and closes.
							if (commMode == 0) {
								BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp =" + lastBondState);
								if ((lastBondState == 3) || (lastBondState == 4)) {
									int DeviceState_temp = lastBondState;
									closeResourceForReconnect();
									if (openForReconnect(macAddress) < 0) {
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										if (dataTimer != null) {
											dataTimer.cancel();
											dataTimer = null;
										}
										if (downloading) {
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
											new Thread() {
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
													}
												}
											}.start();
										} else if (commMode == 0) {
											if (deviceChanged) {
												deviceChanged = false;
											}
											new Thread() {
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
													}
												}
											}.start();
										} else if (commMode == 1) {
											new Thread() {
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
													}
												}
											}.start();
										}
									} else {
										BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
										BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState=" + DeviceState_temp);
										// The status from before the drop is restored. If it was
										// sending, the last data frame is resent under its
										// previous number, and ackReceived is set so the next
										// timeout takes the single-resend path rather than
										// reconnecting again.
										setStatus(DeviceState_temp);
										if (DeviceState_temp == 3) {
											if (lastCommData == null) {
												BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
											} else {
												try {
													lastCommData.getFrameNum();
													setStatus(3);
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
													int frameNumber = FrameUtil.getSendFrameNumber();
													FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
													if (ackTimer != null) {
														ackTimer.cancel();
														ackTimer = null;
													}
													ackTimer = new Timer();
													ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
													BluetoothManager.this.sendFrame(lastCommData);
													FrameUtil.setSendFrameNumber((short) frameNumber);
													ackReceived = true;
												} catch (NullPointerException e) {
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
												}
											}
										}
									}
								} else {
									if (commMode == 0) {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (BluetoothManager.this.callback != null)
													BluetoothManager.this.callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
											}
										}.start();
									} else if (commMode == 1) {
										new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
												if (BluetoothManager.this.callback != null) {
													BluetoothManager.this.callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
												}
											}
										}.start();
									}
									closeResource();
								}
							} else if (commMode == 1) {
								BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDeviceState_temp=" + lastBondState);
								if (lastBondState == 3) {
									int DeviceState_temp = lastBondState;
									closeResourceForReconnect();
									if (openForReconnect(macAddress) < 0) {
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										if (dataTimer != null) {
											dataTimer.cancel();
											dataTimer = null;
										}
										if (downloading) {
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
											new Thread() {
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
													}
												}
											}.start();
										} else if (commMode == 0) {
											if (deviceChanged) {
												deviceChanged = false;
											}
											new Thread() {
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
													}
												}
											}.start();
										} else if (commMode == 1) {
											new Thread() {
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
													}
												}
											}.start();
										}
									} else {
										BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
										BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState=" + DeviceState_temp);
										setStatus(DeviceState_temp);
										if (DeviceState_temp == 3) {
											if (lastCommData == null) {
												BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
											} else {
												try {
													lastCommData.getFrameNum();
													setStatus(3);
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
													int frameNumber = FrameUtil.getSendFrameNumber();
													FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
													if (ackTimer != null) {
														ackTimer.cancel();
														ackTimer = null;
													}
													ackTimer = new Timer();
													ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
													BluetoothManager.this.sendFrame(lastCommData);
													FrameUtil.setSendFrameNumber((short) frameNumber);
													ackReceived = true;
												} catch (NullPointerException e) {
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
												}
											}
										}
									}
								} else {
									if (commMode == 0) {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (BluetoothManager.this.callback != null)
													BluetoothManager.this.callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
											}
										}.start();
									} else if (commMode == 1) {
										new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX--disconnect--");
												if (BluetoothManager.this.callback != null) {
													BluetoothManager.this.callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
												}
											}
										}.start();
									}
									closeResource();
								}
							}
						}
					} else {
						// Any other code becomes a ResultCode whose code and description follow
						// msg.arg1.
						final ResultCode result = new ResultCode(ResultCode.TRANS_ERROR_UNKNOWN, ResultCode.TRANS_ERROR_UNKNOWN_MESSAGE);
						result.setCode(msg.arg1);
						result.autoDespriction(msg.arg1);
						if (msg.arg1 == ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT) {
							BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
							lock.unlock();
							// lock is released before frameLock is taken and retaken afterwards,
							// so this thread never holds both while resetting the frame parser.
							synchronized (frameLock) {
								frameState = FrameState.STX;
								receiveBuffer.clear();
								sendBuffer.clear();
								// The number of the frame that failed to parse is kept, so a NAK
								// can answer it with that number plus 1.
								frameNum = frame.getFrameNumber();
								BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + frameNum);
								frame = new CommFrame();
								lrc = 0;
							}
							lock.lock();
						}

						BluetoothLog.w("BluetoothCommManager", "DeviceState=" + getStatus());
						switch (getStatus()) {
						case 0:
							lock.unlock();
							break;
						case 1:
							lock.unlock();
							break;
						case 2:
							// In the connected state a frame-format error sends a NAK only when
							// lrcError is set. Any other error stops the ACK timer and fails a
							// running download.
							if (msg.arg1 == ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT) {
								BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--lrcError=" + lrcError);
								if (lrcError) {
									BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
									CommData nakCommData = new CommData((byte) 78, null);
									int frameNumber = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (frameNum + 1));
									BluetoothManager.this.sendFrame(nakCommData);
									FrameUtil.setSendFrameNumber((short) frameNumber);
									lrcError = false;
								}
								lock.unlock();
							} else {
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								lock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--9");
								}
							}
							break;
						
						case 3:
							// A data timeout while sending reports onTimeout for master-slave
							// mode, then still falls through to the same resend ladder as an ACK
							// timeout.
							if (msg.arg1 == ResultCode.TRANS_ERROR_DATA_TIMEOUT) {
								BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
								if ((!downloading) && (commMode == 0)) {
									if (deviceChanged) {
										deviceChanged = false;
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onTimeout();
											}
										}.start();
									}
								}
							}
							
							// Retry ladder for a timeout while sending. First come up to three
							// plain resends, as retryCount goes 0 to 3. Then comes one full
							// reconnect, which resends and sets ackReceived. With ackReceived set,
							// the next timeout resends once more as resendAfterReconnectCount goes 0 to 1, and
							// the one after that gives up and closes everything. retryCount is
							// shared with the NAK resends above.
							if (retryCount < 3 && !ackReceived) {
								BluetoothLog.e("BluetoothCommManager", "timeout, resend data");
								// Stepping the counter back 8 makes the resent frame reuse the
								// last data frame number, the same minus-8 rule used when matching
								// ACKs. The counter is restored right after sendFrame.
								int frameNumber = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
								BluetoothLog.e("BluetoothCommManager", "resend data framNumber=" + FrameUtil.getSendFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
								BluetoothManager.this.sendFrame(lastCommData);
								FrameUtil.setSendFrameNumber((short) frameNumber);
								retryCount += 1;
							} else if (!ackReceived) {
								retryCount = 0;
								markConnecting();
								BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
								BluetoothLog.w("BluetoothCommManager", "send open 7");
								connectSucceeded = false;									
								ackCondition.open();
								// lock is dropped for the reconnect, which runs under dataLock
								// instead. The status may change meanwhile, so linkEstablished is
								// checked again once lock is retaken.
								boolean reconnectSuccess = false;
								lock.unlock();
								synchronized (dataLock) {
									closeResourceForReconnect();
									if (openForReconnect(macAddress) < 0) {
										reconnectSuccess = false;
									} else {
										reconnectSuccess = true;
									}
								}
								if (!reconnectSuccess) {
									lock.lock();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (dataTimer != null) {
										dataTimer.cancel();
										dataTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--10");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
											}
										}.start();
									}
								} else {
									lock.lock();
									if (linkEstablished) {
										setStatus(3);
										BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
										int frameNumber = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
										BluetoothLog.e("BluetoothCommManager", "reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										ackTimer = new Timer();
										ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
										BluetoothManager.this.sendFrame(lastCommData);
										FrameUtil.setSendFrameNumber((short) frameNumber);
										BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
										ackReceived = true;
									}
								}
							} else if (resendAfterReconnectCount >= 1) {
								resendAfterReconnectCount = 0;
								markConnecting();
								BluetoothLog.w("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
								connectSucceeded = false;										
								ackCondition.open();
								setStatus(0);
								ackReceived = false;
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (dataTimer != null) {
									dataTimer.cancel();
									dataTimer = null;
								}
								if (connectThread != null) {
									connectThread.quit();
									connectThread = null;
								} else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}
								BluetoothLog.w("BluetoothCommManager", "ctrlThread()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
								if (connectReceiverRegistered) {
									try {
										context.unregisterReceiver(disconnectReceiver);
										connectReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLog.w("BluetoothCommManager", "Receiver not registered--14--");
									} catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--60--");
									}
								}
								BluetoothLog.e("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--11");
									new Thread() {
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
											}
										}
									}.start();
								} else {
									if (deviceChanged) {
										deviceChanged = false;
									}
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED, ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
										}
									}.start();
								}
								// closeResource runs without lock held; it is retaken so the
								// single unlock after this if/else still balances.
								lock.unlock();
								closeResource();
								lock.lock();
							} else {
								BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
								int frameNumber = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
								BluetoothLog.e("BluetoothCommManager", "reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
								BluetoothManager.this.sendFrame(lastCommData);
								FrameUtil.setSendFrameNumber((short) frameNumber);
								resendAfterReconnectCount += 1;
							}
							lock.unlock();
							break;
						case 4:
							// Same NAK rule in the receiving state. Any other error ends the
							// receive, and only code 14 is treated as a timeout.
							if (msg.arg1 == ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT) {
								BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--lrcError=" + lrcError);
								if (lrcError) {
									BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
									CommData nakCommData = new CommData((byte) 78, null);
									int frameNumber = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (frameNum + 1));
									BluetoothManager.this.sendFrame(nakCommData);
									FrameUtil.setSendFrameNumber((short) frameNumber);
									lrcError = false;
								}
								lock.unlock();
							} else {
								markConnecting();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (dataTimer != null) {
									dataTimer.cancel();
									dataTimer = null;
								}
								lock.unlock();
								if (msg.arg1 == ResultCode.TRANS_ERROR_DATA_TIMEOUT) {
									BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_TIMEOUT;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--12");
									} else {
										BluetoothLog.w("BluetoothCommManager", "ctrlThead:timeout,commMode=" + commMode + ",isExchanging=" + deviceChanged);
										if (commMode == 0) {
											if (deviceChanged) {
												deviceChanged = false;
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onTimeout();
													}
												}.start();
											}
										}
									}
								} else {
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--13");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										// An ACK-timeout code (5) in the receiving state is not
										// passed to the client. The break leaves the switch with
										// lock already released above.
										if (result.getCode() == 5) {										
											break;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(result.getCode(), result.getCodeDespriction());
											}
										}.start();
									}
								}
							}
							break;
						case 5:
							BluetoothLog.e("BluetoothCommManager", "cancel failed!");
							cancelRetryCount += 1;
							if (cancelRetryCount > 2) {
								markConnecting();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (dataTimer != null) {
									dataTimer.cancel();
									dataTimer = null;
								}
								lock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--14");
									new Thread() {
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
											}
										}
									}.start();
								} else {
									if (deviceChanged) {
										deviceChanged = false;
									}
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(ResultCode.TRANS_ERROR_USER_CANCEL_FAILED, ResultCode.TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE);
										}
									}.start();
								}
							} else {
								ackTimeoutMillis = 1000L;
								CommData cancelCommData = new CommData((byte) 67, null);
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
								BluetoothManager.this.sendFrame(cancelCommData);
								lock.unlock();
							}
							break;
						case 6:
							BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
							sendRetryCount += 1;
							if (sendRetryCount > 2) {
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (dataTimer != null) {
									dataTimer.cancel();
									dataTimer = null;
								}
								lock.unlock();
								sendCondition.open();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--15");
								} else {
									if (deviceChanged) {
										deviceChanged = false;
									}
								}
							} else {
								ackTimeoutMillis = 1000L;
								CommData shutCommData = new CommData((byte) 83, null);
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
								BluetoothManager.this.sendFrame(shutCommData);
								lock.unlock();
							}
							break;
						}
					}
				}
			};
			Looper.loop();
		}
	}	
	
	private class ConnectedThread extends Thread
	{
		private BluetoothSocket socket;
		private final InputStream inStream;
		private final OutputStream outStream;
		
		public ConnectedThread(BluetoothSocket _socket)
		{
			BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");
			socket = _socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try
			{
				tmpIn = _socket.getInputStream();
				tmpOut = _socket.getOutputStream();
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "temp sockets not created", e);
			}
			catch (NullPointerException e)
			{
				BluetoothLog.e("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
			}
			// If getting the streams fails, both stay null.
			inStream = tmpIn;
			outStream = tmpOut;
		}
		
		@Override
		public void run()
		{
			byte[] buffer = new byte[4096];
			int readLen;
			try
			{
				// Runs until the device is closed by the user.
				while (!closeRequested)
				{
					// Each poll runs under stateLock, so closeSocket can wait for a poll to finish
					// before closing the socket.
					stateLock.lock();
					if (!defaultAdapter.isEnabled())
					{
						BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter is disabled");
						// Each unlock in an error path is guarded because the thread may not hold
						// the lock at that point.
						if (stateLock != null)
						{
							try
							{
								stateLock.unlock();
							}
							catch (IllegalMonitorStateException e)
							{
								BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}
						// Error code 20 is reported only if the device was not closed on purpose.
						if (!closeRequested && errorHandler != null)
						{
							Message msg = errorHandler.obtainMessage();
							msg.arg1 = ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED;
							msg.obj = null;
							msg.sendToTarget();
						}
						return;
					}					
					if (socket == null)
					{
						BluetoothLog.w("BluetoothCommManager", "socket null");
						stateLock.unlock();
						return;
					}

					// Read only when bytes are already available, so read() returns at once and
					// the lock is never held across a wait for data.
					if (inStream.available() != 0)
					{
						BluetoothLog.w("BluetoothCommManager", "begin read");
						// Raised only around the read, so closeSocket knows to close the socket
						// directly instead of waiting for stateLock.
						aborted = true;
						BluetoothLog.w("BluetoothCommManager", "begin read------22222");
						// The whole buffer is zeroed, but only the first readLen bytes are copied
						// out.
						int buffer_len = buffer.length;
						for (int i = 0; i < buffer_len; i++)
						{
							buffer[i] = 0;
						}
						readLen = inStream.read(buffer);
						aborted = false;
						if (readLen > 0)
						{
							byte[] readBytes = new byte[readLen];
							System.arraycopy(buffer, 0, readBytes, 0, readLen);
							BluetoothLog.e("BluetoothCommManager", "read thread readLen=" + readLen);
							if (dataHandler != null)
							{
								// The message carries what=2, arg1 the byte count and obj a copy
								// of exactly those bytes.
								dataHandler.obtainMessage(2, readLen, -1, readBytes).sendToTarget();
							}
						}
					}
					stateLock.unlock();
					try
					{
						// Sleeping after unlocking gives closeSocket a window to take stateLock
						// between polls.
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				BluetoothLog.w("BluetoothCommManager", "user close device, so exit ExchangeThread");
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");
				if (stateLock != null)
				{
					try
					{
						stateLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
				if (!closeRequested && errorHandler != null)
				{
					Message msg = errorHandler.obtainMessage();
					msg.arg1 = ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
				if (stateLock != null)
				{
					try
					{
						stateLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
				if (stateLock != null)
				{
					try
					{
						stateLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
		}
		
		public void write(byte[] buffer)
		{
			try
			{
				outStream.write(buffer);
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "Exception during write", e);
				if (errorHandler != null)
				{
					Message msg = errorHandler.obtainMessage();
					msg.arg1 = ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
		}
		
		public void closeSocket()
		{
			try
			{
				BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()");
				// During a read the lock is held, so the socket is closed without it, which also
				// ends the pending read.
				if (aborted)
				{
					BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag=" + aborted);
					if (socket != null)
					{
						socket.close();
						// Nulling the socket makes the run loop return on its next pass.
						socket = null;
						inStream.close();
						outStream.close();
					}
				}
				else
				{
					boolean tag = false;
					try
					{
						// Waits at most one second for the polling loop; the socket is closed even
						// if the lock was not obtained.
						tag = stateLock.tryLock(1, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
					if (socket != null)
					{
						socket.close();
						socket = null;
						inStream.close();
						outStream.close();
					}
					// Unlock only when tryLock succeeded, since this thread otherwise does not own
					// the lock.
					if (tag)
					{
						stateLock.unlock();
					}
				}
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "close() of connect socket failed", e);
			}
		}
	}

	private class SetupConnectionThread extends Thread
	{
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		private int triedInsecureSppSocket;
		private int triedInsecureChannelSocket;
		private int triedSecureSppSocket;
		
		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice _device)
		{
			device = _device;
			triedInsecureSppSocket = 0;
			triedInsecureChannelSocket = 0;
			triedSecureSppSocket = 0;
			BluetoothSocket tmp = null;
			BluetoothCommParam temp=loadCommParam(context);
			// Parameters stored on the file system take precedence; commParam is used only when
			// none are stored.
			if(temp==null)
            {
            	BluetoothLog.w("BluetoothCommManager","load par from FileSystem failed, load it from base table");
            	rfCommMethod = commParam.XCP_getRfCommMethod();
            	sleepTime = commParam.XCP_getSleepTime();
            	needPair = commParam.XCP_getNeedPair();
            	BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL+",RfCommMethod="+rfCommMethod+",sleepTime="+sleepTime+",needPair="+needPair);
            }
            else
            {
            	BluetoothLog.w("BluetoothCommManager","load par from FileSystem successful");
            	rfCommMethod = temp.XCP_getRfCommMethod();
            	sleepTime = temp.XCP_getSleepTime();
            	needPair = temp.XCP_getNeedPair();
            	BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL+",RfCommMethod="+rfCommMethod+",sleepTime="+sleepTime+",needPair="+needPair);
            }
            // Test mode overrides both sources with the static test values.
            if(testMode)//测试模式下载入传递进来的参数
            {
            	BluetoothLog.w("BluetoothCommManager","isTestMode-user parameter:needPair="+defaultParamSecond+",rfCommMethod="+defaultParamFirst+ ",sleepTime="+defaultParamThird);
            	needPair=defaultParamSecond;
        		rfCommMethod=defaultParamFirst;
        		sleepTime=defaultParamThird;
            }
            else
            {
            	BluetoothLog.w("BluetoothCommManager","is not in TestMode");
            }
			// Test mode applies to one connection only and is cleared here.
			testMode=false;
			// The static values keep the chosen settings from before the SDK check below.
			defaultParamSecond=needPair;
			defaultParamThird=sleepTime;
			defaultParamFirst=rfCommMethod;
			BluetoothLog.w("BluetoothCommManager","Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
			// Below SDK 10, method 3 is always used, whatever was loaded.
			if (Build.VERSION.SDK_INT < 10)
			{
				BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
				rfCommMethod = 3;
			}
			try
			{
				if(rfCommMethod == 1)//make insecure connection
				{
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=1,phone model=" + Build.MODEL);
					triedInsecureSppSocket = 1;
					tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, sppUuid);
				}
				else if (rfCommMethod == 2)
				{
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2,phone model=" + Build.MODEL);
					triedInsecureChannelSocket = 1;
					// Method 2 opens an insecure socket on RFCOMM channel 6 directly, without a
					// service lookup.
					tmp = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);
				}
				else if (rfCommMethod == 3)
				{
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3,phone model=" + Build.MODEL);
					triedSecureSppSocket = 1;
					tmp = device.createRfcommSocketToServiceRecord(sppUuid);
				}
				else 
				{
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod is default,phone model=" + Build.MODEL);
					triedSecureSppSocket = 1;
					rfCommMethod = 3;
					tmp = device.createRfcommSocketToServiceRecord(sppUuid);
				}
			}
			catch (IOException e)
			{	
				BluetoothLog.e("BluetoothCommManager", "create() failed", e);
			}
			catch (IllegalArgumentException e)
			{
				BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
				e.printStackTrace();
			}
			// If socket creation threw, socket stays null.
			socket = tmp;
		}

        @Override
        @SuppressLint("NewApi")
        public void run() {
            BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");
            // Checked before any socket work. A break requested before the thread ran ends it at
            // once with a failure result.
            if (userBreak) {
                BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
                if (setupThread != null) {
                    setupThread = null;
                }
                setupSuccess = false;
                connectCondition.open();
                return;
            }
            boolean success = false;
            // The socket comes from the caller. If it is null, the stored-parameter attempts are
            // skipped and only the fallbacks run.
            if (this.socket != null) {
                // Exactly 1000 means the stored parameters ask for the short delay. Any other
                // value, including -1, goes to the 3 s branch further down.
                if (sleepTime == 1000) {
                    try {
                        BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
                        if (noDelay) {
                            BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--1");
                        } else if (needPair == 1) {
                            if (bondedLastTime) {
                                BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
                                Thread.sleep(1000);
                            } else {
                                BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
                                Thread.sleep(3000);
                            }
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
                            Thread.sleep(1000);
                        }
                        BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()");
                        this.socket.connect();
                        success = true;
                        // On the first attempt all three flags are still 0, so defaultParamFirst
                        // keeps its old value. It only changes once a method has been tried on
                        // this thread.
                        if (this.triedInsecureSppSocket == 1) {
                            defaultParamFirst = 1;
                        } else if (this.triedInsecureChannelSocket == 1) {
                            defaultParamFirst = 2;
                        } else if (this.triedSecureSppSocket == 1) {
                            defaultParamFirst = 3;
                        }
                        // Persists the delay that worked. The next run then takes the 1 s path
                        // again.
                        sleepTime = 1000;
                        // A lastCommand of 0 clears needPair, so the saved parameters stop asking
                        // for the pairing delay.
                        if (lastCommand == 0) {
                            needPair = lastCommand;
                        }
                        BluetoothCommParam paramTmp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                        // A failed save is only logged. The connection stays up and the old file
                        // remains in place.
                        if (!saveCommParam(context, paramTmp)) {
                            BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                        }
                    } catch (IOException e) {
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
                        try {
                            if (setupThread != null) {
                                setupThread.closeSocket();
                            }
                            success = false;
                            // getMessage() can be null. The NullPointerException that follows is
                            // caught below, and the fallbacks then continue.
                            if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                // These two messages end the whole setup with no fallback
                                // attempts.
                                setupThread = null;
                                setupSuccess = false;
                                connectCondition.open();
                                return;
                            }
                        } catch (NullPointerException e2) {
                            e2.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
                        if (setupThread != null) {
                            setupThread.closeSocket();
                        }
                        success = false;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
                        if (setupThread != null) {
                            setupThread.closeSocket();
                        }
                        success = false;
                    }
                    // Abort requested while connecting. The thread stops without opening
                    // connectCondition, so whoever set the flag must not wait for this thread.
                    if (connectAborted) {
                        BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
                        openFailedBlockCounts++;
                        return;
                    }
                    if (!success) {
                        if (noDelay) {
                            BluetoothLog.w("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
                        } else {
                            // A break, calibration or dataReady request stops the slower retry.
                            // The same check guards every fallback below.
                            if (userBreak || calibrating || dataReady) {
                                BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
                                BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + userBreak + ",isCalibrating=" + calibrating + ",isOpenWithPara=" + dataReady + ",pairing=" + pairing);
                                if (setupThread != null) {
                                    setupThread = null;
                                }
                                setupSuccess = false;
                                connectCondition.open();
                                return;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                // Retries the stored method with a fresh socket after waiting 1 s,
                                // then 3 s. Its tried flag is set so the matching fallback is not
                                // repeated.
                                if (rfCommMethod == 1) {
                                    BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
                                    this.triedInsecureSppSocket = 1;
                                    this.socket = ClsUtils.createInsecureRfcommSocketToServiceRecord(this.device.getClass(), this.device, sppUuid);
                                } else if (rfCommMethod == 2) {
                                    BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
                                    this.triedInsecureChannelSocket = 1;
                                    // Method 2 always uses channel 6.
                                    this.socket = ClsUtils.createInsecureRfcommSocket(this.device.getClass(), this.device, 6);
                                } else if (rfCommMethod == 3) {
                                    BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
                                    this.triedSecureSppSocket = 1;
                                    this.socket = this.device.createRfcommSocketToServiceRecord(sppUuid);
                                } else {
                                    BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod is default");
                                    this.triedInsecureSppSocket = 1;
                                    this.socket = ClsUtils.createInsecureRfcommSocketToServiceRecord(this.device.getClass(), this.device, sppUuid);
                                }
                                if (this.socket == null) {
                                    BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
                                } else {
                                    Thread.sleep(3000);
                                    BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
                                    this.socket.connect();
                                    success = true;
                                    if (this.triedInsecureSppSocket == 1) {
                                        defaultParamFirst = 1;
                                    } else if (this.triedInsecureChannelSocket == 1) {
                                        defaultParamFirst = 2;
                                    } else if (this.triedSecureSppSocket == 1) {
                                        defaultParamFirst = 3;
                                    }
                                    // The longer wait worked, so 3000 is saved. The next run then
                                    // takes the 3 s branch directly.
                                    sleepTime = 3000;
                                    if (lastCommand == 0) {
                                        needPair = lastCommand;
                                    }
                                    BluetoothCommParam paramTmp2 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                                    if (!saveCommParam(context, paramTmp2)) {
                                        BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                                    }
                                }
                            } catch (IOException e) {
                                BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
                                try {
                                    if (setupThread != null) {
                                        setupThread.closeSocket();
                                    }
                                    success = false;
                                    if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                        setupThread = null;
                                        setupSuccess = false;
                                        connectCondition.open();
                                        return;
                                    }
                                } catch (NullPointerException e2) {
                                    e2.printStackTrace();
                                    BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
                                if (setupThread != null) {
                                    setupThread.closeSocket();
                                }
                                success = false;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                success = false;
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                                success = false;
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                                success = false;
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                                success = false;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
                                if (setupThread != null) {
                                    setupThread.closeSocket();
                                }
                                success = false;
                            }
                        }
                    }
                } else if (!success) {
                    try {
                        if (noDelay) {
                            BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--2");
                        } else {
                            Thread.sleep(3000);
                        }
                        BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
                        this.socket.connect();
                        success = true;
                        if (this.triedInsecureSppSocket == 1) {
                            defaultParamFirst = 1;
                        } else if (this.triedInsecureChannelSocket == 1) {
                            defaultParamFirst = 2;
                        } else if (this.triedSecureSppSocket == 1) {
                            defaultParamFirst = 3;
                        }
                        // Saves 3000 again so the next run keeps using the 3 s path.
                        sleepTime = 3000;
                        if (lastCommand == 0) {
                            needPair = lastCommand;
                        }
                        BluetoothCommParam paramTmp3 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                        if (!saveCommParam(context, paramTmp3)) {
                            BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                        }
                    } catch (IOException e) {
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
                        try {
                            if (setupThread != null) {
                                setupThread.closeSocket();
                            }
                            success = false;
                            if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                setupThread = null;
                                setupSuccess = false;
                                connectCondition.open();
                                return;
                            }
                        } catch (NullPointerException e2) {
                            e2.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
                        if (setupThread != null) {
                            setupThread.closeSocket();
                        }
                        success = false;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
                        if (setupThread != null) {
                            setupThread.closeSocket();
                        }
                        success = false;
                    }
                }
            } else {
                BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
            }
            // Abort check between attempts. It sits before each fallback block so an abort never
            // starts another connect().
            if (connectAborted) {
                BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
                openFailedBlockCounts++;
                return;
            }
            BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
            // Fallback: RFCOMM method 1 (insecure socket to service record)
            if (!success && !bondFailed && Build.VERSION.SDK_INT >= 10) {
                // The stop check also fires for one specific Build.MODEL value when noDelay is
                // set. On that model with no delay, no fallback is tried.
                if (userBreak || calibrating || dataReady
                        || (Build.MODEL.equals("MX4") && noDelay)) {
                    BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
                    BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + userBreak + ",isCalibrating=" + calibrating + ",isOpenWithPara=" + dataReady + ",pairing=" + pairing);
                    if (setupThread != null) {
                        setupThread = null;
                    }
                    setupSuccess = false;
                    connectCondition.open();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Skipped if the retry above already used method 1 on this thread.
                if (this.triedInsecureSppSocket == 0) {
                    BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
                    try {
                        // Reflection-based creation. Its failures are caught by the outer catches,
                        // which only mark the attempt failed so the next method still runs.
                        this.socket = ClsUtils.createInsecureRfcommSocketToServiceRecord(this.device.getClass(), this.device, sppUuid);
                        this.triedInsecureSppSocket = 1;
                        try {
                            if (this.socket == null) {
                                BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
                            } else {
                                if (noDelay) {
                                    BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--3");
                                } else {
                                    Thread.sleep(3000);
                                }
                                BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
                                this.socket.connect();
                                success = true;
                                if (this.triedInsecureSppSocket == 1) {
                                    defaultParamFirst = 1;
                                }
                                // A successful fallback replaces the stored method. The next run
                                // then starts with this one.
                                rfCommMethod = 1;
                                // The stored 3 s delay is kept if the file had it. Otherwise 1000
                                // is saved, even though this attempt itself waited 3 s.
                                if (commParam.XCP_getSleepTime() == 3000) {
                                    BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
                                    sleepTime = 3000;
                                } else {
                                    sleepTime = 1000;
                                }
                                if (lastCommand == 0) {
                                    needPair = lastCommand;
                                }
                                BluetoothCommParam paramTmp4 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                                if (!saveCommParam(context, paramTmp4)) {
                                    BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                                }
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager", "connect failed--2--IOException--message=" + e.getMessage());
                            try {
                                if (setupThread != null) {
                                    setupThread.closeSocket();
                                }
                                success = false;
                                if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                    setupThread = null;
                                    setupSuccess = false;
                                    connectCondition.open();
                                    return;
                                }
                            } catch (NullPointerException e2) {
                                e2.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
                            if (setupThread != null) {
                                setupThread.closeSocket();
                            }
                            success = false;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
                            if (setupThread != null) {
                                setupThread.closeSocket();
                            }
                            success = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        success = false;
                    } catch (NoSuchMethodException e) {
                        BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalAccessException e) {
                        BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
                        e.printStackTrace();
                        success = false;
                    } catch (InvocationTargetException e) {
                        BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
            if (connectAborted) {
                BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
                openFailedBlockCounts++;
                return;
            }
            // Fallback: RFCOMM method 3 (secure socket to service record)
            if (!success && !bondFailed) {
                if (userBreak || calibrating || dataReady
                        || (Build.MODEL.equals("MX4") && noDelay)) {
                    BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + userBreak + ",isCalibrating=" + calibrating + ",isOpenWithPara=" + dataReady + ",pairing=" + pairing);
                    BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
                    if (setupThread != null) {
                        setupThread = null;
                    }
                    setupSuccess = false;
                    connectCondition.open();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Method 3 is the secure socket from the public API. No reflection is used, so
                // fewer exceptions are caught than for methods 1 and 2.
                if (this.triedSecureSppSocket == 0) {
                    BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");
                    try {
                        BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3 ");
                        this.socket = this.device.createRfcommSocketToServiceRecord(sppUuid);
                        this.triedSecureSppSocket = 1;
                        try {
                            if (this.socket == null) {
                                BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
                            } else {
                                if (noDelay) {
                                    BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--4");
                                } else {
                                    Thread.sleep(3000);
                                }
                                BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
                                this.socket.connect();
                                success = true;
                                if (this.triedSecureSppSocket == 1) {
                                    defaultParamFirst = 3;
                                }
                                rfCommMethod = 3;
                                if (commParam.XCP_getSleepTime() == 3000) {
                                    BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
                                    sleepTime = 3000;
                                } else {
                                    sleepTime = 1000;
                                }
                                if (lastCommand == 0) {
                                    needPair = lastCommand;
                                }
                                BluetoothCommParam paramTmp22 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                                if (!saveCommParam(context, paramTmp22)) {
                                    BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                                }
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager", "connect failed--4--IOException--message=" + e.getMessage());
                            try {
                                if (setupThread != null) {
                                    setupThread.closeSocket();
                                }
                                success = false;
                                if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                    setupThread = null;
                                    setupSuccess = false;
                                    connectCondition.open();
                                    return;
                                }
                            } catch (NullPointerException e2) {
                                e2.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
                            if (setupThread != null) {
                                setupThread.closeSocket();
                            }
                            success = false;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
                            if (setupThread != null) {
                                setupThread.closeSocket();
                            }
                            success = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
            if (connectAborted) {
                BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
                openFailedBlockCounts++;
                return;
            }
            // Fallback: RFCOMM method 2 (insecure socket on channel 6)
            if (!success && !bondFailed) {
                if (userBreak || calibrating || dataReady
                        || (Build.MODEL.equals("MX4") && noDelay)) {
                    BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
                    BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + userBreak + ",isCalibrating=" + calibrating + ",isOpenWithPara=" + dataReady + ",pairing=" + pairing);
                    if (setupThread != null) {
                        setupThread = null;
                    }
                    setupSuccess = false;
                    connectCondition.open();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Last fallback, the insecure socket on fixed channel 6.
                if (this.triedInsecureChannelSocket == 0) {
                    BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");
                    try {
                        BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2 ");
                        this.socket = ClsUtils.createInsecureRfcommSocket(this.device.getClass(), this.device, 6);
                        this.triedInsecureChannelSocket = 1;
                        try {
                            if (this.socket == null) {
                                BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
                            } else {
                                if (noDelay) {
                                    BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--5");
                                } else {
                                    Thread.sleep(3000);
                                }
                                BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
                                this.socket.connect();
                                success = true;
                                if (this.triedInsecureChannelSocket == 1) {
                                    defaultParamFirst = 2;
                                }
                                rfCommMethod = 2;
                                if (commParam.XCP_getSleepTime() == 3000) {
                                    BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
                                    sleepTime = 3000;
                                } else {
                                    sleepTime = 1000;
                                }
                                if (lastCommand == 0) {
                                    needPair = lastCommand;
                                }
                                BluetoothCommParam paramTmp222 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                                if (!saveCommParam(context, paramTmp222)) {
                                    BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                                }
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager", "connect failed--3--IOException--message=" + e.getMessage());
                            try {
                                if (setupThread != null) {
                                    setupThread.closeSocket();
                                }
                                success = false;
                                if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                    setupThread = null;
                                    setupSuccess = false;
                                    connectCondition.open();
                                    return;
                                }
                            } catch (NullPointerException e2) {
                                e2.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
                            if (setupThread != null) {
                                setupThread.closeSocket();
                            }
                            success = false;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
                            if (setupThread != null) {
                                setupThread.closeSocket();
                            }
                            success = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
            // Every attempt failed or was skipped. The caller sees setupSuccess false.
            if (!success) {
                BluetoothLog.e("BluetoothCommManager", "connect failed");
                setupThread = null;
                setupSuccess = false;
                connectCondition.open();
                return;
            }
            BluetoothLog.w("BluetoothCommManager", "connect ok");
            // Only one connected thread may own a socket. Any earlier one is cancelled before the
            // new one starts.
            if (sendThread != null) {
                sendThread.closeSocket();
                sendThread = null;
            }
            sendThread = new ConnectedThread(this.socket);
            sendThread.start();
            // Short pause after starting the connected thread, before the first frame is sent.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The parameter frame is only sent when the bond has not failed.
            if (!bondFailed) {
                // Parameter frame: RFCOMM method, sleep time (high, low byte), phone model bytes
                BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
                List<Byte> commList = new ArrayList<>();
                // Layout is the method byte, the sleep time big-endian, then the model bytes. For
                // example, 3000 (0x0BB8) goes out as 11, 184, and 1000 (0x03E8) goes out as 3,
                // 232.
                byte rfCommMethodLo = (byte) rfCommMethod;
                byte sleepTimeHi = (byte) ((sleepTime >> 8) & 255);
                byte sleepTimeLow = (byte) (sleepTime & 255);
                String phoneModel = Build.MODEL;
                BluetoothLog.w("BluetoothCommManager", "phoneModel =" + phoneModel + ",rfCommMethod = " + rfCommMethodLo + ",sleepTemeHi=" + (sleepTimeHi & 255) + ",sleepTemeLow=" + (sleepTimeLow & 255));
                commList.add(rfCommMethodLo);
                commList.add(sleepTimeHi);
                commList.add(sleepTimeLow);
                // getBytes() uses the platform default charset, which is UTF-8 on Android. The
                // model string is encoded again on every pass.
                for (int i = 0; i < phoneModel.getBytes().length; i++) {
                    commList.add(phoneModel.getBytes()[i]);
                }
                sendFrame(new CommData((byte) 80, commList));
            }
            // setupSuccess is set before opening the condition, so the waiting thread reads the
            // final result.
            setupSuccess = true;
            connectCondition.open();
        }

		public void closeSocket() {
			try {
				BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()");
				// When aborted is set, the socket is closed at once without waiting for stateLock.
				if(aborted){
					BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()--readBlockFlag=" + aborted);

					if(this.socket != null){
						this.socket.close();
						// Clearing the field makes a repeated closeSocket skip the close.
						this.socket = null;
					}
				}
				else{
					//wait at most one second for the socket lock, close the socket either way
					boolean getflag = false;
					try {
						// If tryLock times out or is interrupted, getflag stays false and the
						// socket is still closed without holding stateLock.
						getflag = stateLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()--get socketObjectLock");

					if(this.socket != null){
						this.socket.close();
						this.socket = null;
					}
					// Unlock only when tryLock returned true, because on timeout or interrupt this
					// thread does not hold stateLock.
					if(getflag){
						stateLock.unlock();
					}
				}
				
			} catch (IOException e) { 
	        	BluetoothLog.e("BluetoothCommManager", "unable to close socket,socket during connection failure", e);
	        }
		}
	}

	private class UnpackDataThread extends Thread {
		@Override
		public void run(){
			Looper.prepare();

			// The Handler binds to the Looper prepared on this thread, so frames are parsed here.
			// dataHandler stays null until this line has run.
			dataHandler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					BluetoothLog.w("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + Integer.toString(msg.arg1));

					switch(msg.what){
					// Only what == 2 carries a byte[] in obj. Other codes are ignored.
					case 2:
						byte []readBuffer = (byte[]) msg.obj;
						
						//data frame
						BluetoothLog.w("BluetoothCommManager", "data len=" + Integer.toString(readBuffer.length));
						try {
						    //call frame parser service
							UnPackBluetoothFrame(readBuffer, readBuffer.length);
						} catch (FrameParseException e) {
							BluetoothLog.e("BluetoothCommManager", e.toString());
							
							// With no errorHandler set, a parse failure is only logged.
							if(errorHandler != null){
								Message errorMsg = errorHandler.obtainMessage();
								errorMsg.arg1 = ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT;
								errorMsg.obj =null;
								errorMsg.sendToTarget();
							}
						}
						
						break;
					default:
						break;
					}
				}
			};

			Looper.loop();
		}
	}

}
