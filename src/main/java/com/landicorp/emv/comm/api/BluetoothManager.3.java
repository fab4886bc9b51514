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
import android.util.Log;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private static String	version								= "1.6.6.1212";
	private static BluetoothManager		instance									= null;
	

	private Lock lock=null;
	private long						timeout								= 5000;
	private CommunicationCallBack		callback							= null;
	
	
	/**
	 * Low and high RSSI bounds start at the ends of the short range (-32768 and 32767);
	 * SetRSSIParam overwrites both together.
	 */
	private short							errorCode							= -32767-1;
	private short									highRssi							= 32767;
	
	
	private static boolean				connectReceiverRegistered	= false;
	
	private boolean						searchComplete				= false;
	private Timer						scanTimeoutTimer							= null;
	private Set<BluetoothDevice> bondedDevices								= null;
	private static boolean				testMode					= false;
	private static short				defaultParamFirst			= -1;
	private static short				defaultParamSecond			= -1;
	private static short				defaultParamThird			= -1;
	private static boolean				noDelay						= false;
	private static int					openFailedBlockCounts		= 0;
	
	
	
	private int								lastError;
	private DeviceSearchListener			searchListener								= null;
	private Map<String, String>				foundDevices								= null;
	
	private boolean							adapterEnabled								= false;
	private ConditionVariable				enableCondition								= null;
	private Context							searchContext								= null;
	private static Context											context;
    
	private StartState						searchState				= StartState.NOTSTART;
	private enum StartState
	{
		NOTSTART, START
	}
	
	public static PasskeyCallBack 		passkeyCb				= null;
	public interface PasskeyCallBack
	{
		public void onPasskey(int passkey);
	}
	private BluetoothAdapter mBluetoothAdapter = null;

	private static boolean bondReceiverRegistered=false;
	private MainHandler discoverHandler = new MainHandler(Looper.getMainLooper());
	/**
	 * Runs on the Timer's own thread. It ends discovery through the synchronized stopDiscovery, so
	 * it waits for any startDiscovery still in progress.
	 */
	private class ScanTimeoutTask extends TimerTask
	{
		@Override
		public void run()
		{
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}
	
	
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
		
		if(!mBluetoothAdapter.isEnabled())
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
			if (!mBluetoothAdapter.enable())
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
		Set<BluetoothDevice> bondedDevices=mBluetoothAdapter.getBondedDevices();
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
		
		if(mBluetoothAdapter == null)
		{
			return -1;
		}
		
		if(!mBluetoothAdapter.isEnabled())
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
			if (!mBluetoothAdapter.enable())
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
		
		bondedDevices=mBluetoothAdapter.getBondedDevices();
		for(BluetoothDevice device:bondedDevices)
		{
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="+device.getName()+",address="+device.getAddress());
		}
		
			// A discovery already running is cancelled so the new one starts with this session's
			// receivers and timer.
			if(mBluetoothAdapter.isDiscovering())
			{
				BluetoothLog.e("BluetoothCommManager", "startDiscovery()--is discovering, cancelDisCovery");
				mBluetoothAdapter.cancelDiscovery();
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
		
		if(mBluetoothAdapter.startDiscovery())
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
		if(mBluetoothAdapter != null)
		{
		if(mBluetoothAdapter.isDiscovering())
		{
			BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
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
}
