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

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	// 蓝牙适配器
	private BluetoothAdapter mBTAdapter;
	private static Context mContext;

	private Lock _m_lock = null;
	private Lock _m_stateLock = null;

	private boolean connected2 = false;
	private boolean ready = false;
	private boolean mConnectSuccess = false;
	private ConditionVariable mConnectCondition = null;
	private ConditionVariable pairCondition = null;
	private CommunicationCallBack mCommCallBack = null;

	private HandlerThread broadcastThread = null;  // 接收广播的线程
	private Handler broadcastThreadHandler = null;
	private short mErrCode = -32768;
	private HandlerThread broadcastThreadConnect = null;  // 接收广播的线程
	private Handler broadcastThreadHandlerConnect = null;
	private static boolean ConnectStateReceiverRegistered = false;
	private static boolean mPairingCanceled = false;
	private boolean mConnectAborted = false;
	private boolean mBondedLastTime = false;
	private boolean mLRCError = false;
	private boolean mIsSearchComplete = false;
	private boolean mClosing = false;
	private short mNeedPair = -1;
	private short mLastCmd = -1;

	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	private ConditionVariable mSetupWaitClose = null;
	private int mRetryCount = 0;
	private String mMacAddr = null;
	private boolean mPairRequestReceived = false;
	private int mReceivedLength = 0;
	private boolean mExecutePairingRequest = false;
	private static boolean mBondRequested = false;
	private int mCommMode = -1;
	private boolean mSending = false;
	private BluetoothDevice mRemoteDevice = null;
	private static BluetoothDevice mConnectedDevice = null;
	private int mCreatBondCount = 0;
	private int mSlaveCount = 0;
	private boolean mDataReady = false;
	private Timer mScanTimeoutTimer = null;

	// 蓝牙组包需要的变量
	private FrameState mFrameState = FrameState.STX;
	private ArrayList<Byte> mbyList1 = new ArrayList<>();
	private ArrayList<Byte> mbyList2 = new ArrayList<>();
	private CommFrame mFrame = null;
	private byte mLRC = 0;
	private Object mBlueToothData = new Object();

	private boolean misUserBreakOpenProcess = false;
	private boolean pairing = false;

	private static boolean mNoDelay = false;
	private static int mConnectTimeout = 60;
	private static boolean connectedOpening = false;

	private int mConnectState = -1;
	private boolean mAdapterEnabled = false;
	private ConditionVariable mEnableCondition = null;
	private BluetoothAdapter mDefaultAdapter = null;

	private enum StartState {
		NOTSTART,
		START
	}

	private enum FrameState {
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
			_m_lock.lock();

			// The ack timeout is reported as error 5 only while the status is 3. A timer that
			// fires in any other state does nothing.
			if (getStatus() == 3 && errorHandler != null) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message ms = errorHandler.obtainMessage();
				ms.arg1 = 5;
				ms.obj = null;
				ms.sendToTarget();
			}
			_m_lock.unlock();
		}

	}

	private class WaitDataTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Locks are taken in the order mDataLock, then _m_lock. Any other code that needs both
			// should use the same order, so it cannot deadlock against this task.
			synchronized (mDataLock) {
				_m_lock.lock();
				if (errorHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message ms = errorHandler.obtainMessage();
					// The data timeout is reported as error 14 whatever the current status is.
					ms.arg1 = 14;
					ms.obj = null;
					ms.sendToTarget();
				}
				_m_lock.unlock();
			}
		}
	}

	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The default adapter is fetched on this handler's looper thread, and then any thread
			// waiting on _m_mAdapter is woken. Only message 1 does this.
			synchronized (_m_mAdapter) {
				if (msg.what == 1) {
					mDefaultAdapter = BluetoothAdapter.getDefaultAdapter();
					_m_mAdapter.notify();
				}
			}
		}
	}

	// 搜索结束（主动停止或超时）时通知搜索监听器
	private class SearchCompleteHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if (msg.what == 1 && searchListener != null) {
					BluetoothLog.w("BluetoothCommManager",
							"complete search because stopDiscovery or timeout! isSearchComplete:"
									+ mIsSearchComplete);
					// discoverComplete fires at most once per search. openDevice sets
					// mIsSearchComplete first, so a completion message that arrives late is
					// ignored.
					if (!mIsSearchComplete) {
						mIsSearchComplete = true;
						searchListener.discoverComplete();
					}
				}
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

		// Both this method's monitor and _m_lock are held for the whole open, and every return
		// path below unlocks _m_lock first. A second call after a successful open returns 0 at
		// once, because connected2 stays true.
		_m_lock.lock();
		if (connected2) {
			_m_lock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb)");

		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);


		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
		// 停止搜索
		mIsSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		mMacAddr = identifiers;
		mCommCallBack = cb;
		mPairRequestReceived = false;
		mRetryCount = 0;
		mReceivedLength = 0;
		mCommMode = 1;
		mConnectState = -1;
		mSending = false;
		pairCondition = new ConditionVariable();
		mCreatBondCount = 0;
		misUserBreakOpenProcess = false;
		mPairingCanceled = false;
		pairing = false;
		_m_stateLock = new ReentrantLock();
		mBondRequested = false;
		mConnectAborted = false;
		mLRCError = false;
		mClosing = false;
		mSlaveCount = 0;
		mLastCmd = -1;
		mDataReady = false;
		if (null != mScanTimeoutTimer) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// The frame parser is reset under mBlueToothData, so bytes left over from the previous
		// link are never joined to the new one.
		synchronized (mBlueToothData) {
			mFrameState = FrameState.STX;
			mbyList1.clear();
			mbyList2.clear();
			mFrame = new CommFrame();
			mLRC = 0;
		}

		// An invalid MAC address returns -1 before any receiver or thread has been created, so
		// there is nothing to release.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {

			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+identifiers);
			_m_lock.unlock();
			return -1;
		}


		// mDefaultAdapter is only filled when AdapterHandler handles message 1.
		mBTAdapter = mDefaultAdapter;

		BluetoothDevice rDevice = mBTAdapter.getRemoteDevice(identifiers);
		mRemoteDevice =rDevice;
		mConnectedDevice=rDevice;

		if (!mBTAdapter.isEnabled()) {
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

				mContext.registerReceiver(mBluetoothStateReceiver,
						bluetoothStateFilter, null, handlerBO);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-2-");
				htBTOpen.quit();
				_m_lock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--6--");
				htBTOpen.quit();
				_m_lock.unlock();
				return -2;
			}

			boolean result = mBTAdapter.enable();
			if (!result) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(mBluetoothStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog
							.w("BluetoothCommManager", "--unknown Exception catched--17--");

				}
				htBTOpen.quit();
				_m_lock.unlock();
				return -2;
			}
			// 等待蓝牙打开，最多10秒
			mEnableCondition.block(10 * 1000);
			mEnableCondition.close();

			try {
				mContext.unregisterReceiver(mBluetoothStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog
						.w("BluetoothCommManager", "--unknown Exception catched--18--");

			}
			htBTOpen.quit();
			// 超时也没能打开
			if (!mAdapterEnabled) {
				_m_lock.unlock();
				return -2;
			}

		}

		if (mBTAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBTAdapter.cancelDiscovery();
		}
		// 开启一个线程，用来进行蓝牙广播的监听
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastThreadHandler = new Handler(broadcastThread.getLooper());

		IntentFilter btPairingRequestFilter = new IntentFilter();
		btPairingRequestFilter
				.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		btPairingRequestFilter
				.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest priority lets this receiver see the ordered pairing request before other
		// receivers do.
		btPairingRequestFilter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest,
					btPairingRequestFilter, null, broadcastThreadHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-2-");
			broadcastThread.quit();
			_m_lock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"registerReceiver-unknow Exception catched--7--");
			broadcastThread.quit();
			_m_lock.unlock();
			return -2;
		}

		mExecutePairingRequest = false;
		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		// ConnectStateReceiverRegistered is static, so this receiver is registered once for all
		// instances. The unregister call first clears any stale registration;
		// IllegalArgumentException just means none existed.
		if (!ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(blueToothConnectStateReceiver);

				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
			} catch (Exception e) {
				BluetoothLog
						.w("BluetoothCommManager", "--unknown Exception catched--19--");
			}
			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastThreadHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());

			IntentFilter btConnectRequestFilter = new IntentFilter();
			btConnectRequestFilter
					.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			btConnectRequestFilter.setPriority(Integer.MAX_VALUE);

			try {
				mContext.registerReceiver(blueToothConnectStateReceiver,
						btConnectRequestFilter, null,
						broadcastThreadHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-2-");
				// The pairing receiver registered above is removed here, so a failure at this step
				// leaves nothing registered.
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog
							.w("BluetoothCommManager",
									"--unknown Exception catched--20--");
				}
				broadcastThreadConnect.quit();
				_m_lock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--8--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog
							.w("BluetoothCommManager",
									"--unknown Exception catched--20--");
				}
				broadcastThreadConnect.quit();
				_m_lock.unlock();
				return -2;
			}
			// After a successful open this receiver stays registered, so it keeps watching ACL
			// disconnects during the session. It is removed only on failed opens.
			ConnectStateReceiverRegistered = true;
		}
		mConnectSuccess = false;

		mSetupConnectionThread = new SetupConnectionThread(rDevice);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBTAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);

		/**
		 * 如果已配对，则直接连接。 否则先配对，再连接。
		 */
		if (mNeedPair == 0)// 需要配对标志为否
		{
			BluetoothLog
					.w("BluetoothCommManager",
							"par file indicate this phone can not pair here.");


			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setStatus(1);
		} else if (rDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			mBondedLastTime = false;
			try {
				Class<?> btDeviceInstance = rDevice.getClass();
				// If createBond returns false, the connection is still attempted instead of
				// failing the open.
				boolean result = ClsUtils.createBond(btDeviceInstance, rDevice);
				if (!result) {
					BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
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
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setStatus(1);
					} else {
						BluetoothLog
								.d("BluetoothCommManager",
										"pairing="
												+ pairing
												+ ",block ret="
												+ ret
												+ ",creabBondCount="
												+ mCreatBondCount);
						// The open is abandoned if pairing is still in progress, or if the wait
						// was signalled after fewer than 6 bond attempts. A plain timeout, or 6 or
						// more attempts, falls through to a connection attempt with mLastCmd set
						// to 0.
						if (pairing || (ret && mCreatBondCount < 6)) {
							// 释放资源
							broadcastThread.quit();
							try {
								mContext.unregisterReceiver(bluetoothPairingRequest);
							} catch (IllegalArgumentException e) {
								BluetoothLog
										.e("BluetoothCommManager",
												"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
							} catch (Exception e) {
								BluetoothLog
										.w("BluetoothCommManager",
												"--unknown Exception catched--21--");
							}
							if (broadcastThreadConnect != null) {
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							} else {
								BluetoothLog.w("BluetoothCommManager",
										"broadcastThreadConnect=null");
							}

							try {
								mContext.unregisterReceiver(blueToothConnectStateReceiver);
								ConnectStateReceiverRegistered = false;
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

							if (null != mSetupConnectionThread) {
								mSetupConnectionThread.cancel3();
								SetupConnectionThread thread_temp = mSetupConnectionThread;
								try {
									thread_temp.interrupt();
								} catch (Exception ex) {
									BluetoothLog
											.w("BluetoothCommManager",
													"Exception-1-thread_temp.interrupt Exception:"
															+ ex);
								}

								mSetupConnectionThread = null;
							}

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							BluetoothLog
									.e("BluetoothCommManager",
											"opendevice--pair timeout or pinCode wrong");
							_m_lock.unlock();
							return -2;
						} else {
							mLastCmd = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setStatus(1);
						}
					}
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"Exception e--ClsUtils.createBond fail.");
				if (null == mSetupConnectionThread) {
					BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--2--");
					// 释放资源
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
					} catch (Exception e) {
						BluetoothLog
								.w("BluetoothCommManager",
										"--unknown Exception catched--21--");
					}
					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"broadcastThreadConnect=null");
					}

					try {
						mContext.unregisterReceiver(blueToothConnectStateReceiver);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e) {
						BluetoothLog
								.w("BluetoothCommManager", "Receiver not registered--133--");
					} catch (Exception e) {
						BluetoothLog
								.w("BluetoothCommManager",
										"--unknown Exception catched--22--");
					}
					setStatus(0);

					if (null != mSetupConnectionThread) {
						mSetupConnectionThread.cancel3();
						SetupConnectionThread thread_temp = mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception ex) {
							BluetoothLog
									.w("BluetoothCommManager",
											"Exception-1-thread_temp.interrupt Exception:"
													+ ex);
						}

						mSetupConnectionThread = null;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog
							.e("BluetoothCommManager",
									"opendevice--mSetupConnectionThread=null,return -2");
					_m_lock.unlock();
					return -2;
				}

				// When bonding throws, the connection is still attempted.
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setStatus(1);
			}
		} else {
			// BOND_BONDING and BOND_BONDED both land here and connect directly.
			mBondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setStatus(1);
		}
		// Wait mConnectTimeout seconds for the connection result. With the default of 60 that is
		// 60000 ms. costTime is used below to tell a timeout apart from a plain failure.
		long startTime = System.currentTimeMillis();
		mConnectCondition.block(mConnectTimeout * 1000);
		mConnectCondition.close();
		long costTime = System.currentTimeMillis() - startTime;

		// mNoDelay only applies to a single open and is cleared whatever the outcome.
		mNoDelay = false;

		// 释放资源
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		} catch (Exception e) {
			BluetoothLog
					.w("BluetoothCommManager",
							"--unknown Exception catched--23--");
		}

		if (mConnectSuccess) {
			// A user break during the open counts as a failure even if the link came up, and all
			// resources are closed.
			if (misUserBreakOpenProcess) {
				BluetoothLog
						.e("BluetoothCommManager",
								"connecting bluetooth failed,beacuse user BreakOpenProcess--2");
				closeResourceInner();
				_m_lock.unlock();
				return -2;
			} else {

				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				// Both worker threads are started, followed by a 100 ms pause, before connected2
				// and status 2 are published.
				mCtrlThread = new CtrlThread();
				mCtrlThread.start();
				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");

				mUnpackDataThread = new UnpackDataThread();
				mUnpackDataThread.start();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connected2 = true;
				ready = false;
				connectedOpening = true;
				setStatus(2);
				mSetupConnectionThread = null;
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
				_m_lock.unlock();
				return 0;
			}

		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + mConnectSuccess);

			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}

			try {
				mContext.unregisterReceiver(blueToothConnectStateReceiver);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog
						.w("BluetoothCommManager",
								"--unknown Exception catched--24--");
			}
			// The abort is flagged before the setup thread is cancelled.
			mConnectAborted = true;

			setStatus(0);

			if (null != mSetupConnectionThread) {
				// cancel3 runs on a separate thread and is waited on for at most 10 s. If the
				// cancel hangs, this method still returns, because it holds both locks until it
				// does.
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel3();
						mSetupWaitClose.open();
					}
				}.start();

				mSetupWaitClose.block(10 * 1000);
				mSetupWaitClose.close();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception ex) {
					BluetoothLog
							.w("BluetoothCommManager",
									"Exception-1-thread_temp.interrupt Exception:"
											+ ex);
				}

				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			_m_lock.unlock();
            // With the default 60 s timeout, a wait that ran past 59000 ms counts as a timeout and
            // returns -3. A shorter wait returns -2. If mConnectTimeout is below 59, -3 cannot
            // occur.
            if (costTime > 59*1000)
            {
            	return -3;
            }
			return -2;
		}



	}

}
