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
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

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
	private boolean connected2 = false;// 已经建立连接标记
	private boolean ready = false;// 可以发送
	private boolean setupSuccess = false;// 连接已建立

	private ConditionVariable connectCondition = null;// 连接锁
	private ConditionVariable pairCondition = null;// 配对锁
	/**
	 * Static and shared by all instances, because the static disconnect receiver opens it.
	 */
	private static ConditionVariable closeDeviceCondition = new ConditionVariable();// 中断CLOSE通道锁。
	private ConditionVariable sendCondition = null;// 发送锁

	private int retryCount3 = 0;// 连接重发次数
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
	private boolean connected = false;

	/*** 是否需要重新配对 */
	private boolean bondRequested = false;
	/*** PAD或手机MAC地址 */
	private String macAddress = null;
	/*** 是否收到ACK确认标记 */
	private boolean ackReceived = false;

	private int retryCount2 = 0;

	private boolean ackReceived2 = false;

	private static boolean bondRequested2 = false;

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
	 * errorHandler, bondRequested2 and closeDeviceCondition.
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
						message.arg1 = 20;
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
					message.arg1 = 20;
					message.obj = null;
					message.sendToTarget();
				}
				// A close that waits on closeDeviceCondition is released here only when
				// bondRequested2 is set. Otherwise it relies on its own timeout.
				if (bondRequested2 && closeDeviceCondition != null) {
					BluetoothLog
							.w("BluetoothCommManager",
									"ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
					closeDeviceCondition.open();
				}

			}
		}

	};

}
