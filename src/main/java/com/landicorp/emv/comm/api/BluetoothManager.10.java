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
	
	private class AdapterHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// The adapter is fetched on this handler's looper thread. The notify happens while
			// adapterLock is held, so a thread waiting on adapterLock wakes up only after
			// defaultAdapter has been assigned. Any other message code is ignored.
			synchronized(adapterLock){
				switch(msg.what){
				case 1:
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
					break;
				default:
					break;
				}
			}
		}

		public AdapterHandler(Looper looper){
			super(looper);
		}
	}
	
	private class ScanTimeoutTask extends TimerTask{
		
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			BluetoothManager.this.stopDiscovery();
		}
		
	}
	
	private class SearchCompleteHandler extends Handler{

		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			synchronized(discoverLock){
                if(msg.what == 1 && searchListener != null){
                	BluetoothLog.w("BluetoothCommManager","complete search because stopDiscovery or timeout! isSearchComplete:"+searchComplete);
                	// searchComplete makes sure discoverComplete fires at most once per search,
                	// even when both the timeout and stopDiscovery post message 1. openDevice sets
                	// it to true in advance so the callback is skipped entirely.
                	if(!searchComplete){
                		searchComplete = true;
                		searchListener.discoverComplete();
                	}
                }
			}
		}		
		
	}
	
	private class WaitAckTimeoutTask extends TimerTask{

		@Override
		public void run() {
			lock.lock();
			// The ack timeout is reported as error 5, and only while the status is 3. In any other
			// state it expires silently.
			if(getStatus() == 3 && errorHandler!=null){
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message m = errorHandler.obtainMessage();
				m.arg1 = 5;
				m.obj = null;
				m.sendToTarget();
			}			
			lock.unlock();
		}
		
	}
	
	private class WaitDataTimeoutTask extends TimerTask{

		@Override
		public void run() {
			// Takes dataLock first and then lock. Any other path that holds both must take them in
			// the same order. This task reports error 14 whatever the status is.
			synchronized(dataLock){
				lock.lock();
				if(errorHandler!=null){
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message m = errorHandler.obtainMessage();
					m.arg1 = 14;
					m.obj = null;
					m.sendToTarget();
				}			
				lock.unlock();
			}
		}
		
	}

	private enum StartState {
		NOTSTART, START
	}

	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO
		, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	
	private Lock lock = null;
	private Lock stateLock = null;
	private boolean connected2 = false;
	private boolean ready = false;
	private boolean setupSuccess = false;
	private ConditionVariable connectCondition = null; 
	private ConditionVariable pairCondition = null;
	private CommunicationCallBack callback = null;
	private BluetoothAdapter adapter = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private short errorCode = (short) 0x8000;
	private HandlerThread connectThread = null;
	private Handler connectHandler = null;
	private static boolean connectReceiverRegistered = false;
	private static Context context = null;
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
	private ConditionVariable abortCondition = null;
	private int retryCount = 0;
	private String macAddress = null;
	private boolean ackReceived = false;
	private int retryCount2 = 0;
	private boolean ackReceived2 = false;
	private static boolean bondRequested2 = false;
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
	private byte lrc = (byte) 0;
	private Object frameLock = new Object();
	private boolean userBreak = false;
	private boolean pairing = false;
	private static boolean noDelay = false;
	private static int connectTimeoutSec = 60;
	private static boolean connectSucceeded = false;
	private int lastBondState = -1;
	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;
	private BluetoothAdapter defaultAdapter = null;
	
	@Override
	public synchronized int openDevice(String mac, CommunicationCallBack callback,
			CommunicationMode mode) {
		lock.lock();
		// A second open while connected returns 0 at once, without checking that mac or mode match
		// the existing link.
		if (connected2) {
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
		retryCount2 = 0;
		lastBondState = -1;
		bondFailed = false;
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
		
		ackReceived2 = false;	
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
						        		  setupThread.cancel3();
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
							setupThread.cancel3();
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
				// The control and unpack threads are started before connected2 and status 2 are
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
				connected2 = true;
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
				// cancel3 runs on its own thread, so a cancel that blocks can hold up openDevice
				// for at most 10 s, not forever. After that wait the setup thread is interrupted
				// whether or not the cancel finished.
				Thread thread = new Thread() {
					@Override
					public void run() {
						setupThread.cancel3();
						abortCondition.open();
					}
				};
				thread.start();
				abortCondition.block(10*1000);
				abortCondition.close();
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
    
}
