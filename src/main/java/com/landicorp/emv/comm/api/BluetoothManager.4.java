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

    /**
     * Static, so it is shared by all instances and must be set before tryOpenDevice registers
     * receivers.
     */
    private static Context				context								= null;
    private Lock lock = null;
    private Lock stateLock = null;
    private boolean						connected2							= false;
    private boolean						ready								= false;
    private boolean						mSetupConnectionSuccess				= false;
    private ConditionVariable			connectCondition					= null;
    private ConditionVariable			pairCondition						= null;

    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;

    private short						lastZt								= -32768;
    private HandlerThread connectThread = null;
    private Handler connectHandler = null;
    private static boolean				connectRegisted = false;
    private static boolean				aborted								= false;
    private boolean						connectAborted						= false;
    private boolean bondFromExistedLastTime=false;
    private boolean						lrcError							= false;
    private boolean						searchComplete						= false;
    private boolean						closing								= false;
    private short						needPair							= -1;
    private short						lastCommand							= -1;

    private SetupConnectionThread setupThread = null;
    private CtrlThread ctrlThread = null;
    private UnpackDataThread unpackThread = null;
    private ConditionVariable threadDone = null;
    private int							reconnect_attempt					= 0;

    private BluetoothAdapter				adapter;
    private String						mac_address							= null;
    private boolean						ackGot								= false;
    private int							retryCount2							= 0;
    private boolean						ackGot2								= false;
    private static boolean				askPinCode							= false;
    private int					mConnectMode = -1;
    private boolean						pairFailed							= false;
    private BluetoothDevice				remoteDevice						= null;
    private static BluetoothDevice		connectedDevice = null;
    private int createBondCount=0;
    private int ackErrorCount=0;
    private boolean dataReady = false;

    private Timer mScanTimeoutTimer = null;
    // 通讯所用变量

    private FrameState					frameState							= FrameState.STX;
    /**
     * Guarded by receiveLock together with frameState, receiveFrame and lrcReceive.
     */
    private ArrayList<Byte>				bluethoothData						= new ArrayList<>();
    private ArrayList<Byte>				bluethoothWriteBius					= new ArrayList<>();
    private CommFrame					receiveFrame						= null;
    private byte						lrcReceive							= 0x00;
    private Object						receiveLock = new Object();
    private boolean						userBreak							= false;
    private boolean						devDoPairing						= false;
    /**
     * Static: changing it affects every instance.
     */
    private static int					connectTimeoutSec					= 60;
    /**
     * Static and set on success only; nothing in tryOpenDevice clears it.
     */
    private static boolean				connectedSuccess					= false;
    private int						prePairState						= -1;
    private boolean						IsBluetoothEnable					= false;
    private ConditionVariable			enableCondition						= null;
    private BluetoothAdapter defaultAdapter = null;

    /**
     * When the timer fires, discovery is stopped, so a search cannot run without limit.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
            stopDiscovery();
        }
    }

    /**
     * Posts error event 5 only while the status is 3. The check and the post happen under lock, so
     * the status cannot change between them.
     */
    private class WaitAckTimeoutTask extends TimerTask {
        @Override
        public void run() {
            lock.lock();
            if ((getStatus() == 3) && (mHandler != null)) {
                BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                Message msg = mHandler.obtainMessage();
                msg.arg1 = 5;
                msg.obj = null;
                msg.sendToTarget();
            }
            lock.unlock();
        }
    }

    /**
     * Posts data-timeout event 14. dataTimeoutLock is taken before lock; other code taking both
     * should use the same order.
     */
    private class WaitDataTimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (dataTimeoutLock) {
                lock.lock();
                if (mHandler != null) {
                    BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = 14;
                    msg.obj = null;
                    msg.sendToTarget();
                }
                lock.unlock();
            }

        }
    }

    /**
     * Fetches the default adapter on this handler's looper and wakes one thread waiting on
     * adapterLock. A waiter must hold adapterLock and check defaultAdapter after waking.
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
     * Reports the end of a search to searchListener at most once, until searchComplete is cleared
     * again. Nothing is reported when no listener is set.
     */
    private class SearchCompleteHandler extends Handler {
        @SuppressLint("HandlerLeak")
        public SearchCompleteHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (discoverLock) {
                if (msg.what == 1) {
                    if (searchListener != null) {
                        BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout! isSearchComplete:" + searchComplete);
                        if (!searchComplete) {
                            searchComplete = true;
                            searchListener.discoverComplete();
                        }
                    }
                }
            }
        }
    }

    private enum StartState {
        NOTSTART, START
    }

    /**
     * Parser states, in the order the fields of a frame are read.
     */
    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    /**
     * Opens a connection to the device whose address is given. The method is synchronized and also
     * holds lock; every return path releases lock first. It returns 0 if already connected or on
     * success, -1 for an address that fails the format check, -3 if the connect wait ran past 59
     * seconds, and -2 for every other failure.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam) {
        lock.lock();
        if (connected2) {
            lock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");
        // Mark the search as complete before stopping it. SearchCompleteHandler then sees
        // searchComplete already true and does not call discoverComplete for a search cut short by
        // this open.
        searchComplete = true;

        CommunicationManagerBase.stopSearchDevices();
        mac_address = identifiers;
        ackGot = false;
        reconnect_attempt = 0;
        retryCount2 = 0;
        mConnectMode = 0;
        prePairState = -1;
        pairFailed = false;
        pairCondition = new ConditionVariable();
        createBondCount = 0;
        userBreak = false;
        aborted = false;
        devDoPairing = false;
        stateLock = new ReentrantLock();
        askPinCode = false;
        connectAborted = false;
        lrcError = false;
        closing = false;
        ackErrorCount = 0;
        lastCommand = -1;
        dataReady = true;

        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // Reset the frame parser and both byte buffers under receiveLock. Bytes or a half-parsed
        // frame from an earlier session must not carry over into the new one.
        synchronized (receiveLock) {
            frameState = FrameState.STX;
            bluethoothData.clear();
            bluethoothWriteBius.clear();
            receiveFrame = new CommFrame();
            lrcReceive = 0;
        }
        // Everything above is reset even when the address is rejected. This is the only path that
        // returns -1.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--bluetooth device is not legal," + identifiers);
            lock.unlock();
            return -1;
        }
        // defaultAdapter is filled in by AdapterHandler. It must be set before this call, because
        // getRemoteDevice is called on it directly.
        adapter = defaultAdapter;

        BluetoothDevice device = adapter.getRemoteDevice(identifiers);
        remoteDevice = device;
        connectedDevice = device;
        // 如果蓝牙没打开，打开它
        if (!adapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");
            // 开启邮递广播线程
            HandlerThread broadcastThreadOpen = new HandlerThread("BluetoothOPThread");
            broadcastThreadOpen.start();

            // 获得处理器
            Handler broadcastHandlerOpen = new Handler(broadcastThreadOpen.getLooper());
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // The state receiver runs on its own HandlerThread. That lets it deliver the state
                // broadcast and open enableCondition while this thread holds lock and blocks
                // below.
                context.registerReceiver(stateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null,
                        broadcastHandlerOpen);
            } catch (IllegalStateException isE) {
                isE.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--1-1-");
                broadcastThreadOpen.quit();
                lock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog
                        .e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
                broadcastThreadOpen.quit();
                lock.unlock();
                return -2;
            }
            // enable() returning false means the request was refused. The receiver registered just
            // above is removed again before returning.
            if (!adapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
                try {
                    context.unregisterReceiver(stateReceiver);

                } catch (IllegalArgumentException iarE) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--9--");
                }
                broadcastThreadOpen.quit();
                lock.unlock();
                return -2;

            }
            // Wait up to 10 seconds for the adapter to come on, then re-arm the condition. If
            // IsBluetoothEnable is still false after the wait, the open fails with -2.
            enableCondition.block(10000);
            enableCondition.close();
            try {
                context.unregisterReceiver(stateReceiver);

            } catch (IllegalArgumentException iarE) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--10--");
            }
            broadcastThreadOpen.quit();
            if (!IsBluetoothEnable) {
                lock.unlock();
                return -2;
            }
        }
        // Stop any discovery that is running before pairing or connecting; discovery is cancelled
        // once more just before bonding.
        if (adapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }
        // 开启邮递广播线程
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();

        // 获得处理器
        broadcastHandler = new Handler(broadcastThread.getLooper());
        // 注册配置监听
        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The pairing request is an ordered broadcast. The highest priority lets this receiver see
        // it before other receivers do.
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);

        // 开始监听蓝牙广播
        try {
            // pairingReceiver runs on broadcastHandler's thread. It can therefore react to bond
            // changes while this thread blocks on pairCondition and connectCondition.
            context.registerReceiver(pairingReceiver, bluetoothPairingRequest, null,
                    broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--2-1-");
            broadcastThread.quit();
            lock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
            broadcastThread.quit();
            lock.unlock();
            return -2;
        }
        ackGot2 = false;

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered=" + connectRegisted);
        // connectRegisted is static, so the ACL-disconnect receiver is registered only once across
        // instances. A leftover registration is removed first; the IllegalArgumentException raised
        // when none exists is expected and only logged.
        if (!connectRegisted) {
            try {
                context.unregisterReceiver(disconnectReceiver);
                connectRegisted = false;
            } catch (IllegalArgumentException iarE) {

                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--7--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--11--");
            }

            connectThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectThread.start();

            // 获得处理器
            connectHandler = new Handler(connectThread.getLooper());
            // 注册配置监听
            IntentFilter connectPairingRequest = new IntentFilter();
            connectPairingRequest.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            connectPairingRequest.setPriority(Integer.MAX_VALUE);

            // 开始监听蓝牙广播
            try {
                context.registerReceiver(disconnectReceiver, connectPairingRequest, null,
                        connectHandler);
            } catch (IllegalStateException e) {
                // If the disconnect receiver cannot be registered, the pairing receiver and its
                // thread set up just above are torn down too.
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--3-1-");
                broadcastThread.quit();
                try {
                    context.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException iarE) {
                    BluetoothLog
                            .e("BluetoothCommManager",
                                    "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }
                connectThread.quit();
                lock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    context.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException iarE) {
                    BluetoothLog
                            .e("BluetoothCommManager",
                                    "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }
                connectThread.quit();
                lock.unlock();
                return -2;
            }

            // Set only after registration succeeded. Every path that unregisters
            // disconnectReceiver clears it again.
            connectRegisted = true;

        }

        setTestBluetoothParameter(true, bluetoothParam.bluetoothParamNumber);

        mSetupConnectionSuccess = false;
        // The setup thread is created here but started only after the bonding decision below.
        setupThread = new SetupConnectionThread(device);
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
        adapter.cancelDiscovery();

        String BluetoothHardwareModle = Build.MODEL;
        BluetoothLog.w("BluetoothCommManager", "phone model=" + BluetoothHardwareModle);

        // needPair of 0 skips bonding and connects straight away. The initial value of -1 takes
        // the bonding path.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setStatus(1);
        } else {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                bondFromExistedLastTime = false;
                try {
                    // If createBond reports false, the open still goes on to connect without a
                    // bond rather than failing.
                    boolean pairResult = ClsUtils.createBond(device.getClass(), device);
                    if (!pairResult) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--ClsUtils.createBond fail.");
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setStatus(1);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----wait pair");
                        // Wait up to 40 seconds for pairing. Afterwards only BOND_BONDED goes on
                        // to connect; any other state tears down both receivers and returns -2.
                        pairCondition.block(40000);
                        pairCondition.close();
                        // The condition is dropped after this single wait. A new one is created on
                        // every open.
                        pairCondition = null;
                        if ((device.getBondState()) == BluetoothDevice.BOND_BONDED) {
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setStatus(1);
                        } else {
                            broadcastThread.quit();
                            try {
                                context.unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException iarE) {
                                BluetoothLog
                                        .e("BluetoothCommManager",
                                                "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                            } catch (Exception e) {
                                BluetoothLog.w("BluetoothCommManager",
                                        "tryOpenDevice----unknown Exception catched--13--");
                            }
                            if (connectThread != null) {
                                connectThread.quit();
                                connectThread = null;
                            } else {
                                BluetoothLog.w("BluetoothCommManager",
                                        "tryOpenDevice--broadcastThreadConnect=null");
                            }

                            try {
                                context.unregisterReceiver(disconnectReceiver);
                                connectRegisted = false;
                            } catch (IllegalArgumentException iarE) {

                                BluetoothLog.w("BluetoothCommManager",
                                        "tryOpenDevice--Receiver not registered--133--");
                            } catch (Exception e) {
                                BluetoothLog.w("BluetoothCommManager",
                                        "tryOpenDevice----unknown Exception catched--14--");
                            }
                            setStatus(0);
                            if (setupThread != null) {
                                setupThread.cancel3();
                                final SetupConnectionThread thread_temp = setupThread;

                                try {
                                    thread_temp.interrupt();
                                } catch (Exception e) {
                                    BluetoothLog
                                            .w("BluetoothCommManager",
                                                    "Exception-1-thread_temp.interrupt Exception:"
                                                            + e);
                                }
                                setupThread = null;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            BluetoothLog
                                    .e("BluetoothCommManager", "tryOpenDevice----pair timeout or pinCode wrong");
                            lock.unlock();
                            return -2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
                    // Full teardown happens only if setupThread was cleared while pairing.
                    // Otherwise the exception is handled like a failed createBond, and the
                    // connection is attempted anyway.
                    if (setupThread == null) {
                        // just for device which has not started(cancelled) the
                        // connection thread.
                        BluetoothLog.e("BluetoothCommManager",
                                "tryOpenDevice--mSetupConnectionThread=null--1--");
                        broadcastThread.quit();
                        try {
                            context.unregisterReceiver(pairingReceiver);
                        } catch (IllegalArgumentException iarE) {
                            BluetoothLog
                                    .e("BluetoothCommManager",
                                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice----unknown Exception catched--13--");
                        }

                        if (connectThread != null) {
                            connectThread.quit();
                            connectThread = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice--broadcastThreadConnect=null");
                        }

                        try {
                            context.unregisterReceiver(disconnectReceiver);
                            connectRegisted = false;
                        } catch (IllegalArgumentException iarE) {

                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice--Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice----unknown Exception catched--14--");
                        }

                        setStatus(0);
                        if (setupThread != null) {
                            setupThread.cancel3();
                            final SetupConnectionThread thread_temp = setupThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e1) {
                                BluetoothLog.w("BluetoothCommManager",
                                        "Exception-1-thread_temp.interrupt Exception:"
                                                + e1);
                            }
                            setupThread = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }

                        BluetoothLog
                                .e("BluetoothCommManager",
                                        "tryOpenDevice----mSetupConnectionThread=null,return -2");
                        lock.unlock();
                        return -2;
                    }

                    setupThread.setDaemon(true);
                    setupThread.start();
                    setStatus(1);
                }
            } else {
                // Record that the device was already bonded, so no bonding is attempted on this
                // open.
                bondFromExistedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
                setupThread.setDaemon(true);
                setupThread.start();
                setStatus(1);
            }
        }
        // The time spent in the connect wait decides between -3 and -2 at the end.
        long connectTimeBegin = System.currentTimeMillis();
        // The timeout is in seconds, so the default of 60 gives a wait of 60000 ms.
        // connectCondition is expected to be opened by the setup or receiver threads; close()
        // re-arms it for the next open.
        connectCondition.block(connectTimeoutSec * 1000);
        connectCondition.close();
        long connectTimeEnd = System.currentTimeMillis();
        long connectTimeCosted = connectTimeEnd - connectTimeBegin;
        // The pairing receiver and its thread are removed on both success and failure. The
        // disconnect receiver is kept on success so a dropped ACL link is still reported.
        broadcastThread.quit();
        try {
            context.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException iarE) {
            BluetoothLog
                    .e("BluetoothCommManager",
                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");
        }

        if (mSetupConnectionSuccess) {
            // A user break during the connect wait overrides a successful setup. The resources
            // already opened are released and -2 is returned.
            if (userBreak) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                lock.unlock();
                return -2;
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
            // 开启控制线程
            ctrlThread = new CtrlThread();
            ctrlThread.start();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");
            // 开启解包线程
            unpackThread = new UnpackDataThread();
            unpackThread.start();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // From here on, later calls return 0 at the top without reconnecting. This happens
            // only after the control and unpack threads have been started.
            connected2 = true;
            ready = false;
            connectedSuccess = true;

            // On success the setup thread is not cancelled; only the reference is dropped.
            setupThread = null;
            setStatus(2);
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
            lock.unlock();
            return 0;
        }
        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess="
                + mSetupConnectionSuccess);
        if (connectThread != null) {
            connectThread.quit();
            connectThread = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
        }

        try {
            context.unregisterReceiver(disconnectReceiver);
            connectRegisted = false;
        } catch (IllegalArgumentException iarE) {

            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");
        }
        // Set before the setup thread is cancelled, so that thread can tell an aborted open apart
        // from a normal failure.
        connectAborted = true;
        setStatus(0);
        if (setupThread != null) {
            // cancel the setup thread on its own thread, waiting at most 10 seconds
            new Thread() {
                @Override
                public void run() {
                    setupThread.cancel3();
                    threadDone.open();
                }
            }.start();
            threadDone.block(10000);
            // Re-arm threadDone so the next failed open blocks again instead of passing straight
            // through.
            threadDone.close();
            SetupConnectionThread thread_temp = setupThread;
            try {
                thread_temp.interrupt();
            } catch (Exception e1) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"
                        + e1);
            }
            setupThread = null;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
        lock.unlock();
        // The 59-second threshold is fixed and does not follow connectTimeoutSec. With the default
        // of 60, a wait that used the whole timeout returns -3, while a failure reported earlier
        // returns -2.
        if (connectTimeCosted > (59 * 1000)) {
            return -3;
        } else {
            return -2;
        }
    }

}
