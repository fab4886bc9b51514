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

import com.landicorp.liu.comm.api.BluetoothCommParam;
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
	private BluetoothAdapter adapter;
	/**
	 * These static fields are shared by every instance of the class, not kept per connection.
	 */
	private static Context context = null;
	private Lock lock = null;
	private Lock stateLock_ = null;
	
	private boolean mConnected = false;
	
	private boolean mReady = false;
	
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mCondition = null; 
	private ConditionVariable mPairCondition = null;
	
	private CommunicationCallBack callback = null;

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	
	/**
	 * The value is Short.MIN_VALUE.
	 */
	private short errorCode = -32768;
	
	private HandlerThread connectThread = null;
	private Handler connectHandler = null;
	
	private static boolean connectStateReceiverRegistered = false;
	private static boolean mPairingAborted = false;
	private boolean mConnectAborted = false;
	private boolean mBondLastTimeResult = false;
	private boolean lrcError = false;
	private boolean mIsSearchComplete = false;
	private boolean receivedPairingCompleteBroadcast = false;
	
	private short needPair = -1;
	private short lastCommand = -1;
	
	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackThread = null;
	
	private ConditionVariable mStopCondition = null; 
	
	private int mRetryCount = 0;
	
	private String mac = null;
	
	private boolean mAckReceived = false;
	private int mRetryCount2 = 0;
	private boolean mAckReceived2 = false;
	private static boolean mBondRequested = false;
	
	private int host_commMode = -1;
	public static final int MODE_MASTERSLAVE = 0;
	public static final int MODE_DUPLEX = 1;
	
	private boolean aborted = false;
	private BluetoothDevice mRemoteDevice = null;
	private static BluetoothDevice connectedDevice = null;
	
	private int createBondCount = 0;
	private int ackErrorCounter = 0;
	
	private boolean mWaitDataFlag = false;
	private Timer mScanTimeoutTimer = null;
	
	private FrameState mFrameState = FrameState.STX;
	private ArrayList<Byte> mReceiveBuffer = new ArrayList<>();
	private ArrayList<Byte> mSendBuffer = new ArrayList<>();
	private CommFrame mFrame = null;
	private byte lrcChar = 0;
	private Object mLockFrame = new Object();
	
	private boolean bRequestStopConnect = false;
	private boolean mPairing = false;
	
	/**
	 * The value is in seconds and is multiplied by 1000 for the connect wait. It is static, so it
	 * is shared by all instances.
	 */
	private static int globalConnectTimeout = 60;
	private static boolean BLUETOOTH_CONNECT_SUCCESS = false;
	
	private int lastBondState = -1;
	
	private boolean adapterEnabled = false;
	private ConditionVariable adapterCondition = null; 
	private BluetoothAdapter defaultAdapter = null;
	
	private enum StartState {
		NOTSTART,
		START
	}
	
	/** Receiving state of the frame parser. */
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
	
	/**
	 * When the scan timer fires, discovery is stopped.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			BluetoothManager.this.stopDiscovery();
		}
	}
	
	/**
	 * This posts an event with arg1 5 only while getLinkStatus() is 3 and an eventHandler exists.
	 * It holds lock while posting.
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			lock.lock();
			if (getLinkStatus() == 3 && eventHandler != null) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message message = eventHandler.obtainMessage();
				message.arg1 = 5;
				message.obj = null;
				message.sendToTarget();
			}
			lock.unlock();
		}
	}
	
	/**
	 * This takes mWaitDataLock before lock. Any code that holds both must take them in the same
	 * order, or the two can deadlock.
	 */
	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			synchronized (mWaitDataLock) {
				lock.lock();
				if (eventHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message message = eventHandler.obtainMessage();
					message.arg1 = 14;
					message.obj = null;
					message.sendToTarget();
				}
				lock.unlock();
			}
		}
	}
	
	/**
	 * This fetches the default adapter on this handler's looper thread for message 1, then wakes
	 * one thread waiting on adapterLock.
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
	
	/**
	 * mIsSearchComplete makes discoverComplete fire at most once per search, whether the search
	 * ended by stopDiscovery or by timeout.
	 */
	private class SearchCompleteHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			synchronized (searchCompleteLock) {
				if (msg.what == 1 && mDiscoveryCallback != null) {
					BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout! isSearchComplete:" + mIsSearchComplete);
					if (!mIsSearchComplete) {
						mIsSearchComplete = true;
						mDiscoveryCallback.discoverComplete();
					}
				}
			}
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
		if (mConnected) {
			lock.unlock();
			return 0;
		}
		
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + device);
		
		if(commMode==CommunicationMode.MODE_DUPLEX){
			host_commMode=MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
		}else if (commMode==CommunicationMode.MODE_MASTERSLAVE) {
			host_commMode=MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
		}else {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode error");
			lock.unlock();
			return -3;
		}
		
		// This is set before stopping the search so that SearchCompleteHandler sees the search as
		// already complete and does not call discoverComplete for this stop.
		mIsSearchComplete=true;
		
		CommunicationManagerBase.stopSearchDevices();
		
		mac = device;
		callback = cb;
		
		
		mAckReceived = false;
		mRetryCount = 0;
		mRetryCount2=0;
		lastBondState=-1;
		aborted=false;
		mPairCondition=new ConditionVariable(); 
		createBondCount=0;
		bRequestStopConnect=false;
		mPairingAborted=false;
		mPairing=false;
		
		// Each open gets a new stateLock_.
		stateLock_ = new ReentrantLock();
		
		mBondRequested=false;
		mConnectAborted=false;
		
		
		lrcError = false;
		
		receivedPairingCompleteBroadcast=false;
		
		
		ackErrorCounter=0;
		lastCommand=-1;
		
		mWaitDataFlag=true;
		
		// This cancels any pending scan timeout so that ScanTimeoutTask cannot call stopDiscovery
		// during the connect.
		if (mScanTimeoutTimer != null){
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		
		// The parser is reset under mLockFrame so that no partial frame or stale bytes from an
		// earlier session reach the new one. Parsing restarts at STX.
		synchronized (mLockFrame) {
			mFrameState = FrameState.STX;
			mReceiveBuffer.clear();
			mSendBuffer.clear();
			mFrame = new CommFrame();
			lrcChar = 0;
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
		mRemoteDevice = remoteDevice;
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
                context.registerReceiver(mEnableMonitorReceiver, filter, null, broadcastHandler);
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
                    context.unregisterReceiver(mEnableMonitorReceiver);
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
            adapterCondition.block(10*1000);
            adapterCondition.close();

            try {
                context.unregisterReceiver(mEnableMonitorReceiver);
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
			context.registerReceiver(bluetoothPairingRequest, filter2, null, broadcastHandler);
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
		
		
		mAckReceived2= false;
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--ConnectStateReceiverRegistered="+connectStateReceiverRegistered);
		
		// The flag is static, so messageReceiver is registered once across instances until a
		// failed or closed connection clears it. Unregistering first drops any stale registration.
		// IllegalArgumentException here just means none existed.
		if(!connectStateReceiverRegistered){
			

            try{
                context.unregisterReceiver(messageReceiver);
                connectStateReceiverRegistered=false;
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
				context.registerReceiver(messageReceiver, filter, null, connectHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--3-5-");
				// Failing here must undo the pairing receiver and both threads started above
				// before returning.
				broadcastThread.quit();
				try {
	            	context.unregisterReceiver(bluetoothPairingRequest);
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
		        	context.unregisterReceiver(bluetoothPairingRequest);
		        } catch (IllegalArgumentException e2) {
		        	BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
		        } catch (Exception e2){
		        	BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");

		        }
				connectThread.quit();
				lock.unlock();
				return -2;
			}
			connectStateReceiverRegistered=true;
		}
		
		BluetoothLog.w("BluetoothCommManager", "user indicate para:" + "RfCommMethod="+ par.XCP_getRfCommMethod()+ ",SleepTime="
				+ par.XCP_getSleepTime()+ ",NeedPair="+ par.XCP_getNeedPair()+",ParamNumber="+par.bluetoothParamNumber);
	
		// This builds a private copy of the caller's parameters, including bluetoothParamNumber.
		BluetoothCommParam bluetoothParam = new BluetoothCommParam(par.XCP_getRfCommMethod(),par.XCP_getSleepTime(),par.XCP_getNeedPair());
		
		bluetoothParam.bluetoothParamNumber=par.bluetoothParamNumber;

		setTestBluetoothParameter(true,bluetoothParam.bluetoothParamNumber);
		
		mSetupConnectionSuccess=false;
		mSetupConnectionThread = new SetupConnectionThread(remoteDevice);
		
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback----cancelDiscovery");
		adapter.cancelDiscovery();
		
		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		
		// When needPair is 0, no bond is attempted and setup starts immediately.
		if (needPair == 0) {
			
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--par file indicate this phone can not pair here.");
			
			// Daemon setup threads do not keep the process alive if a connect is left hanging.
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setStatus(1);
						
		} else {

			// Only BOND_NONE devices go through createBond. BOND_BONDED and BOND_BONDING both take
			// the else branch and connect directly.
			if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				
				mBondLastTimeResult=false;

				boolean res = false;
				try {
					res = ClsUtils.createBond(remoteDevice.getClass(), remoteDevice);
					// A refused createBond does not abort the open. Setup is attempted on the
					// unbonded device.
					if (!res) {
						BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--ClsUtils.createBond fail.");

						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setStatus(1);
					} else {
						boolean reason=false;
						BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--wait pair");
						
						// This returns true only if mPairCondition was opened within 40 000 ms.
						// The bond state below is checked either way, so a bond that completes
						// without the signal still connects.
						reason = mPairCondition.block(1000*40);
						mPairCondition.close();
						// The next call creates a fresh condition at line 240, so this one is
						// dropped after use.
						mPairCondition=null;
						
						if(remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED ){
							
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setStatus(1);
							
						}else{
							
							BluetoothLog.d("BluetoothCommManager", "pairing="+mPairing+",block ret="+reason+",creabBondCount="+createBondCount);
							
							
							// The device is neither bonded nor pairing, and nothing opened the
							// wait within 40 s. The connection is still attempted, with
							// lastCommand set to 0.
							if((!mPairing)&&(!reason)){
								lastCommand=0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setStatus(1);
								
							}else{
								
								// This branch is reached only when pairing is in progress or the
								// 40 s wait was signalled. It aborts with -2 if pairing is still
								// in progress or createBondCount is below 6. Otherwise it falls
								// through and connects anyway with lastCommand set to 0.
								if ((mPairing) || ((createBondCount)<6)){
									
									broadcastThread.quit();
									
									try {
							        	context.unregisterReceiver(bluetoothPairingRequest);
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
										context.unregisterReceiver(messageReceiver);
										connectStateReceiverRegistered=false;
									} catch (IllegalArgumentException e) {
										BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
									} catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
									}
									
									setStatus(0);
									if(mSetupConnectionThread!=null){	
										mSetupConnectionThread.cancel3(); 
										SetupConnectionThread thread_temp=mSetupConnectionThread;
										try{
											thread_temp.interrupt();
										} catch (Exception e){
											BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
										}
										
										mSetupConnectionThread=null;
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
									mSetupConnectionThread.setDaemon(true);
									mSetupConnectionThread.start();
									setStatus(1);
								}
								
							}
						}	
												
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
					
					if(mSetupConnectionThread == null) {
						BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--mSetupConnectionThread=null--5--");
						
						broadcastThread.quit();
						try {
				        	context.unregisterReceiver(bluetoothPairingRequest);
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
							context.unregisterReceiver(messageReceiver);
							connectStateReceiverRegistered=false;
						} catch (IllegalArgumentException e2) {
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
						} catch (Exception e2) {
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
						}
						
						setStatus(0);
						if(mSetupConnectionThread!=null){	
							mSetupConnectionThread.cancel3(); 
							SetupConnectionThread thread_temp=mSetupConnectionThread;
							try{
								thread_temp.interrupt();
							} catch (Exception e2){
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
							}
							
							mSetupConnectionThread=null;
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
					
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setStatus(1);
				}
			} else {
				
				mBondLastTimeResult=true;
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setStatus(1);
			}
		}
		
		// This waits up to globalConnectTimeout seconds, 60 × 1000 = 60 000 ms by default. The
		// elapsed time is kept to tell a timeout apart from an early failure.
		long begin = System.currentTimeMillis();
		mCondition.block(globalConnectTimeout*1000);
		mCondition.close();
		long timeConsuming = System.currentTimeMillis() - begin;
			
		// The pairing receiver and its thread are removed on both outcomes. On success
		// messageReceiver stays registered, so ACL_DISCONNECTED broadcasts keep arriving while
		// connected.
		broadcastThread.quit();
		try {
        	context.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException e) {
        	BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception e){
        	BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--47--");
        }
			
		if (mSetupConnectionSuccess == true) {

			// A stop request made during setup overrides a successful setup. The resources are
			// closed and -2 is returned.
			if (bRequestStopConnect) {
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				lock.unlock();
				return -2;
			}
			
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat UnpackDataThread");
			mUnpackThread = new UnpackDataThread();
			mUnpackThread.start();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The control and unpack threads are already running before mConnected becomes true,
			// so the session is marked connected only after they exist.
			mConnected = true;
			mReady = false;
			BLUETOOTH_CONNECT_SUCCESS=true;
			
			setStatus(2);
			mSetupConnectionThread=null;
			
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth success");
			lock.unlock();
			return 0;
		}
		
		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionSuccess="+mSetupConnectionSuccess);
		
		if(connectThread!=null){
			connectThread.quit();
			connectThread=null;
		}else{
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
		}
		
        try {
			context.unregisterReceiver(messageReceiver);
			connectStateReceiverRegistered=false;
		} catch (IllegalArgumentException e) {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--48--");
		}
		
		// mConnectAborted is set before the setup thread is cancelled below.
		mConnectAborted=true;
		setStatus(0);
		if(mSetupConnectionThread!=null){	
			// cancel3 runs on a helper thread so that a blocking cancel cannot hold this caller.
			// The caller waits at most 10 000 ms on mStopCondition and then interrupts the setup
			// thread whatever happened.
			new Thread(){
				@Override
				public void run()
				{	
					mSetupConnectionThread.cancel3();
					mStopCondition.open();
				}
			}.start();
			mStopCondition.block(10000);
			mStopCondition.close();
			SetupConnectionThread thread_temp=mSetupConnectionThread;
			try{
				thread_temp.interrupt();
			} catch (Exception e){
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			
			mSetupConnectionThread=null;
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed");
		lock.unlock();
		
		// A wait that ran almost the full connect window is reported as a timeout rather than a
		// plain failure. With globalConnectTimeout at 60, an unopened mCondition returns after
		// about 60 000 ms, which passes the 59 000 ms check and yields -3. A setup thread that
		// gives up earlier yields -2.
		if(timeConsuming>59000L){
			return -3;
		}
		
		return -2;
	}
	
	}
