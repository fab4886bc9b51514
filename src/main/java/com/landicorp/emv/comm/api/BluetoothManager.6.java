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

  private BluetoothAdapter adapter;
  /**
   * The static fields are shared by every instance in the process.
   */
  private static Context context;
  private Lock lock = null;
  private Lock stateLock = null;
  private boolean connected2 = false;
  private boolean ready = false;
  private boolean setupSuccess = false;
  private ConditionVariable connectCondition = null;
  private ConditionVariable pairCondition = null;
  private HandlerThread broadcastThread = null;
  private Handler broadcastHandler = null;
  /**
   * Starts at Short.MIN_VALUE.
   */
  private short sequenceNumber = -32768;
  private HandlerThread broadcastThreadConnect = null;
  private Handler broadcastThreadConnectHandler = null;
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
  private ConditionVariable cancelDone = null;
  private int ctrlState = 0;
  private String macAddress = null;
  private boolean ackReceived2 = false;
  private int retryCount = 0;
  private boolean pairingRequestReceived = false;
  private static boolean bondRequested2 = false;
  private int retryCount2 = -1;
  private boolean bondFailed = false;
  private BluetoothDevice remoteDevice = null;
  private static BluetoothDevice connectedDevice = null;
  private int createBondCount = 0;
  private int ackErrorCount = 0;
  private boolean dataReady = false;
  private Timer scanTimeoutTimer = null;
  private FrameState frameState = FrameState.STX;
  private ArrayList<Byte> receiveBuffer = new ArrayList<>();
  private ArrayList<Byte> sendBuffer = new ArrayList<>();
  private CommFrame frame = null;
  private byte lrc = 0;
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

  private enum StartState {
    NOTSTART,
    START
  }

  // States of the frame parser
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
   * Runs on the Timer thread, not on a looper.
   */
  private class ScanTimeoutTask extends TimerTask {
    @Override
    public void run() {
      BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
      BluetoothManager.this.stopDiscovery();
    }
  }

  /**
   * Posts event 5 only while the status is 3. The status is checked and the event posted under
   * lock.
   */
  private class WaitAckTimeoutTask extends TimerTask {
    @Override
    public void run() {
      BluetoothManager.this.lock.lock();
      if (BluetoothManager.this.getStatus() == 3 && BluetoothManager.eventHandler != null) {
        BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
        Message message = BluetoothManager.eventHandler.obtainMessage();
        message.arg1 = 5;
        message.obj = null;
        message.sendToTarget();
      }
      BluetoothManager.this.lock.unlock();
    }
  }

  /**
   * Takes dataTimeoutLock first and lock second. Any other code that needs both must take them in
   * the same order, or the two threads can deadlock.
   */
  private class WaitDataTimeoutTask extends TimerTask {
    @Override
    public void run() {
      synchronized (BluetoothManager.this.dataTimeoutLock) {
        BluetoothManager.this.lock.lock();
        if (BluetoothManager.eventHandler != null) {
          BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
          Message message = BluetoothManager.eventHandler.obtainMessage();
          message.arg1 = 14;
          message.obj = null;
          message.sendToTarget();
        }
        BluetoothManager.this.lock.unlock();
      }
    }
  }

  // Fetches the default adapter on the handler's looper and wakes the waiting caller
  private class AdapterHandler extends Handler {
    public AdapterHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      synchronized (BluetoothManager.this.adapterLock) {
        if (msg.what == 1) {
          // The waiter must hold adapterLock and recheck defaultAdapter after waking, because
          // notify wakes only one thread already waiting.
          BluetoothManager.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
          BluetoothManager.this.adapterLock.notify();
        }
      }
    }
  }

  /**
   * Both stopDiscovery and the scan timeout can post message 1. searchComplete makes sure
   * discoverComplete is called at most once per search.
   */
  private class SearchCompleteHandler extends Handler {
    @SuppressLint("HandlerLeak")
    public SearchCompleteHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      synchronized (BluetoothManager.this.searchLock) {
        if (msg.what == 1 && BluetoothManager.this.searchListener != null) {
          BluetoothLog.w("BluetoothCommManager",
              "complete search because stopDiscovery or timeout! isSearchComplete:"
              + BluetoothManager.this.searchComplete);
          if (!BluetoothManager.this.searchComplete) {
            BluetoothManager.this.searchComplete = true;
            BluetoothManager.this.searchListener.discoverComplete();
          }
        }
      }
    }
  }

  /**
   * Returns 0 when already connected or newly connected, -1 when the MAC address is invalid, -3
   * when the connect wait ran out, and -2 on every other failure. Each return path releases lock
   * itself because there is no finally block. A new return must do the same.
   */
  @Override
  public synchronized int openDevice(String identifiers) {
    
    lock.lock();
    
    if (connected2) {
      lock.unlock();
      return 0;
    }
    
    BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
    BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
    
    BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");
    
    // Set before stopSearchDevices so that SearchCompleteHandler, which only reports when
    // searchComplete is false, does not call discoverComplete for a search that openDevice
    // cancelled.
    searchComplete = true;
    stopSearchDevices();
    
    macAddress = identifiers;
    
    ackReceived2 = false;
    ctrlState = 0;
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
    
    if (scanTimeoutTimer != null) {
      BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
      scanTimeoutTimer.cancel();
      scanTimeoutTimer = null;
    }
    
    // The parser state and both buffers are reset together under frameLock, so a thread holding
    // frameLock never sees a half-reset frame.
    synchronized (frameLock) {
      frameState = FrameState.STX;
      receiveBuffer.clear();
      sendBuffer.clear();
      
      frame = new CommFrame();
      lrc = 0x00;
    }
    
    // The state is reset before the address is checked, so even an open rejected with -1 leaves
    // the fields cleared.
    if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
      
      BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
      lock.unlock();
      return -1;
    }
    // defaultAdapter is filled by AdapterHandler and must already be set before this call.
    // enableCondition, connectCondition and cancelDone are also used here without being created.
    adapter = defaultAdapter;
    
    BluetoothDevice device = adapter.getRemoteDevice(identifiers);
    remoteDevice = device;
    connectedDevice = device;
    
    Handler broadcastThreadHandler = null;
    HandlerThread broadcastThreadOpen = null;
    if (!adapter.isEnabled()) {
      BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
      broadcastThreadOpen = new HandlerThread("BluetoothOPThread");
      broadcastThreadOpen.start();
      broadcastThreadHandler = new Handler(broadcastThreadOpen.getLooper());
      try {
        Thread.sleep(200);
      } catch (InterruptedException e2) {
        e2.printStackTrace();
      }
    
      IntentFilter stateFilter = new IntentFilter(
          BluetoothAdapter.ACTION_STATE_CHANGED);
      try {
        // The receiver runs on the looper of BluetoothOPThread, not on the caller's thread, so it
        // can be delivered while this thread is blocked on enableCondition.
        context.registerReceiver(stateReceiver, stateFilter, null,
            broadcastThreadHandler);
      } catch (IllegalStateException e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
        broadcastThreadOpen.quit();
        lock.unlock();
        return -2;
      } catch (Exception e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");
        broadcastThreadOpen.quit();
        lock.unlock();
        return -2;
      }
    
      // The state receiver is registered before enable() is called so that the
      // ACTION_STATE_CHANGED broadcast for this enable cannot be missed.
      boolean opening = adapter.enable();
      if (!opening) {
        BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
        try {
          context.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
          BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
        } catch (Exception e) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
        }
        broadcastThreadOpen.quit();
        lock.unlock();
        return -2;
      }
    
      // This waits up to 10000 ms for the state broadcast. adapterEnabled is read only after the
      // receiver is unregistered. If it is still false, the open fails with -2.
      enableCondition.block(10000);
      enableCondition.close();
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException e) {
        BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
      } catch (Exception e) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
      }
      
      broadcastThreadOpen.quit();
      if(!adapterEnabled) {
        lock.unlock();
        return -2;
      }
    
    }
    
    if (adapter.isDiscovering()) {
      BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
      adapter.cancelDiscovery();
    }
    
    broadcastThread = new HandlerThread(
        "landialexbluetoothmangerbroadcastthread");
    broadcastThread.start();
    broadcastHandler = new Handler(broadcastThread.getLooper());
    IntentFilter pairIntentFilter = new IntentFilter();
    pairIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    pairIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    pairIntentFilter.setPriority(Integer.MAX_VALUE);
    try {
      context.registerReceiver(pairingReceiver, pairIntentFilter, null,
          broadcastHandler);
    } catch (IllegalStateException e) {
      e.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
      broadcastThread.quit();
      lock.unlock();
      return -2;
    } catch (Exception e) {
      e.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
      broadcastThread.quit();
      lock.unlock();
      return -2;
    }
    pairingRequestReceived = false;
    
    BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
    // connectReceiverRegistered is static, so the disconnect receiver is registered once across
    // all instances. A leftover registration is removed first, and any exception from that is
    // ignored.
    if (connectReceiverRegistered == false) {
      try {
        context.unregisterReceiver(disconnectReceiver);
        connectReceiverRegistered = false;
      } catch (IllegalArgumentException e) {
        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--7--");
      } catch (Exception e) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
      }
    
      broadcastThreadConnect = new HandlerThread(
          "landibluetoothmangerbroadcastthreadconnect");
      broadcastThreadConnect.start();
      broadcastThreadConnectHandler = new Handler(broadcastThreadConnect.getLooper());
    
      IntentFilter connectIntentFilter = new IntentFilter();
      connectIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    
      connectIntentFilter.setPriority(Integer.MAX_VALUE);
      try {
        context.registerReceiver(disconnectReceiver, connectIntentFilter, null,
            broadcastThreadConnectHandler);
      } catch (IllegalStateException e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
        broadcastThread.quit();
        try {
          context.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e1) {
          BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
        } catch (Exception e1) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
        }
        broadcastThreadConnect.quit();
        lock.unlock();
        return -2;
      } catch (Exception e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
        broadcastThread.quit();
        try {
          context.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e1) {
          BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
        } catch (Exception e1) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
        }
        broadcastThreadConnect.quit();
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
    
    
    // A needPair of 0 skips bonding completely. Any other value, including the default -1, goes
    // through the bond-state check.
    if(needPair == 0) {
      BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
    
      setupThread.setDaemon(true);
      setupThread.start();
      setStatus(1);
    } else {
    
      // Only BOND_NONE starts a new bond. BONDING and BONDED both go straight to the setup thread.
      if (device.getBondState() == BluetoothDevice.BOND_NONE) {
        bondedLastTime = false;
        try {
          boolean success = ClsUtils.createBond(device.getClass(),
              device);
          // When createBond reports failure, the connection is still attempted without waiting for
          // pairing.
          if (success == false) {
            BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
            setupThread.setDaemon(true);
            setupThread.start();
            setStatus(1);
          } else {
            BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
            // This waits up to 40 * 1000 = 40000 ms for pairCondition to be opened. pair is true
            // if it was opened and false if the wait timed out. The bond state is checked again
            // afterwards, whatever pair is.
            boolean pair = pairCondition.block(40*1000);
            pairCondition.close();
            pairCondition = null;
            
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
              setupThread.setDaemon(true);
              setupThread.start();
              setStatus(1);
            } else {
              BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing
                  + ",block ret=" + pair + ",creabBondCount=" + createBondCount);
              // Give up while pairing is still in progress, or when pairing was signalled but the bond retries are not used up
              if (pairing || (pair && createBondCount < 6)) {
                broadcastThread.quit();
                try {
                  context.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e) {
                  BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                } catch (Exception e) {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
                }
    
                if (broadcastThreadConnect != null) {
                  broadcastThreadConnect.quit();
                  broadcastThreadConnect = null;
                } else {
                  BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                }
                try {
                  context.unregisterReceiver(disconnectReceiver);
                  connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                  BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                } catch (Exception e) {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
                }
                setStatus(0);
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
                
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                lock.unlock();
                return -2;
              } else {
                // This path is reached after the 40 s pair wait when the device is still not
                // bonded, pairing is false, and either the wait timed out or createBondCount has
                // reached 6. The connection is still attempted.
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
          if (setupThread != null) {
            setupThread.setDaemon(true);
            setupThread.start();
            setStatus(1);
          } else {        
            BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");
    
            broadcastThread.quit();
            try {
              context.unregisterReceiver(pairingReceiver);
            } catch (IllegalArgumentException e1) {
              BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
            } catch (Exception e1) {
              BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
            }
    
            if (broadcastThreadConnect != null) {
              broadcastThreadConnect.quit();
              broadcastThreadConnect = null;
            } else {
              BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
            }
            try {
              context.unregisterReceiver(disconnectReceiver);
              connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
              BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e1) {
              BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
            }
            setStatus(0);
            if (setupThread != null) {
              setupThread.cancel3();
              SetupConnectionThread thread_temp = setupThread;
              try {
                thread_temp.interrupt();
              } catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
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
        }
      } else {
        bondedLastTime = true;
        BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
        setupThread.setDaemon(true);
        setupThread.start();
        setStatus(1);
      }
    }
    // The elapsed time is measured so that a timed-out wait can be told apart from an early
    // failure when choosing the return code.
    long reconnectStart = System.currentTimeMillis();
    connectCondition.block(connectTimeoutSec * 1000);
    connectCondition.close();
    long reconnectEnd = System.currentTimeMillis();
    long connectTime = (reconnectEnd - reconnectStart);
    
    noDelay = false;
    
    // The pairing receiver and its thread are only needed until the connect wait ends, so they are
    // removed on both success and failure. The disconnect receiver stays registered only on
    // success.
    broadcastThread.quit();
    try {
      context.unregisterReceiver(pairingReceiver);
    } catch (IllegalArgumentException e1) {
      BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
    } catch (Exception e1) {
      BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
    }
    
    if (setupSuccess == true) {
      // A user break is honoured even after the link was set up. The link is then closed and -2 is
      // returned.
      if (userBreak) {
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
        closeResourceInner();
        lock.unlock();
        return -2;
      } else {
        BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
        // The control and unpack threads are started before connected2 is set. Once connected2 is
        // true, later openDevice calls return 0 straight away.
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
        
        setupThread = null;
        // Status moves to 1 once the setup thread starts, to 2 on success, and to 0 on every
        // failure after the setup thread was created.
        setStatus(2);
    
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
        lock.unlock();
        return 0;
      }
    } else {
      BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + setupSuccess);
    
      if (broadcastThreadConnect != null) {
        broadcastThreadConnect.quit();
        broadcastThreadConnect = null;
      } else {
        BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
      }
      try {
        context.unregisterReceiver(disconnectReceiver);
        connectReceiverRegistered = false;
      } catch (IllegalArgumentException e1) {
        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
      } catch (Exception e1) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
      }
      // connectAborted is set before the setup thread is cancelled.
      connectAborted = true;
      setStatus(0);
      if (setupThread != null) {
        // cancel3 runs on its own thread so this caller waits at most 10000 ms for it through
        // cancelDone. If cancel3 takes longer, the thread is interrupted anyway and openDevice
        // still returns.
        new Thread() {
          @Override
          public void run() {
            setupThread.cancel3();
            cancelDone.open();
          }
        }.start();
        cancelDone.block(10000);
        cancelDone.close();
    
        SetupConnectionThread thread_temp = setupThread;
        try {
          thread_temp.interrupt();
        } catch (Exception e2) {
          BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
        }
        setupThread = null;
      }
      
      try {
        Thread.sleep(100);
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
      BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
      lock.unlock();
      
      // The connect wait above lasts connectTimeoutSec * 1000 ms, 60000 ms by default, so an
      // elapsed time over 59000 ms means the wait ran to its limit. That case returns -3; a
      // failure that ended sooner returns -2.
      if (connectTime > 59000L) {
        return -3;
      } else {
        return -2;
      }
    }
    
  }

}
