/*
 * Drives one USB device, chosen from a fixed list of vendor/product id pairs, through Android's
 * USB host API. A process-wide singleton holds the device state, and the context it uses is
 * static. openDeviceUSB registers attach/detach and permission receivers on their own handler
 * threads and requests permission if needed. It then waits up to 30 seconds on a condition
 * variable, which InitThread or the permission receiver opens once the interface and endpoints are
 * claimed or the attempt has failed. On success it starts a ReadThread linked to the parser thread
 * set through setParserThread, and openDeviceUSB_cdcAcm adds two CDC ACM control requests on top.
 * Synchronous reads, writes and control transfers share one lock with open and close, and return
 * -1 until the device is opened.
 */
package com.landicorp.usb.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Only one instance exists per process, created by getInstance(Context); because the context sits
 * in a static field, a later call with a different context replaces it for that shared instance.
 */
public class usbDeviceDriver {
	/**
	 * Returned by getLibVersion and logged on every getInstance call.
	 */
	private static String libVersion = "1.1.2.1008";
    private static Context context = null;
    private static usbDeviceDriver instance = null;
    
    /**
     * 64 until configureEndpoints reads the real in-endpoint size; readDevice_sync uses it as the
     * size of each bulk read.
     */
    private int inMaxPacketSize = 64;
    /**
     * Set from the out endpoint in configureEndpoints; sendData passes the whole write length in a
     * single bulk transfer regardless of it.
     */
    private int outMaxPacketSize = 64;
    
    private UsbManager usbManager = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint outEndpoint = null;
    private UsbEndpoint inEndpoint = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection connection = null;
    /**
     * Created anew by each openDeviceUSB call; InitThread or the permission receiver opens it to
     * end the wait in openDeviceUSB.
     */
    private ConditionVariable openCondition = null;
    /**
     * Guards open, close and the transfer methods. openDeviceUSB keeps it held through the whole
     * permission wait, so other callers can block for up to 30 seconds; InitThread and the
     * receivers never take it.
     */
    private Lock lock = new ReentrantLock();
    private PendingIntent permissionIntent = null;
    /**
     * Looper threads on which attachReceiver and permissionReceiver run; each is quit wherever its
     * receiver is unregistered.
     */
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread usbPermissionThread = null;
    private Handler usbPermissionHandler = null;
    /**
     * Written by InitThread or the permission receiver before they open openCondition, and read by
     * openDeviceUSB after the wait to decide between success and -3.
     */
    private boolean interfaceReady = false;
    /**
     * True only between a successful openDeviceUSB and closeDeviceUSB; every transfer method
     * checks it before touching the connection.
     */
    private boolean opened = false;
    /**
     * Ids of the matched device, kept so initInterfaceAndEndpoint can choose the interface
     * differently for one specific pair.
     */
    private int vendorId = 0;
    private int productId = 0;
    /**
     * Receives onError(-10) when a detach broadcast arrives.
     */
    private UsbCallback callback = null;
    
	/**
	 * Created on each successful open and cancelled first in closeDeviceUSB.
	 */
	private ReadThread readThread = null;
	
	/**
	 * Supplied through setParserThread and handed to every new ReadThread.
	 */
	private ParserThread parserThread = null;
    
	/**
	 * A null argument is ignored, so once a callback is set it cannot be cleared through this
	 * method.
	 */
	public void setCallback(UsbCallback callback){
		if(callback != null){
			this.callback = callback;
		}
	}
	
    private usbDeviceDriver(Context context){
    	usbDeviceDriver.context = context;
    }
    
    /**
     * Creates the singleton on first use. Later calls with a different Context object, compared by
     * reference, swap the shared static context. searchDevice, openDeviceUSB and closeDeviceUSB
     * use that context for system services and receivers.
     */
    public static usbDeviceDriver getInstance(Context context){
        Log.d("UsbManager_usbDeviceDriver", "getInstance(Context ctx) begin!" + "Context=" + context);
        Log.i("UsbManager_usbDeviceDriver", "usbDeviceDriver version=" +libVersion);

        if(instance == null){
    	    Log.d("UsbManager_usbDeviceDriver", "mUsbDeviceDriver == null, creat a new mUsbDeviceDriver!");
    	    instance = new usbDeviceDriver(context);
        }else{
            if(context != instance.getContext()){
                Log.d("UsbManager_usbDeviceDriver", "context is not equal last, refresh it!");
                instance.setContext(context);
            }
        }
        
        return instance;
    }
    
