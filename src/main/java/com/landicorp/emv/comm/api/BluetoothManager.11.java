package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.util.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private boolean bAbroadVersion = true;

	private BluetoothAdapter mAdapter;

	private static Context context;

	private Lock lock = null;
	private Lock mSearchingLock = null;
	private boolean mConnectSuccess2 = false;
	private boolean mPromptEnable = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	/**
	 * Equal to Short.MIN_VALUE.
	 */
	private short mErrorCode = -32768;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	/**
	 * Static, so the disconnect receiver's registration state is shared across instances and kept
	 * between open calls.
	 */
	private static boolean mConnectStateReceiverRegistered = false;
	private static boolean mAbort = false;
	private boolean mHasAbort = false;
	private boolean lrcError = false;
	private short mLastCommand = -1;
	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	private ConditionVariable mCancelCondition = null;

	private boolean mAckReceive2 = false;
	private static boolean mBondRequest2 = false;
	private boolean mBondFail = false;
	private static BluetoothDevice mTargetDevice = null;

	private int errorCount = 0;
	private boolean dataReady = false;

	private FrameState mRxState = FrameState.STX;
	private ArrayList<Byte> mReceiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> mSendBuffer = new ArrayList<Byte>();
	private CommFrame mTransitFrame = null;
	private byte mLrc = 0;
	private Object mTransitLock = new Object();

	private boolean mDownloadState = true;

	// connection timeout in seconds
	private static int mConnTimeOut = 60;

	private static boolean mConnectSucceed = false;

	private int mBondedStatus = -1;

	private boolean mEnableSucceed = false;
	private ConditionVariable mEnableCondition = null;

	private BluetoothAdapter mBluetoothAdapter = null;

	private List<Byte> mDownLoadBuffer = new ArrayList<Byte>();

	private ConditionVariable mDownLoadCondition = null;

	private byte[] mTmpBufDownload = new byte[512];
	private int downloadRcvLen = 0;

	private boolean downloading = false;
	private boolean sendOk = false;

	private DownloadCallback downloadCallback = null;
	private DownloadCallback downloadCallback_pre = null;

	private boolean bDownloadRetry = false;

	private DownloadState mDownLoadStates = DownloadState.DOWNLOAD_START;

	/**
	 * Fetches the default adapter on its looper and wakes a thread waiting on adapterLock; notify
	 * must run while adapterLock is held.
	 */
	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			synchronized (adapterLock) {
				switch (message.what) {
				case 1:
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Receive parser states in frame order, from STX to ETX.
	 */
	private static enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private static enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR,
	}

	private static enum StartState {
		NOTSTART, START
	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager","ScanTimeoutTask--run()");
			stopDiscovery();
		}

	}

	/**
	 * Reports error 5 only while status is 3; in any other status the timeout is dropped.
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			lock.lock();
			if (getStatus() == 3) {
				if (errorHandler != null) {
					BluetoothLog.w(
									"BluetoothCommManager","WaitAckTimeoutTask-send ack timeout error handle event");

					Message msg = errorHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			lock.unlock();
		}
	}

	/**
	 * Reports error 14 whatever the status; dataLock is taken before lock, and other code taking
	 * both must keep that order.
	 */
	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			synchronized (dataLock) {
				lock.lock();

				if (errorHandler != null) {
					
					BluetoothLog.w(
									"BluetoothCommManager","WaitDataTimeoutTask-send data timeout error handle event");

					Message msg = errorHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				lock.unlock();
			}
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
		if (mConnectSuccess2) {
			result = 0;
			lock.unlock();
			return result;
		}
		BluetoothLog.w("BluetoothCommManager","openDeviceForReconnect(String identifiers)");
		BluetoothLog.w("BluetoothCommManager","mac=" + identifiers);
		// Parser and buffers are reset under mTransitLock, the same lock the frame state is
		// guarded by, so no reader sees a half-reset frame.
		synchronized (mTransitLock) {
			mRxState = FrameState.STX;
			mReceiveBuffer.clear();
			mSendBuffer.clear();
			mTransitFrame = new CommFrame();
			mLrc = 0;
		}
		mBondedStatus = -1;
		mBondFail = true;
		mAbort = false;
		mSearchingLock = new ReentrantLock();
		mBondRequest2 = false;
		mHasAbort = false;
		lrcError = false;
		errorCount = 0;
		mLastCommand = -1;
		dataReady = false;
		// An invalid MAC returns -1; every other failure in this method returns -2 or -3.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager",
					"bluetooth device is not legal,"	+ identifiers);
			lock.unlock();
			return result;
		}
		// mBluetoothAdapter is only set when AdapterHandler handles message 1, so that message
		// must be handled before this call.
		mAdapter = mBluetoothAdapter;
		BluetoothDevice remoteDevice = mAdapter.getRemoteDevice(identifiers);
		mTargetDevice = remoteDevice;
		if (!mAdapter.isEnabled()) {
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
			if (!mAdapter.enable()) {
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
			// Waits at most 10 s; the result is taken from mEnableSucceed, which is still unset if
			// the condition never opens.
			mEnableCondition.block(10*1000);
			mEnableCondition.close();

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
			
			if (!mEnableSucceed) {
				lock.unlock();
				return -2;
			}

		}
		
		if (mAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			mAdapter.cancelDiscovery();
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
			context.registerReceiver(bluetoothPairingRequest, filter, null,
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
		mAckReceive2 = false;

		BluetoothLog.w("BluetoothCommManager",
				"opendeviceForReconnect()--ConnectStateReceiverRegistered="
						+ mConnectStateReceiverRegistered);
		// A stale registration is removed first; unregisterReceiver throws
		// IllegalArgumentException when nothing is registered, which is logged and ignored.
		if (!mConnectStateReceiverRegistered) {
			try {
				context.unregisterReceiver(disconnectReceiver);
				mConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--10--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--51--");
			}

			// The disconnect receiver and its thread outlive this call and are removed only on
			// setup failure here.
			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			filter = new IntentFilter();
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filter.setPriority(Integer.MAX_VALUE);
			try {
				context.registerReceiver(disconnectReceiver, filter, null,
						broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-6-");
				// If the disconnect receiver cannot be registered, the pairing receiver registered
				// above is removed too.
				broadcastThread.quit();
				try {
					context.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--52--");
				}
				broadcastThreadConnect.quit();
				lock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--20--");
				broadcastThread.quit();
				try {
					context.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--52--");
				}
				broadcastThreadConnect.quit();
				lock.unlock();
				return -2;
			}

			mConnectStateReceiverRegistered = true;
		}
		mSetupConnectionSuccess = false;
		// Daemon thread, so a connect attempt that hangs does not keep the process alive.
		mSetupConnectionThread = new SetupConnectionThread(remoteDevice);
		mSetupConnectionThread.setDaemon(true);
		mSetupConnectionThread.start();
						
		setStatus(1);
		time = System.currentTimeMillis();
		wait_time = mConnTimeOut * 1000;
		// Waits up to mConnTimeOut seconds, 60 s giving 60000 ms, for SetupConnectionThread to
		// open the condition; close() re-arms it for the next call.
		mSetupConnectionCondition.block(wait_time);
		mSetupConnectionCondition.close();		
		time = System.currentTimeMillis() - time;

		// The pairing receiver and its thread live only for the setup window and are removed on
		// both success and failure.
		broadcastThread.quit();
		try {
			context.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager",
					"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--53--");
		}

		if (mSetupConnectionSuccess) {
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager",
					"creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			// mConnectSuccess2 is set only after both worker threads are started, so the early
			// return at the top never sees a half-started link.
			mConnectSuccess2 = true;
			mPromptEnable = false;
			mConnectSucceed = true;
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			setStatus(2);
			result = 0;
		} else {
			BluetoothLog.e("BluetoothCommManager",
					"mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			if (broadcastThreadConnect!=null)
			{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}else
			{
				BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
			}
			
			try {
				context.unregisterReceiver(disconnectReceiver);
				mConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--133--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--54--");
			}

			// Marks the attempt as aborted before the setup thread is cancelled.
			mHasAbort = true;
			setStatus(0);
			if (mSetupConnectionThread != null) {
				// cancel3() runs on its own thread so that a cancel that hangs holds this method
				// for at most the 10 s wait below.
				Thread thread_temp = new Thread() {
					public void run() {
						mSetupConnectionThread.cancel3();
						mCancelCondition.open();
					}
				};
				thread_temp.start();
				mCancelCondition.block(10 * 1000);
				mCancelCondition.close();
				try {
					mSetupConnectionThread.interrupt();
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager",
							"Exception-1-thread_temp.interrupt Exception:" + e2);
				}
				mSetupConnectionThread = null;
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			result = -2;
			// With the default mConnTimeOut of 60 the wait above lasts up to 60000 ms, so an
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
		// Early rejections report through downloadCallback_pre, so a download already running
		// keeps its own downloadCallback, which is replaced only after both checks pass.
		downloadCallback_pre = dlCB;
		bDownloadRetry = false;
		if (!mConnectSuccess2) {
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "Device is not open");
			mDownLoadBuffer.clear();
			downloading = false;
			sendOk = false;
			downloadRcvLen = 0;
			mDownloadState = true;
			mDownLoadStates = DownloadState.DOWNLOAD_END;
			// Errors are reported on a new thread, so the callback may run after this method has
			// returned.
			new Thread() {
				public void run() {
					if (downloadCallback_pre != null) {
						downloadCallback_pre.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}
		if (downloading) {
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (downloadCallback_pre != null) {
						downloadCallback_pre.onDownloadError(-7);
					}
				}
			}.start();
			return;
		}

		// A fresh condition each call, so an open from an earlier download cannot end this wait
		// early.
		mDownLoadCondition = new ConditionVariable();
		downloadCallback = dlCB;
		downloading = true;
		mDownLoadStates = DownloadState.DOWNLOAD_START;
		mDownloadState = false;
		sendOk = false;
		downloadRcvLen = 0;

		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "filePath=" + path);

		if (!bAbroadVersion) {
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "bAbroadVersion=false,old protocal");
			prepareDownload(path, dlCB);
			return;
		}

		mDownLoadBuffer.clear();
		// A one-byte 0x80 probe decides the protocol: a reply goes on to downloadFile, while
		// DOWNLOAD_TIMEOUT falls back to prepareDownload.
		mDownLoadBuffer.add((byte) 0x80);
		sendOk = false;
		mDownloadState = true;
		downloadRcvLen = 0;
		// Cleared so that bytes from an earlier reply cannot be read as the reply to this probe.
		for(int i=0; i<mTmpBufDownload.length; i++){
			mTmpBufDownload[i]=0;
		}
		
		int ret = downloadSendData(mDownLoadBuffer, 2000);
		if (ret < 0) {
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "downloadSendData failed");
			mDownLoadBuffer.clear();
			downloading = false;
			sendOk = false;
			downloadRcvLen = 0;
			mDownloadState = true;
			mDownLoadStates = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						if (!mConnectSuccess2) {
							// -11 when the link dropped during the send, -3 for any other send
							// failure.
							downloadCallback.onDownloadError(-11);
						} else {
							downloadCallback.onDownloadError(-3);
						}
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "mDownLoadCondition block");
		// Waits up to 10 s for the reply; mDownLoadStates afterwards selects the branch below.
		mDownLoadCondition.block(10000); 
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "mDownloadState=" + mDownLoadStates);
		switch (mDownLoadStates) {
		case DOWNLOAD_RECEIVE:
			// Both reply bytes are read below, so fewer than two bytes is an error.
			if (downloadRcvLen < 2) {
				BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "downloadRcvLen==0");
				mDownLoadBuffer.clear();
				downloading = false;
				sendOk = false;
				downloadRcvLen = 0;
				mDownloadState = true;
				mDownLoadStates = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return;
			}

			int tmpRcv1 = (int) mTmpBufDownload[0];
			int tmpRcv2 = (int) mTmpBufDownload[1];

			if ((tmpRcv1 != 0x80) && (tmpRcv2 != 0x01)) {
				BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
				mDownLoadBuffer.clear();
				downloading = false;
				sendOk = false;
				downloadRcvLen = 0;
				mDownloadState = true;
				mDownLoadStates = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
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
			mDownLoadBuffer.clear();
			downloading = false;
			sendOk = false;
			downloadRcvLen = 0;
			mDownloadState = true;
			mDownLoadStates = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return;

		default:			
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "default--DOWNLOAD_ERROR");
			mDownLoadBuffer.clear();
			downloading = false;
			sendOk = false;
			downloadRcvLen = 0;
			mDownloadState = true;
			mDownLoadStates = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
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
		downloadCallback_pre = dlCB;
		bDownloadRetry = false;
		if (!mConnectSuccess2) {
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "Device is not open");
			mDownLoadBuffer.clear();
			downloading = false;
			sendOk = false;
			downloadRcvLen = 0;
			mDownloadState = true;
			mDownLoadStates = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback_pre != null) {
						downloadCallback_pre.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}
		if (downloading) {
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (downloadCallback_pre != null) {
						downloadCallback_pre.onDownloadError(-7);
					}
				}
			}.start();
			return;
		}

		mDownLoadCondition = new ConditionVariable();
		downloadCallback = dlCB;
		downloading = true;

		if (!bAbroadVersion) {
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "bAbroadVersion=false,old protocal");
			startDownload(path, dlCB, hardcfg);
			return;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "no support");
		return;
	}
	
}
