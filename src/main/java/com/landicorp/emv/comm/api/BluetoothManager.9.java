package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// This part of the BluetoothManager class opens a Bluetooth device connection:
// adapter enabling, receiver registration, pairing, and the timeout and handler
// helpers used along the way.
// Members used here but declared in other parts of the class:
//   private static Handler errorHandler
//   private Object dataLock
//   private CommunicationManagerBase.DeviceSearchListener searchListener
//   private Object adapterLock
//   private Object discoverLock
//   private final BroadcastReceiver stateReceiver
//   private static BroadcastReceiver disconnectReceiver
//   private BroadcastReceiver pairingReceiver
//   private int getStatus()
//   private void setStatus(int status)
//   public synchronized void stopDiscovery()
//   private void closeResourceInner()
//   private class CtrlThread extends Thread
//   private class SetupConnectionThread extends Thread
//   private class UnpackDataThread extends Thread
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private BluetoothAdapter adapter; // 定义蓝牙适配器
	private static Context context;
	private Lock lock = null;
	private Lock stateLock = null;
	private boolean connected2 = false;
	private boolean ready = false;
	private boolean setupSuccess = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private CommunicationCallBack callback = null;

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private short errorCode = Short.MIN_VALUE;

	private HandlerThread connectThread = null;
	private Handler connectHandler = null;
	private static boolean connectReceiverRegistered = false;
	private static boolean aborted = false;
	private boolean connectAborted = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean searchComplete = false;
	private boolean closing = false;

	private short needPair = -1;
	private short lastCommand = -1;

	private SetupConnectionThread setupThread = null;
	private CtrlThread ctrlThread = null;
	private UnpackDataThread unpackThread = null;
	private ConditionVariable threadDone = null;

	private int retryCount = 0;
	private String pinCode = "0000";
	private boolean connected = false;
	private String macAddress = null;
	private boolean ackReceived = false;
	private int retryCount2 = 0;
	private boolean ackReceived2 = false;
	private static boolean bondRequested2 = false;

	/**
	 * Holds -1 until an open sets MODE_MASTERSLAVE or MODE_DUPLEX. An unknown mode returns -3 and
	 * leaves it unchanged.
	 */
	private int commMode = -1;
	public static final int MODE_MASTERSLAVE = 0;
	public static final int MODE_DUPLEX = 1;
	private boolean bondFailed = false;
	private BluetoothDevice remoteDevice = null;
	private static BluetoothDevice connectedDevice = null;
	private int createBondCount = 0;
	private int ackErrorCount = 0;
	private boolean dataReady = false;
	private Timer scanTimeoutTimer = null;

	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private CommFrame frame = null;
	private byte lrc = 0;
	private Object frameLock = new Object();
	private boolean userBreak = false;
	private boolean pairing = false;

	private static boolean noDelay = false;
	/**
	 * Static, so one value applies to every instance. It is read in seconds and multiplied by 1000
	 * for the wait.
	 */
	private static int connectTimeoutSec = 60;
	private static boolean connectSucceeded = false;
	private int lastBondState = -1;
	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;
	private BluetoothAdapter defaultAdapter = null;

	/**
	 * The connection is tracked as either not started or started.
	 */
	private enum StartState {
		NOTSTART, START
	}

	/**
	 * Fields of a received frame in arrival order. The parser steps through them one byte group at
	 * a time.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/**
	 * Ends discovery when the scan time runs out.
	 */
	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();
		}

	}

	private class WaitAckTimeoutTask extends TimerTask {

		@Override
		public void run() {
			lock.lock();
			// status 3: waiting for an ack
			if (getStatus() == 3) {
				if (errorHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
					Message msg = errorHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}

			lock.unlock();
		}
	}

	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// dataLock is taken before lock. Code that needs both must take them in this order to
			// avoid a deadlock with this task.
			synchronized (dataLock) {
				lock.lock();
				// Unlike the ack timeout, this posts error 14 without checking the status.
				if (errorHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message msg = errorHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}

				lock.unlock();
			}
		}
	}

	/**
	 * Fetches the default adapter on this handler's looper thread and wakes the thread waiting on
	 * adapterLock.
	 */
	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (adapterLock) {
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}

	@Override
	public synchronized int openDeviceWithSetpin(String mac, String pin, CommunicationCallBack cb,
			CommunicationMode mode) {
		// The lock is held for the whole open, including waits of up to 40 s and connectTimeoutSec
		// seconds. Every return path must unlock it. The ack and data timeout tasks take the same
		// lock, so they stall until open returns.
		lock.lock();
		// Opening an already connected manager is a no-op that reports success.
		if (connected2) {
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
		this.connected = true;
		this.pinCode = pin;
		this.macAddress = mac;
		this.callback = cb;
		this.ackReceived = false;
		this.retryCount = 0;
		this.retryCount2 = 0;
		this.lastBondState = -1;
		this.bondFailed = false;
		pairCondition = new ConditionVariable();
		createBondCount = 0;
		userBreak = false;
		aborted = false;
		pairing = false;
		stateLock = new ReentrantLock();
		bondRequested2 = false;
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

		ackReceived2 = false;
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
									setupThread.cancel3();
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
							setupThread.cancel3();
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
				connected2 = true;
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

			// cancel3 runs on a helper thread and the wait is capped at 10 s, so a cancel that
			// hangs cannot keep open, and the lock it holds, blocked forever.
			if (setupThread != null) {
				new Thread() {
					@Override
					public void run() {
						setupThread.cancel3();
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

	/**
	 * Calls discoverComplete at most once per search. searchComplete stays true until a new search
	 * clears it.
	 */
	private class SearchCompleteHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if (msg.what == 1 && searchListener != null) {
					BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout! isSearchComplete:" + searchComplete);
					if (searchComplete == false) {
						searchComplete = true;
						searchListener.discoverComplete();
					}
				}
			}
		}
	}

}