    /**
     * Returns null until getInstance(Context) has created the instance; it never creates one
     * itself.
     */
    public static usbDeviceDriver getInstance(){
        Log.d("UsbManager_usbDeviceDriver", "getInstance() begin!");
        Log.i("UsbManager_usbDeviceDriver", "UsbDeviceDriver version=" +libVersion);
        
        if(instance == null){
        	return null;
        }
        
        return instance;
    }
    
    private void setContext(Context context){
    	usbDeviceDriver.context = context;
    }
    
    private Context getContext(){
    	return usbDeviceDriver.context;
    }
    
    public static String getLibVersion(){
    	return libVersion;
    }
    
	/**
	 * Registered in openDeviceUSB and run on broadcastThread. An attach is only logged; a detach
	 * reports -10 through the callback but neither closes the device nor changes opened.
	 */
	private final BroadcastReceiver attachReceiver  = new BroadcastReceiver(){
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			Log.i("UsbManager_usbDeviceDriver", "receive attach or detach broadcast");
			if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action))
				Log.d("UsbManager_usbDeviceDriver", "usb device attach");

			if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)){
				Log.d("UsbManager_usbDeviceDriver", "usb device detach");
				if (callback != null) {
					callback.onError(-10);
				}
			}
		}
	};
	
	/**
	 * Registered in openDeviceUSB on usbPermissionThread to receive the answer to
	 * requestPermission through permissionIntent. Either outcome ends the wait in openDeviceUSB: a
	 * grant hands off to InitThread, which opens openCondition later, and a denial opens it at
	 * once with interfaceReady false.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			Log.d("UsbManager_usbDeviceDriver", "receive UsbPermission broadcast,action=" + action);
			
			if ("com.android.example.USB_PERMISSION".equals(action)) {
				synchronized (this) {
					UsbDevice localUsbDevice = (UsbDevice) paramIntent.getParcelableExtra("device");
					
					// A broadcast without a device extra, or for a device other than the one
					// chosen in openDeviceUSB, is ignored and leaves openDeviceUSB waiting until
					// its timeout.
					if(localUsbDevice == null){
						Log.d("UsbManager_usbDeviceDriver", "usbDevice == null, return");
						return;
					}
					
					if(!usbDevice.equals(localUsbDevice)){
					    Log.d("UsbManager_usbDeviceDriver", "mUsbDevice not equal  usbDevice, return");
					    return;
					}
					
					// The intent's grant flag and the manager's own permission check must both
					// agree before the device is set up.
					if (paramIntent.getBooleanExtra("permission", false)
							&& usbManager != null && usbManager.hasPermission(localUsbDevice)){
						Log.d("UsbManager_usbDeviceDriver", "PERMISSION_GRANTED");
						
						if (localUsbDevice != null)
							new InitThread().start();
					}else{
						Log.d("UsbManager_usbDeviceDriver", "permission denied for device " + localUsbDevice);
						interfaceReady = false;
						openCondition.open();
					}
				}
				
			}
		}
	};
	
	/**
	 * Claims the interface off the waiting thread and reports the outcome through interfaceReady
	 * and openCondition. interfaceReady is written before open(), so openDeviceUSB reads the final
	 * value once block() returns.
	 */
	class InitThread extends Thread {
		public void run() {
			super.run();
			int ret = initInterfaceAndEndpoint(usbDevice);
			
			if (ret != 0){
				Log.d("UsbManager_usbDeviceDriver", "initInterfaceAndEndpoint failed,ret=" + ret);
				interfaceReady = false;
				openCondition.open();
			}else{
			    interfaceReady = true;
			    openCondition.open();
			}
		}
	}
	
	
	/*****************************************************************************************************
	 * Opens the device through openDeviceUSB, then sends the CDC ACM
	 * SET_CONTROL_LINE_STATE and SET_LINE_CODING requests.
	 * On a failed request the device is closed again.
	*******************************************************************************************************/
    public int openDeviceUSB_cdcAcm(){
        // Returns 0 at once if already open, without sending the CDC requests again. The lock is
        // dropped before openDeviceUSB, which takes it again itself, and is not held across the
        // steps below, so another thread may close or use the device in between.
        lock.lock();
        
		if(opened){
	        Log.d("UsbManager_usbDeviceDriver", "usb device has opened");
		    lock.unlock();
		    return 0;
		}
        
        lock.unlock();
        int ret = openDeviceUSB();
        
        if(ret != 0){
        	Log.d("UsbManager_usbDeviceDriver", "openDeviceUSB failed,ret=" + ret);
        	return ret;
        }
        
        // The 100 ms pauses space the open and the two class requests apart; an interrupt only
        // prints a trace and the sequence carries on.
        try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
        // A negative result, including -1 if the device was closed meanwhile, closes the device
        // and is reported as -10 whatever the underlying code.
        ret = setControlLineState();
        if(ret < 0){
        	Log.d("UsbManager_usbDeviceDriver", "cdcAcm_SetControlLineState failed,ret=" + ret);
        	closeDeviceUSB();
        	return -10;
        }
        
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
        ret = setLineCoding();
        if(ret < 0){
        	Log.d("UsbManager_usbDeviceDriver", "cdcAcm_SetLineCoding failed--2,ret=" + ret);
        	closeDeviceUSB();
            return -10;
        }
        
        return 0;
    }  
    
    /**
     * Lists matching attached devices without opening them, keyed by the device id as a decimal
     * string with the device name as value; for example, id 1003 becomes key "1003". It needs the
     * static context set through getInstance(Context). The id filter repeats the one in
     * openDeviceUSB, and the two lists have to stay the same for search results to be openable.
     */
    public Map<String, String> searchDevice(){
        if(usbManager == null){
            // Fetched lazily because closeDeviceUSB resets usbManager to null.
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }              
         
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d("UsbManager_usbDeviceDriver", "device counts:" + deviceList.size());
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        Map<String, String> validDeviceMap = new HashMap<String, String>();

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = (UsbDevice) deviceIterator.next();
            Log.d("UsbManager_usbDeviceDriver", "usb info:"
                + String.valueOf(usbDevice.getDeviceId()) + ";"
                + Integer.toHexString(usbDevice.getVendorId()) + ";"
                + Integer.toHexString(usbDevice.getProductId()) + ";"
                + String.valueOf(usbDevice.getDeviceClass()) + ";"
                + String.valueOf(usbDevice.getDeviceSubclass()) + ";"
                + String.valueOf(usbDevice.getDeviceProtocol()));
            
            // supported vendor/product ids
            if((usbDevice.getVendorId() == 0x0525 && usbDevice.getProductId() == 0xa4a7) ||
            	(usbDevice.getVendorId() == 0x26f1 && usbDevice.getProductId() == 0x5659) ||
            	(usbDevice.getVendorId() == 0x26f1 && usbDevice.getProductId() == 0x5650) ||
            	(usbDevice.getVendorId() == 0x26f1 && usbDevice.getProductId() == 0x56b0)){
            	
                Log.i("UsbManager_usbDeviceDriver","search correct device:" + usbDevice.getDeviceName() + ", id:" + usbDevice.getDeviceId());
                validDeviceMap.put(Integer.toString(usbDevice.getDeviceId()), usbDevice.getDeviceName());
            }
        }

        return validDeviceMap;
    }
	
	/***********************************************************************

	1. initialise the data structures
	2. register the receivers for 1) devive attach and detach and 2) device access permission
	3. get USB management service
	4. get the list of USB devices connected to the Android device
	5. find the specific device to connect to 
	6. create the intent to request permission to access the device
	7. request permission
	8. waits until we're told to continue
	9. if the interface and endpoints were initialised, start reading
    
	***********************************************************************/
	public int openDeviceUSB(){
        // Returns 0 when opened or already open, -1 without a UsbManager, -2 when no supported
        // device is attached, -4 when a receiver cannot be registered, and -3 on denial, setup
        // failure or no answer within 30 seconds. Each failure path unregisters the receivers
        // registered so far and quits their threads before releasing the lock.
        lock.lock();
        
		if(opened){
	        Log.d("UsbManager_usbDeviceDriver", "usb device has opened");
		    lock.unlock();
		    return 0;
		}
		
		// Clears what an earlier failed attempt left behind, so an old connection or
		// interfaceReady value cannot be taken for this attempt's result.
		usbManager = null;
		usbInterface = null;
		outEndpoint = null;
		inEndpoint = null;
		usbDevice = null;
		connection = null;
		interfaceReady = false;
		opened = false;
		readThread = null;
		
		
		// 1. initialise the data structures
		openCondition = new ConditionVariable();
		
		// 2. register the receivers for 1) devive attach and detach and 2) device access permission
		
		try{
		    // Unregistering first keeps a receiver from an earlier attempt from being registered
		    // twice; the IllegalArgumentException for one that was never registered is expected
		    // and only logged.
		    context.unregisterReceiver(attachReceiver);
		}catch(IllegalArgumentException e){
			Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--1--");
		}catch(Exception e){
			Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--1--");
		}
		
	    
	    // Passing this thread's Handler to registerReceiver makes onReceive run on it instead of
	    // the main thread.
	    broadcastThread = new HandlerThread("exampleUsbReceiver");
		broadcastThread.start();
	    broadcastHandler = new Handler(broadcastThread.getLooper());  
	    
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		localIntentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");

		try{
		    context.registerReceiver(attachReceiver, localIntentFilter, null, broadcastHandler);
		}catch( IllegalStateException e ){
			e.printStackTrace();
			Log.e("UsbManager_usbDeviceDriver", "IllegalStateException--1-1-");
			broadcastThread.quit();
			broadcastThread = null;
			lock.unlock();
            return -4;
		}catch(Exception e){
			e.printStackTrace();
            Log.e("UsbManager_usbDeviceDriver", "registerReceiver-unknow Exception catched--1--");
            broadcastThread.quit();
			broadcastThread = null;
			lock.unlock();
            return -4;
		}

		// 3. get USB management service
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null){
			try{
		        context.unregisterReceiver(attachReceiver);
		    }catch(IllegalArgumentException e){
			    Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--3--");
		    }catch(Exception e){
			    Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--3--");
		    }
			
			if(broadcastThread != null){
				broadcastThread.quit();
				broadcastThread = null;
			}else{
				Log.d("UsbManager_usbDeviceDriver", "broadcastThread=null--3--");
			}
			lock.unlock();
		    return -1;
		}
		
		Log.d("UsbManager_usbDeviceDriver","UsbManager:" + usbManager.toString());

		// 4. get the list of USB devices connected to the Android device        
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d("UsbManager_usbDeviceDriver", "device counts:" + deviceList.size());
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // 5. find the specific device to connect to
        while (deviceIterator.hasNext()) {
            UsbDevice device = (UsbDevice) deviceIterator.next();
            Log.d("UsbManager_usbDeviceDriver", "usb info:"
                + String.valueOf(device.getDeviceId()) + ";"
                + Integer.toHexString(device.getVendorId()) + ";"
                + Integer.toHexString(device.getProductId()) + ";"
                + String.valueOf(device.getDeviceClass()) + ";"
                + String.valueOf(device.getDeviceSubclass()) + ";"
                + String.valueOf(device.getDeviceProtocol()));

            // The first match wins; with several supported devices attached, the one the device
            // map yields first is used, and its ids are saved for initInterfaceAndEndpoint.
            if((device.getVendorId() == 0x0525 && device.getProductId() == 0xa4a7) ||
        	   (device.getVendorId() == 0x26f1 && device.getProductId() == 0x5659) ||
        	   (device.getVendorId() == 0x26f1 && device.getProductId() == 0x5650) ||
        	   (device.getVendorId() == 0x26f1 && device.getProductId() == 0x56b0)){

    			vendorId = device.getVendorId();
    			productId = device.getProductId();
                usbDevice = device;
                Log.d("UsbManager_usbDeviceDriver", "find correct device:" + usbDevice);
                break;
            }
        }
        
		// 如果出错了,释放资源
        if(usbDevice == null){
		    Log.d("UsbManager_usbDeviceDriver", "not find correct device");
			try{
		        context.unregisterReceiver(attachReceiver);
		    }catch(IllegalArgumentException e){
			    Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--4--");
		    }catch(Exception e){
			    Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--4--");
		    }
		    
		    if(broadcastThread != null){
               broadcastThread.quit();
               broadcastThread = null;
            }else{
               Log.d("UsbManager_usbDeviceDriver", "broadcastThread=null--4--");
            }
		    
			lock.unlock();
		    return -2;
        }

		// 6. create the intent to request permission to access the device
		try{
		    // Same guard against double registration as for attachReceiver.
		    context.unregisterReceiver(permissionReceiver);
		}catch(IllegalArgumentException e){
			Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--2--");
		}catch(Exception e){
			Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--2--");
		}
	    
	    
	    usbPermissionThread = new HandlerThread("exampleUsbPermissionReceiver");
	    usbPermissionThread.start();
	    usbPermissionHandler = new Handler(usbPermissionThread.getLooper());  
	    
		// setPackage limits the permission broadcast to receivers in this app.
		Intent permissionRequest = new Intent( "com.android.example.USB_PERMISSION");
		permissionRequest.setPackage(context.getPackageName());
		permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, 0);
		IntentFilter localIntentFilter2 = new IntentFilter("com.android.example.USB_PERMISSION");
		try{
		    context.registerReceiver(permissionReceiver, localIntentFilter2, null, usbPermissionHandler);
		} catch( IllegalStateException e ){
			e.printStackTrace();
			Log.e("UsbManager_usbDeviceDriver", "IllegalStateException--2-1-");
			usbPermissionThread.quit();
			usbPermissionThread = null;
			
	        try{
	            context.unregisterReceiver(attachReceiver);
	        }catch(IllegalArgumentException e1){
			    Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--5--");
		    }catch(Exception e1){
			    Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--5--");
		    }
	        
	        if(broadcastThread != null){
	        	broadcastThread.quit();
	        	broadcastThread = null;
	        }else{
	        	Log.d("UsbManager_usbDeviceDriver", "broadcastThread=null--5--");
	        }
			
			lock.unlock();
            return -4;
		}catch(Exception e){
			e.printStackTrace();
            Log.e("UsbManager_usbDeviceDriver", "registerReceiver-unknow Exception catched--2--");
			usbPermissionThread.quit();
			usbPermissionThread = null;
            
            try{
		        context.unregisterReceiver(attachReceiver);
		    }catch(IllegalArgumentException e1){
			    Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--6--");
		    }catch(Exception e1){
			    Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--6--");
		    }
			
            if(broadcastThread != null){
               broadcastThread.quit();
               broadcastThread = null;
            }else{
               Log.d("UsbManager_usbDeviceDriver", "broadcastThread=null--6--");
            }
		    
			lock.unlock();
            return -4;
		}

		// 7. request permission
		if (usbManager.hasPermission(usbDevice)){
			// a.已有权限 启动InitThread初始化interface和endpoint
			Log.d("UsbManager_usbDeviceDriver", "hasPermission");
			
			// With permission already held no broadcast will come, so InitThread is started
			// directly.
			new InitThread().start();
		}else{
			// b.请求权限 以等待请求授权结果
			Log.d("UsbManager_usbDeviceDriver", "not hasPermission");
			
			// The answer arrives later as a broadcast to permissionReceiver on
			// usbPermissionThread.
			usbManager.requestPermission(usbDevice, permissionIntent);
		}
        
		// 8. waits until we're told to continue
		// 等待请求的授权结果
		openCondition.block(30*1000);
		
		// block() also returns once 30,000 ms pass with nobody opening the condition, leaving
		// interfaceReady false. close() resets the condition for the next wait.
		openCondition.close();

		// 9. if the interface and endpoints were initialised, start reading
		if(interfaceReady){
			// 请求成功
			opened = true;

			// setParserThread must have been called before, since parserThread is dereferenced
			// here; the read and parser threads are linked in both directions. On this path both
			// receivers and their threads stay registered until closeDeviceUSB.
			readThread = new ReadThread(connection, inEndpoint, parserThread);
			parserThread.setReadThread(readThread);
			
			readThread.start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			lock.unlock();
			Log.d("UsbManager_usbDeviceDriver", "open successful");
			return 0;
		}

		//如果没有请求成功,释放之前的资源
		try{
			context.unregisterReceiver(attachReceiver);
		}catch(IllegalArgumentException e){
			Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--3--");
		}catch(Exception e){
			Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--3--");
		}

		if(broadcastThread != null){
			broadcastThread.quit();
			broadcastThread = null;
		}else{
			Log.d("UsbManager_usbDeviceDriver", "broadcastThread=null--3--");
		}
		
		try{
			context.unregisterReceiver(permissionReceiver);
		}catch(IllegalArgumentException e){
			Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--4--");
		}catch(Exception e){
			Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--4--");
		}

		if(usbPermissionThread != null){
			usbPermissionThread.quit();
			usbPermissionThread = null;
		}else{
			Log.d("UsbManager_usbDeviceDriver", "broadcastUsbPermissionThread=null--4--");
		}
		
		Log.d("UsbManager_usbDeviceDriver", "open failed");
		lock.unlock();
		
		return -3;
	}
    
    /**
     * Returns 0 whether or not the device was open. It stops the read thread and releases the
     * interface, then closes the connection and unregisters both receivers, quitting their
     * threads. It then resets every field openDeviceUSB sets, so the next open starts from
     * scratch.
     */
    public int closeDeviceUSB(){
        lock.lock();
        
        if(!opened){
	        Log.d("UsbManager_usbDeviceDriver", "usb device not open");
		    lock.unlock();
		    return 0;
		}

        Log.d("UsbManager_usbDeviceDriver", "closeDeviceUSB begin");

        //读数据线程优先离去
		if(readThread != null){
			// Stopped before the interface and connection it reads from are released.
			readThread.cancel();
			readThread = null;
		}
	    
        if(connection != null){
        	
		    // a.release the interface
	        connection.releaseInterface(usbInterface);

	        // The 300 ms and 500 ms pauses run with the lock held, so a close with a live
	        // connection blocks other callers for at least 0.8 seconds.
	        try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
	        
	        // b.close the connection
	        connection.close();
	        try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
	        connection = null;
        }
        
		// c.反注册监听到usb设备插入或拔出的广播接收器
		// d.退出线程
        try{
		    context.unregisterReceiver(attachReceiver);
		}catch(IllegalArgumentException e){
			Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--3--");
		}catch(Exception e){
			Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--3--");
		}
        
	    
        if(broadcastThread != null){
           broadcastThread.quit();
           broadcastThread = null;
        }else{
           Log.d("UsbManager_usbDeviceDriver", "broadcastThread=null--3--");
        }
	    
		// 反注册监听自行usb授权的广播接收器
		// 退出线程
        try{
	        context.unregisterReceiver(permissionReceiver);
	    }catch(IllegalArgumentException e){
		    Log.d("UsbManager_usbDeviceDriver", "Receiver not registered--4--");
	    }catch(Exception e){
		    Log.d("UsbManager_usbDeviceDriver", "--unknown Exception catched--4--");
	    }

	    if(usbPermissionThread != null){
			usbPermissionThread.quit();
			usbPermissionThread = null;
		}else{
			Log.d("UsbManager_usbDeviceDriver", "broadcastUsbPermissionThread=null--4--");
		}

        // f.置相应资源为null
        usbManager = null;
        usbInterface = null;
        outEndpoint = null;
        inEndpoint = null;
        usbDevice = null;
        connection = null;
        interfaceReady = false;
        opened = false;
        readThread = null;
		
        Log.d("UsbManager_usbDeviceDriver", "closeDeviceUSB end");
	    lock.unlock();
	    
        return 0;
    }
	
    /**
     * Passes straight to UsbDeviceConnection.controlTransfer under the lock and returns its
     * result, the number of bytes transferred or a negative value on failure. The -1 for a closed
     * device looks the same as a failed transfer.
     */
    public int controlTransfer(int requestType, int request, int value,
                      int index, byte[] buffer, int length,
                      int timeout){
    
        lock.lock();
        
		Log.d("UsbManager_usbDeviceDriver", "controlTransfer begin!");
	    if(!opened){
	        Log.d("UsbManager_usbDeviceDriver", "usb device not open");
		    lock.unlock();
		    return -1;
		}
		int len = connection.controlTransfer(requestType, request, value, index, 
		    buffer, length, timeout);
		Log.d("UsbManager_usbDeviceDriver", "controlTransfer ret:" + String.valueOf(len));
		lock.unlock();
		return len;
	}
    
    /**
     * Sends len bytes from the start of ArrayOfByte in one bulk transfer and returns the
     * platform's byte count, negative on failure. It returns -1 when not open, and -2 when the
     * buffer is null or shorter than len.
     */
    public int writeDevice_sync(byte[] ArrayOfByte, int len, int timeOut) {
        lock.lock();
        
	    if(!opened){
	        Log.d("UsbManager_usbDeviceDriver", "writeDevice-usb device not open");
		    lock.unlock();
		    return -1;
		}
		if (ArrayOfByte == null || ArrayOfByte.length < len) {
			Log.d("UsbManager_usbDeviceDriver", "writeDevice-ArrayOfByte==null||ArrayOfByte.length<len");
			lock.unlock();
			return -2;
		}
		
		int retSendData = sendData(ArrayOfByte, len, timeOut);
		lock.unlock();
		return retSendData;
	}

	/**
	 * Fills ArrayOfByte from index 0 with up to len bytes, one in-endpoint packet per transfer,
	 * and returns the number of bytes stored. It returns -1 when not open, -2 for a bad buffer,
	 * and -3 if the first transfer fails. Example: len 150 with 64-byte packets asks for 64, 64,
	 * then 22; if the third transfer fails, 128 is returned.
	 */
	public int readDevice_sync(byte[] ArrayOfByte, int len, int timeOut) {
		lock.lock();
		
	    if(!opened){
	        Log.d("UsbManager_usbDeviceDriver", "readDeviceusb-device not open");
		    lock.unlock();
		    return -1;
		}
		if (ArrayOfByte == null || ArrayOfByte.length < len) {
			Log.d("UsbManager_usbDeviceDriver", "readDeviceusb-ArrayOfByte==null||ArrayOfByte.length<len");
			lock.unlock();
			return -2;
		}
		
		int recvCount = len;
		int startIndex = 0;//已接收到目标缓冲区的起始索引
		int single_recv = 0;
		byte recvData[] = null;
		// With len 0 the loop is skipped and 0 is returned without any transfer.
		while(recvCount != 0){
			// read at most one in-endpoint packet at a time
            single_recv = recvCount > inMaxPacketSize ? inMaxPacketSize : recvCount;

            // recvData returns null on a failed or timed-out transfer.
            recvData = recvData(single_recv, timeOut);
            if(recvData == null){
            	if(startIndex > 0){
            		// return the data received so far
                	lock.unlock();
                	return startIndex;
                } 
            	Log.d("UsbManager_usbDeviceDriver", "readDeviceusb-recvData failed,return");
            	lock.unlock();
            	return -3;
            }
            // An empty result is retried once; if the retry is also empty, nothing is copied and
            // the loop asks again with unchanged counts.
            if(recvData.length == 0){
                Log.d("UsbManager_usbDeviceDriver", "recv len=0, recv again");
            	recvData = recvData(single_recv, timeOut);
            }
            if(recvData == null){
            	if(startIndex > 0){
            		// return the data received so far
                	lock.unlock();
                	return startIndex;
                } 
            	Log.d("UsbManager_usbDeviceDriver", "readDeviceusb-recvData failed,return");
            	lock.unlock();
            	return -3;
            }
            // recvData never returns more than single_recv bytes, so the copy stays within the
            // first len positions.
            for(int j = 0; j < recvData.length; j++){
                ArrayOfByte[startIndex+j] = recvData[j];
            }
            startIndex += recvData.length;
            recvCount -= recvData.length;
			if(recvCount <= 0){
				recvCount = 0;
			}
		}
		
		lock.unlock();
		return startIndex;
	}
	
	//Data transimit part
	private int sendData(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
	{
		// Bulk write on the out endpoint, with paramInt1 as the length and paramInt2 as the
		// timeout in milliseconds; callers hold the lock.
		Log.d("UsbManager_usbDeviceDriver","sendData-begin");
		
		if(!opened){
			Log.d("UsbManager_usbDeviceDriver", "sendData-usb device not open");
			return -1;
		}
		int len = connection.bulkTransfer(outEndpoint, paramArrayOfByte, paramInt1, paramInt2);
		Log.d("UsbManager_usbDeviceDriver", "sendData ret:" + String.valueOf(len));
	    return len;
	}
    
	private byte[] recvData(int paramInt1, int paramInt2)
	{
		// Bulk read of up to paramInt1 bytes with a paramInt2 ms timeout into a 4096-byte scratch
		// buffer. It returns a copy cut to the bytes received: asking for 64 and getting 10 yields
		// a 10-byte array. A zero-byte result gives an empty array and a negative one gives null.
		Log.d("UsbManager_usbDeviceDriver","recvData-begin");
		
		if(!opened){
			Log.d("UsbManager_usbDeviceDriver", "recvData-usb device not open");
			return null;
		}
		byte[] arrayByte = new byte[4096];
		int recvLen = connection.bulkTransfer(inEndpoint, arrayByte, paramInt1, paramInt2);
		
		Log.d("UsbManager_usbDeviceDriver", "need recvLen=" + paramInt1 + ",recvData ret:" + String.valueOf(recvLen));
		if(recvLen < 0){
			return null;
		}
		
		byte[] localObject = new byte[(recvLen > paramInt1 ? paramInt1 : recvLen)];
        for(int i = 0; i < (recvLen > paramInt1 ? paramInt1 : recvLen); i++){
        	localObject[i] = arrayByte[i];
        }
	    return localObject;
	}
    
	private int initInterfaceAndEndpoint(UsbDevice paramUsbDevice) {
		// Returns 0 on success, -1 for a null device, -2 when the device has no interfaces, -4
		// when openDevice fails and -3 when claiming fails, in which case the new connection is
		// closed again. Only on success are connection and the endpoints set.
		if (paramUsbDevice == null) {
			Log.d("UsbManager_usbDeviceDriver", "initInterfaceAndEndpoint--usbDevice==null");
			return -1;
		}

		Log.d("UsbManager_usbDeviceDriver","InterfaceCount:" + paramUsbDevice.getInterfaceCount());

		for (int i = 0; i < paramUsbDevice.getInterfaceCount(); i++) {

			// a.找到usb interface:
			UsbInterface usbInterface = paramUsbDevice.getInterface(i);
			
			Log.d("UsbManager_usbDeviceDriver", "interface:" + i + ",EndpointCount:" + usbInterface.getEndpointCount()
						                          + ",Interface:" + usbInterface.toString());

			// The field is overwritten on every pass, so it ends at the last interface, except for
			// one vendor/product pair where the loop stops at interface 0.
			this.usbInterface = usbInterface;
			
			if(vendorId == 0x26f1 && productId == 0x56b0 && i == 0){
				Log.d("UsbManager_usbDeviceDriver", "find rp cdc interface");
				break;
			}
		}

		// Here usbInterface is the field again, since the loop's local is out of scope; it is null
		// only when the device has no interfaces.
		if (usbInterface != null) {
			UsbDeviceConnection conn = usbManager.openDevice(paramUsbDevice);
			if (conn == null) {
				Log.d("UsbManager_usbDeviceDriver", "mUsbManager.openDevice failed");
				return -4;
			}

			// With force true the platform disconnects a kernel driver bound to the interface if
			// needed.
			boolean bool = conn.claimInterface(usbInterface, true);
			if (bool){
				Log.d("UsbManager_usbDeviceDriver", "find interface");
				{
					connection = conn;

					// b.找到usb interface 的in和out endpoint
					configureEndpoints(connection, usbInterface);
					return 0;
				}
			}
			conn.close();
			return -3;
		}
		
		Log.d("UsbManager_usbDeviceDriver", "not find interface");
		return -2;
	}
    
	private void configureEndpoints(UsbDeviceConnection paramUsbDeviceConnection, UsbInterface paramUsbInterface)
	{		
		// Endpoints are picked by direction: 0x80 is device-to-host (UsbConstants.USB_DIR_IN) and
		// 0x00 host-to-device. With several endpoints in one direction the last one wins; a
		// missing direction leaves that endpoint null and its packet size unchanged.
		for (int i = 0; i<paramUsbInterface.getEndpointCount(); i++)
		{
			if(paramUsbInterface.getEndpoint(i).getDirection() == 0x80 )
			{
				//获取接收数据对应的endpoint
				inEndpoint = paramUsbInterface.getEndpoint(i);
				
				inMaxPacketSize = inEndpoint.getMaxPacketSize();
				Log.d("UsbManager_usbDeviceDriver", "find inEndpoint=" + inEndpoint + "index=" + i);
				Log.d("UsbManager_usbDeviceDriver","mInEndpointMaxPacketSize=" + inMaxPacketSize);
			}
			else if(paramUsbInterface.getEndpoint(i).getDirection() == 0x00 )
			{
				//获取发送数据对应的endpoint
				outEndpoint = paramUsbInterface.getEndpoint(i);
				
				outMaxPacketSize = outEndpoint.getMaxPacketSize();
				Log.d("UsbManager_usbDeviceDriver", "find outEndpoint=" + outEndpoint + "index=" + i);
				Log.d("UsbManager_usbDeviceDriver","mOutEndpointMaxPacketSize=" + outMaxPacketSize);
			}
		}
	}
    
	// CDC SET_LINE_CODING
	private int setLineCoding()
	{
		// Sends the 7-byte line coding as a class request to interface 0 (request type 0x21:
		// host-to-device, class, interface). Bytes 0–3 hold the rate, 0x25 * 256 + 0x80 = 9600;
		// byte 4 is the stop-bit code, byte 5 the parity code and byte 6 the data-bit count. It
		// returns 7 on success or a negative value.
		int ret = 0;
		
        byte[] buffer = new byte[7];
        // 9600 baud (little-endian), 1 stop bit, no parity, 8 data bits
        buffer[0] = (byte) 0x80;
        buffer[1] = (byte) 0x25;
        buffer[2] = 0x00;
        buffer[3] = 0x00;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        buffer[6] = 0x08;

		ret = controlTransfer(0x21, 0x20, 0, 0, buffer, buffer.length, 3000);
		Log.d("UsbManager_usbDeviceDriver","SetControlLineState ret=" + ret);
		
		return ret;
	}
	
	// CDC SET_CONTROL_LINE_STATE
	private int setControlLineState()
	{
		// wValue 0 clears both DTR (bit 0) and RTS (bit 1). Length 0 means there is no data stage,
		// so the buffer is never sent, and success returns 0.
		int ret = 0;
		
        byte[] buffer = new byte[100];

		ret = controlTransfer(0x21, 0x22, 0, 0, buffer, 0, 3000);
		Log.d("UsbManager_usbDeviceDriver","SetControlLineState ret=" + ret);
		
		return ret;
    }
    
    /**
     * Must be called before openDeviceUSB succeeds, because the parser is passed to each new
     * ReadThread and linked back to it there.
     */
    public void setParserThread(ParserThread paramPThread){
	    Log.d("UsbManager_usbDeviceDriver", "setParserThread");
		this.parserThread = paramPThread;
    }

}
