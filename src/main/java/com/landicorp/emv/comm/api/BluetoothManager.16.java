package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale") 
public class BluetoothManager extends CommunicationManagerBase {
    
    private Lock lock = null;
    private Lock stateLock = null;
 
    
    private boolean connected2 = false;
    private boolean ready = false;

    // signalled when the ACL disconnect broadcast arrives
    private static ConditionVariable closeDeviceCondition = new ConditionVariable();

    private ConditionVariable sendCondition = null;
    private int sendRetryCount = 0;

    /**
     * Reset to 1000 ms by markConnecting() and markClosed(), and before the final frame in
     * closeDevice(true).
     */
    private long ackTimeoutMillis = 1000;
    /**
     * Reset to 5000 ms by markConnecting() and markClosed().
     */
    private long timeout = 5000;



    // ---------broadcast thread------------------
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;


    /**
     * Short.MIN_VALUE.
     */
    private short errorCode = -0x8000;
    /**
     * Short.MAX_VALUE.
     */
    private short highRssi = 0x7FFF;

    private HandlerThread connectThread = null;

    /**
     * Static, and only cleared when unregisterReceiver succeeds. If it throws, the flag stays true
     * and the next close tries again.
     */
    private static boolean connectReceiverRegistered = false;

    // ---------setup thread-------------

    private SetupConnectionThread setupThread = null;
 
    // ---------send thread------------------
    private ConnectedThread sendThread = null;

    private CtrlThread ctrlThread = null;

    private static Handler errorHandler = null;
 

    private UnpackDataThread unpackThread = null;
    private Handler dataHandler = null;

    private ConditionVariable ackCondition = null;

    private boolean connected = false;
    private boolean ackReceived = false;
    private boolean ackReceived2 = false;
    
    private static boolean bondRequested2 = false;

    private Timer ackTimer = null;
    private Timer dataTimer = null;

    private int commMode = -1;


    private boolean deviceChanged = false;
    private boolean bondFailed = false;

    /**
     * Static, so one value is shared across instances and every close path nulls it.
     */
    private static BluetoothDevice connectedDevice = null;

  
 
    private Timer scanTimeoutTimer = null;



    private boolean downloadIdle = true;
    private static boolean connectSucceeded = false;
    
    private int lastBondState = -1;

    private static boolean bondReceiverRegistered = false;


    private enum StartState {

        NOTSTART,
        START

    }

    /**
     * Cleared by every close except closeResourceForReconnect(), and only when downloading is set.
     */
    private List<Byte> downloadBuffer = new ArrayList<Byte>();
    private ConditionVariable downloadCondition = null;


    private int downloadOffset = 0;
    private boolean downloading = false;
    private boolean downloadAckPending = false;
    

    /**
     * Every close except closeResourceForReconnect() leaves this at DOWNLOAD_END when a download
     * was in progress.
     */
    private enum DownloadState {

        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR

    }

    private DownloadState downloadState = DownloadState.DOWNLOAD_START;
    /**
     * One state per frame field. The high bytes of the frame number and length come before their
     * low bytes.
     */
    private enum FrameState {

        STX,

        FRAMETYPE,

        FRAMENUMBER_HI,

        FRAMENUMBER_LO,

        FRAMELENGTH_HI,

        FRAMELENGTH_LO,

        FRAMEDATA,

        FRAMELRC,

        FRAMEETX,

    }
    
    private static Context context;

    @Override
    public synchronized void closeDevice() {
    	// The method holds both the object monitor and lock. Every exit, including the early
    	// return, must call lock.unlock() itself.
    	lock.lock();
        // markClosed() clears connected2, so a second close returns here without repeating the
        // teardown.
        if (!connected2)
        {
            BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closing device");

        // These flags are set and given 20 ms to be seen before ackCondition is opened and timers
        // are cancelled.
        bondRequested2 = true;
        ackReceived2 = true;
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
  
        // cancel3() is called before the interrupt. An exception from the interrupt is logged and
        // the reference is still dropped.
        if (setupThread != null) {
        	setupThread.cancel3();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        // cancel2() is called and the reference dropped without joining the thread.
        if (sendThread != null) {
            sendThread.cancel2();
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
        
        connected = false;
        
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
        if (!connected2)
        {
            BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.e("BluetoothCommManager", "closing device");

        bondRequested2 = true;
        ackReceived2 = true;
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
        	setupThread.cancel3();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        if (sendThread != null) {
            sendThread.cancel2();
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
        
        connected = false;
        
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
     * Restores the same defaults as markConnecting() and clears connected2, the flag that every
     * public close checks first.
     */
    private void markClosed() {
    	ackTimeoutMillis = 1000;// 1 second;
    	timeout = 5000;// 5 second;

        setStatus(0);
        ready = false;
        connected2 = false;
        connectSucceeded = false;
    }
    
    /**
     * Same teardown as closeDevice(), except that markClosed() runs before connected is cleared.
     */
    @Override
    public synchronized void closeResource() {
    	
    	lock.lock();
        if (!connected2)
        {
            BluetoothLog.w("BluetoothCommManager", "closeResource--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closing Resource");

        bondRequested2 = true;
        ackReceived2 = true;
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
        	setupThread.cancel3();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        if (sendThread != null) {
            sendThread.cancel2();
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
        
        connected = false;
        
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
     * Takes neither lock nor the monitor and has no connected2 check. It always waits up to 3000
     * ms for the broadcast and adds the extra second whenever the elapsed time is under 2000 ms,
     * whatever bondReceiverRegistered holds. It neither resets bondReceiverRegistered nor unlocks.
     */
    private void closeResourceInner() {
    	
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner");

        bondRequested2 = true;
        ackReceived2 = true;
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
        	setupThread.cancel3();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        if (sendThread != null) {
            sendThread.cancel2();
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
        
        
        connected = false;
        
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
     * A lighter close. It leaves bondRequested2, dataTimer, the download state, commMode,
     * deviceChanged and scanTimeoutTimer untouched. Instead of waiting for the disconnect
     * broadcast, it sleeps a fixed 500 ms.
     */
    private synchronized  void closeResourceForReconnect() {
    	lock.lock();
        if (!connected2)
        {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");
        ackReceived2 = true;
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
        	setupThread.cancel3();
        	SetupConnectionThread thread_temp = setupThread;
            try {
            	thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            setupThread = null;
        } 
        if (sendThread != null) {
            sendThread.cancel2();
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
        
        connected = false;
 
 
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
     * Runs on the Timer thread, not the caller's. Closes cancel scanTimeoutTimer, so after a close
     * it only fires if it was already running.
     */
    private class ScanTimeoutTask extends TimerTask {

        @Override

        public void run() {
        	BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
        	stopDiscovery();
        }
    }
 
    /**
     * Runs on the Timer thread. It only posts to errorHandler when the status is 3 and the handler
     * still exists, so a timeout after close or in any other status is dropped.
     */
    private class WaitAckTimeoutTask extends TimerTask {

        @Override
        public void run() {
        	// Taken so the status check and the post cannot interleave with a close, which also
        	// nulls errorHandler under this lock.
        	lock.lock();
            int status = getStatus();
            if ((status == 3) && errorHandler != null) {
                BluetoothLog.w("BluetoothCommManager","WaitAckTimeoutTask-send ack timeout error handle event");
                 Message msg = errorHandler.obtainMessage();

                msg.arg1 = 5;

                msg.obj = null;

                msg.sendToTarget();
            }
            lock.unlock();
        }
    }

}
