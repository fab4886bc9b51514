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
public class BluetoothManager extends CommunicationManagerBase{
    private BluetoothAdapter adapter;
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
    /**
     * (short)0x8000 is -32768.
     */
    private short errorCode = (short)0x8000;
    
    private HandlerThread connectThread = null;
    private Handler connectHandler = null;
    /**
     * This flag is static, so the registration state is shared by all instances.
     */
    private static boolean connectReceiverRegistered = false;
    private static boolean aborted = false;
    private boolean connectAborted = false;
    private boolean bondedLastTime = false;
    private boolean lrcError = false;
    private boolean searchComplete = false;
    private boolean closing = false;
	private short needPair = -1;
	/**
	 * (short)0xffff is -1.
	 */
	private short lastCommand = (short)0xffff;
    private SetupConnectionThread setupThread = null;
    private CtrlThread ctrlThread = null;
    private UnpackDataThread unpackThread = null;
    private ConditionVariable threadDone = null;//when setupThread did not end, wait for it
    private int retryCount = 0;
    private String pinCode = "0000";
    private boolean connected = false;
    private String macAddress = null;//used to connect bluetooth device
    private boolean ackReceived = false;
    private int retryCount2 = 0;
    private boolean ackReceived2 = false;
    private static boolean bondRequested2 = false;
    private int commMode = -1;//-1:idle; 1:MODE_DUPLEX
    private boolean bondFailed = false;
    private BluetoothDevice remoteDevice = null;
    private static BluetoothDevice connectedDevice = null;
    private int createBondCount = 0;
    private int ackErrorCount = 0;
    private boolean dataReady = false;
    
    private Timer scanTimeoutTimer = null;
    
    //new communication frame
    private enum FrameState{
    	STX,
    	FRAMETYPE,
    	FRAMENUMBER_HI,
    	FRAMENUMBER_LO,
    	FRAMELENGTH_HI,
    	FRAMELENGTH_LO,
    	FRAMEDATA,
    	FRAMELRC,
    	FRAMEETX
    };
    private FrameState frameState = FrameState.STX;
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    private CommFrame frame = null;
    //for LRC calculation of the frame
    private byte lrc = 0;
    private Object frameLock = new Object();
    private boolean userBreak = false;
    private boolean pairing=false;
    private static boolean noDelay = false;
    /**
     * The connect wait in the open call is this value times 1000 ms.
     */
    private static int connectTimeoutSec = 60;
    private static boolean connectSucceeded = false;
    private int lastBondState = -1; 
    private boolean adapterEnabled = false;
    private ConditionVariable enableCondition = null;
    private BluetoothAdapter defaultAdapter = null;
    
    private enum StartState {
    	NOTSTART,
    	START,
    }

    /**
     * When the scan time runs out, the task only stops discovery.
     */
    private class ScanTimeoutTask extends TimerTask{
        @Override
        public void run() {
        	BluetoothLog.e("BluetoothCommManager","ScanTimeoutTask--run()");
            stopDiscovery();
        }   
    }
    
    /**
     * Reports an ack timeout (arg1 5) only while status is 3; in any other status the task does
     * nothing.
     */
    private class WaitAckTimeoutTask extends TimerTask
    {
		@Override
		public void run() {
			
			lock.lock();
			if( (getStatus() == 3))
			{
				if(errorHandler!=null)
				{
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
    
    /**
     * Reports a data timeout (arg1 14) without checking status. It takes dataLock before lock, and
     * code that needs both should take them in the same order.
     */
    private class WaitDataTimeoutTask extends TimerTask
    {
		@Override
		public void run() {

			synchronized(dataLock)
			{
				lock.lock();
					if(errorHandler!=null)
					{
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
     * Message 1 fetches the default adapter on this handler's looper and wakes one thread waiting
     * on adapterLock.
     */
    private class AdapterHandler extends Handler{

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
     * discoverComplete is sent at most once per search, because searchComplete stays true until
     * something resets it.
     */
    private class SearchCompleteHandler extends Handler{

    	@SuppressLint("HandlerLeak") 
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if (msg.what == 1) {
					if (null != searchListener) {
						// complete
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
    
    // Opens the connection to the given MAC address, pairing with the given pin code when the device is not bonded.
    @Override
    public synchronized int openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb){

    	// The lock is held for the whole method, on top of the method being synchronized. Every
    	// return below unlocks first, so any new return path must do the same.
    	lock.lock();
    	if(connected2) //already connected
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
    	connected = true;
    	this.pinCode = pinCode;
    	macAddress = identifiers;
    	callback = cb;
    	ackReceived = false;
    	retryCount = 0;
    	retryCount2 = 0;
    	commMode = 1;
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

        ackReceived2 = false;
        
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
                                    // cancel3 is called before interrupt, and the reference is
                                    // dropped afterwards.
                                    setupThread.cancel3();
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
                            setupThread.cancel3();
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
			
			// Once connected2 is true, later open calls return 0 at the top without resetting any
			// state.
			connected2 = true;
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
        	// cancel3 runs on its own thread so this wait is bounded to 10 s by threadDone, and
        	// interrupt follows whether or not cancel3 has returned.
        	new Thread() {
				@Override
				public void run() {
					setupThread.cancel3();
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
}
