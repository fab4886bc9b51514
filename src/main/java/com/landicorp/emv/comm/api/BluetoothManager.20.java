package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
    /**
     * Standard Bluetooth Serial Port Profile service UUID. Methods 1 and 3 look the device up by
     * this record, while method 2 ignores it and uses a fixed channel.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter adapter;
    /**
     * Static, so every instance shares it. It is passed to saveCommParam after each successful
     * connect.
     */
    private static Context context;
    private Lock sendLock = null;
    private Lock receiveLock = null;
    private boolean setupSuccess = false;
    private ConditionVariable connectCondition = null;
    private CommunicationCallBack callback = null;
    private short errorCode = -32768;
    private boolean connectAborted = false;
    private boolean bondedLastTime = false;
    /**
     * -1 means not set yet. The connect code only acts on 1, 2 and 3, and any other value falls
     * back to method 1 on the retry.
     */
    private short rfCommMethod = -1;
    /**
     * -1 means not set yet. The setup thread only writes 1000 or 3000, and only exactly 1000 takes
     * the short-delay path.
     */
    private short sleepTime = -1;
    /**
     * A value of 1 makes the first attempt wait 3 s when the device was not bonded last time. It
     * is overwritten with 0 whenever lastCommand is 0 at a successful connect.
     */
    private short needPair = -1;
    private short lastCommand = -1;
    private SetupConnectionThread setupThread = null;
    private ConnectedThread sendThread = null;
    private BluetoothCommParam commParam = null;
    private boolean bondFailed = false;
    private boolean dataReady = false;
    private boolean userBreak = false;
    private boolean pairing = false;
    // RFCOMM method (1, 2 or 3) with which the last connection succeeded
    private static short defaultParamFirst = -1;
    /**
     * Static, so it affects every instance. When true, the 1 s and 3 s waits before each connect()
     * are skipped, and the short-to-long retry is skipped as well.
     */
    private static boolean noDelay = false;
    /**
     * Static counter, bumped each time a setup thread stops because connectAborted was set. Those
     * exits never open connectCondition.
     */
    private static int openFailedBlockCounts = 0;
    private boolean calibrating = false;

    private enum StartState {
        NOTSTART,
        START
    }

    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    /**
     * States in the order the frame fields are read: start byte, type, two-byte frame number,
     * two-byte length, data, LRC, end byte.
     */
    private enum FrameParseState {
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
     * Timer task that ends discovery when the scan time runs out.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run(){
            BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
            stopDiscovery();
        }
    }

    /**
     * Timer task that reports a send timeout to errorHandler with arg1 = 14.
     */
    private class WaitDataTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // The lock order is dataLock first, then sendLock. Other code that takes both locks
            // must use the same order, or the two can deadlock.
            synchronized (dataLock) {
                sendLock.lock();
                if (errorHandler != null) {
                    BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                    Message message = errorHandler.obtainMessage();
                    message.arg1 = 14;
                    message.obj = null;
                    message.sendToTarget();
                }
                sendLock.unlock();
            }
        }
    }

    /**
     * Runs on the given looper. Message 1 fetches the default adapter there and wakes one thread
     * waiting on adapterLock.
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
                    // notify() must be called while adapterLock is held, which this synchronized
                    // block ensures.
                    adapterLock.notify();
                }
            }
        }
    }

    /**
     * Opens the RFCOMM link on its own thread, then reports the result through setupSuccess and
     * connectCondition. It first tries the stored method and delay. If that fails and the bond has
     * not failed, it falls back to method 1, then 3, then 2, pausing 1 s before each. Every exit
     * opens connectCondition except the connectAborted exits, which only return.
     */
    private class SetupConnectionThread extends Thread {
        /**
         * The triedMethod fields are 0 until that socket kind has been created on this thread,
         * then 1. A later fallback skips any method whose flag is already 1.
         */
        private int triedMethod2;
        private final BluetoothDevice device;
        private BluetoothSocket socket;
        private int triedMethod1;
        private int triedMethod3;

        @Override
        @SuppressLint("NewApi")
        public void run() {
            BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");
            // Checked before any socket work. A break requested before the thread ran ends it at
            // once with a failure result.
            if (userBreak) {
                BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
                if (setupThread != null) {
                    setupThread = null;
                }
                setupSuccess = false;
                connectCondition.open();
                return;
            }
            boolean success = false;
            // The socket comes from the caller. If it is null, the stored-parameter attempts are
            // skipped and only the fallbacks run.
            if (this.socket != null) {
                // Exactly 1000 means the stored parameters ask for the short delay. Any other
                // value, including -1, goes to the 3 s branch further down.
                if (sleepTime == 1000) {
                    try {
                        BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
                        if (noDelay) {
                            BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--1");
                        } else if (needPair == 1) {
                            if (bondedLastTime) {
                                BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
                                Thread.sleep(1000);
                            } else {
                                BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
                                Thread.sleep(3000);
                            }
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
                            Thread.sleep(1000);
                        }
                        BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()");
                        this.socket.connect();
                        success = true;
                        // On the first attempt all three flags are still 0, so defaultParamFirst
                        // keeps its old value. It only changes once a method has been tried on
                        // this thread.
                        if (this.triedMethod1 == 1) {
                            defaultParamFirst = 1;
                        } else if (this.triedMethod2 == 1) {
                            defaultParamFirst = 2;
                        } else if (this.triedMethod3 == 1) {
                            defaultParamFirst = 3;
                        }
                        // Persists the delay that worked. The next run then takes the 1 s path
                        // again.
                        sleepTime = 1000;
                        // A lastCommand of 0 clears needPair, so the saved parameters stop asking
                        // for the pairing delay.
                        if (lastCommand == 0) {
                            needPair = lastCommand;
                        }
                        BluetoothCommParam paramTmp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                        // A failed save is only logged. The connection stays up and the old file
                        // remains in place.
                        if (!saveCommParam(context, paramTmp)) {
                            BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                        }
                    } catch (IOException e) {
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
                        try {
                            if (setupThread != null) {
                                setupThread.cancel();
                            }
                            success = false;
                            // getMessage() can be null. The NullPointerException that follows is
                            // caught below, and the fallbacks then continue.
                            if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                // These two messages end the whole setup with no fallback
                                // attempts.
                                setupThread = null;
                                setupSuccess = false;
                                connectCondition.open();
                                return;
                            }
                        } catch (NullPointerException e2) {
                            e2.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
                        if (setupThread != null) {
                            setupThread.cancel();
                        }
                        success = false;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
                        if (setupThread != null) {
                            setupThread.cancel();
                        }
                        success = false;
                    }
                    // Abort requested while connecting. The thread stops without opening
                    // connectCondition, so whoever set the flag must not wait for this thread.
                    if (connectAborted) {
                        BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
                        openFailedBlockCounts++;
                        return;
                    }
                    if (!success) {
                        if (noDelay) {
                            BluetoothLog.w("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
                        } else {
                            // A break, calibration or dataReady request stops the slower retry.
                            // The same check guards every fallback below.
                            if (userBreak || calibrating || dataReady) {
                                BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
                                BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + userBreak + ",isCalibrating=" + calibrating + ",isOpenWithPara=" + dataReady + ",pairing=" + pairing);
                                if (setupThread != null) {
                                    setupThread = null;
                                }
                                setupSuccess = false;
                                connectCondition.open();
                                return;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                // Retries the stored method with a fresh socket after waiting 1 s,
                                // then 3 s. Its tried flag is set so the matching fallback is not
                                // repeated.
                                if (rfCommMethod == 1) {
                                    BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
                                    this.triedMethod1 = 1;
                                    this.socket = ClsUtils.createInsecureRfcommSocketToServiceRecord(this.device.getClass(), this.device, sppUuid);
                                } else if (rfCommMethod == 2) {
                                    BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
                                    this.triedMethod2 = 1;
                                    // Method 2 always uses channel 6.
                                    this.socket = ClsUtils.createInsecureRfcommSocket(this.device.getClass(), this.device, 6);
                                } else if (rfCommMethod == 3) {
                                    BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
                                    this.triedMethod3 = 1;
                                    this.socket = this.device.createRfcommSocketToServiceRecord(sppUuid);
                                } else {
                                    BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod is default");
                                    this.triedMethod1 = 1;
                                    this.socket = ClsUtils.createInsecureRfcommSocketToServiceRecord(this.device.getClass(), this.device, sppUuid);
                                }
                                if (this.socket == null) {
                                    BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
                                } else {
                                    Thread.sleep(3000);
                                    BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
                                    this.socket.connect();
                                    success = true;
                                    if (this.triedMethod1 == 1) {
                                        defaultParamFirst = 1;
                                    } else if (this.triedMethod2 == 1) {
                                        defaultParamFirst = 2;
                                    } else if (this.triedMethod3 == 1) {
                                        defaultParamFirst = 3;
                                    }
                                    // The longer wait worked, so 3000 is saved. The next run then
                                    // takes the 3 s branch directly.
                                    sleepTime = 3000;
                                    if (lastCommand == 0) {
                                        needPair = lastCommand;
                                    }
                                    BluetoothCommParam paramTmp2 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                                    if (!saveCommParam(context, paramTmp2)) {
                                        BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                                    }
                                }
                            } catch (IOException e) {
                                BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
                                try {
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                    }
                                    success = false;
                                    if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                        setupThread = null;
                                        setupSuccess = false;
                                        connectCondition.open();
                                        return;
                                    }
                                } catch (NullPointerException e2) {
                                    e2.printStackTrace();
                                    BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
                                if (setupThread != null) {
                                    setupThread.cancel();
                                }
                                success = false;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                success = false;
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                                success = false;
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                                success = false;
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                                success = false;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
                                if (setupThread != null) {
                                    setupThread.cancel();
                                }
                                success = false;
                            }
                        }
                    }
                } else if (!success) {
                    try {
                        if (noDelay) {
                            BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--2");
                        } else {
                            Thread.sleep(3000);
                        }
                        BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
                        this.socket.connect();
                        success = true;
                        if (this.triedMethod1 == 1) {
                            defaultParamFirst = 1;
                        } else if (this.triedMethod2 == 1) {
                            defaultParamFirst = 2;
                        } else if (this.triedMethod3 == 1) {
                            defaultParamFirst = 3;
                        }
                        // Saves 3000 again so the next run keeps using the 3 s path.
                        sleepTime = 3000;
                        if (lastCommand == 0) {
                            needPair = lastCommand;
                        }
                        BluetoothCommParam paramTmp3 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                        if (!saveCommParam(context, paramTmp3)) {
                            BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                        }
                    } catch (IOException e) {
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
                        try {
                            if (setupThread != null) {
                                setupThread.cancel();
                            }
                            success = false;
                            if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                setupThread = null;
                                setupSuccess = false;
                                connectCondition.open();
                                return;
                            }
                        } catch (NullPointerException e2) {
                            e2.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
                        if (setupThread != null) {
                            setupThread.cancel();
                        }
                        success = false;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
                        if (setupThread != null) {
                            setupThread.cancel();
                        }
                        success = false;
                    }
                }
            } else {
                BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
            }
            // Abort check between attempts. It sits before each fallback block so an abort never
            // starts another connect().
            if (connectAborted) {
                BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
                openFailedBlockCounts++;
                return;
            }
            BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
            // Fallback: RFCOMM method 1 (insecure socket to service record)
            if (!success && !bondFailed && Build.VERSION.SDK_INT >= 10) {
                // The stop check also fires for one specific Build.MODEL value when noDelay is
                // set. On that model with no delay, no fallback is tried.
                if (userBreak || calibrating || dataReady
                        || (Build.MODEL.equals("MX4") && noDelay)) {
                    BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
                    BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + userBreak + ",isCalibrating=" + calibrating + ",isOpenWithPara=" + dataReady + ",pairing=" + pairing);
                    if (setupThread != null) {
                        setupThread = null;
                    }
                    setupSuccess = false;
                    connectCondition.open();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Skipped if the retry above already used method 1 on this thread.
                if (this.triedMethod1 == 0) {
                    BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
                    try {
                        // Reflection-based creation. Its failures are caught by the outer catches,
                        // which only mark the attempt failed so the next method still runs.
                        this.socket = ClsUtils.createInsecureRfcommSocketToServiceRecord(this.device.getClass(), this.device, sppUuid);
                        this.triedMethod1 = 1;
                        try {
                            if (this.socket == null) {
                                BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
                            } else {
                                if (noDelay) {
                                    BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--3");
                                } else {
                                    Thread.sleep(3000);
                                }
                                BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
                                this.socket.connect();
                                success = true;
                                if (this.triedMethod1 == 1) {
                                    defaultParamFirst = 1;
                                }
                                // A successful fallback replaces the stored method. The next run
                                // then starts with this one.
                                rfCommMethod = 1;
                                // The stored 3 s delay is kept if the file had it. Otherwise 1000
                                // is saved, even though this attempt itself waited 3 s.
                                if (commParam.XCP_getSleepTime() == 3000) {
                                    BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
                                    sleepTime = 3000;
                                } else {
                                    sleepTime = 1000;
                                }
                                if (lastCommand == 0) {
                                    needPair = lastCommand;
                                }
                                BluetoothCommParam paramTmp4 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                                if (!saveCommParam(context, paramTmp4)) {
                                    BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                                }
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager", "connect failed--2--IOException--message=" + e.getMessage());
                            try {
                                if (setupThread != null) {
                                    setupThread.cancel();
                                }
                                success = false;
                                if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                    setupThread = null;
                                    setupSuccess = false;
                                    connectCondition.open();
                                    return;
                                }
                            } catch (NullPointerException e2) {
                                e2.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
                            if (setupThread != null) {
                                setupThread.cancel();
                            }
                            success = false;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
                            if (setupThread != null) {
                                setupThread.cancel();
                            }
                            success = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        success = false;
                    } catch (NoSuchMethodException e) {
                        BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalAccessException e) {
                        BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
                        e.printStackTrace();
                        success = false;
                    } catch (InvocationTargetException e) {
                        BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
            if (connectAborted) {
                BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
                openFailedBlockCounts++;
                return;
            }
            // Fallback: RFCOMM method 3 (secure socket to service record)
            if (!success && !bondFailed) {
                if (userBreak || calibrating || dataReady
                        || (Build.MODEL.equals("MX4") && noDelay)) {
                    BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + userBreak + ",isCalibrating=" + calibrating + ",isOpenWithPara=" + dataReady + ",pairing=" + pairing);
                    BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
                    if (setupThread != null) {
                        setupThread = null;
                    }
                    setupSuccess = false;
                    connectCondition.open();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Method 3 is the secure socket from the public API. No reflection is used, so
                // fewer exceptions are caught than for methods 1 and 2.
                if (this.triedMethod3 == 0) {
                    BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");
                    try {
                        BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3 ");
                        this.socket = this.device.createRfcommSocketToServiceRecord(sppUuid);
                        this.triedMethod3 = 1;
                        try {
                            if (this.socket == null) {
                                BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
                            } else {
                                if (noDelay) {
                                    BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--4");
                                } else {
                                    Thread.sleep(3000);
                                }
                                BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
                                this.socket.connect();
                                success = true;
                                if (this.triedMethod3 == 1) {
                                    defaultParamFirst = 3;
                                }
                                rfCommMethod = 3;
                                if (commParam.XCP_getSleepTime() == 3000) {
                                    BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
                                    sleepTime = 3000;
                                } else {
                                    sleepTime = 1000;
                                }
                                if (lastCommand == 0) {
                                    needPair = lastCommand;
                                }
                                BluetoothCommParam paramTmp22 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                                if (!saveCommParam(context, paramTmp22)) {
                                    BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                                }
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager", "connect failed--4--IOException--message=" + e.getMessage());
                            try {
                                if (setupThread != null) {
                                    setupThread.cancel();
                                }
                                success = false;
                                if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                    setupThread = null;
                                    setupSuccess = false;
                                    connectCondition.open();
                                    return;
                                }
                            } catch (NullPointerException e2) {
                                e2.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
                            if (setupThread != null) {
                                setupThread.cancel();
                            }
                            success = false;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
                            if (setupThread != null) {
                                setupThread.cancel();
                            }
                            success = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
            if (connectAborted) {
                BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
                openFailedBlockCounts++;
                return;
            }
            // Fallback: RFCOMM method 2 (insecure socket on channel 6)
            if (!success && !bondFailed) {
                if (userBreak || calibrating || dataReady
                        || (Build.MODEL.equals("MX4") && noDelay)) {
                    BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
                    BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess=" + userBreak + ",isCalibrating=" + calibrating + ",isOpenWithPara=" + dataReady + ",pairing=" + pairing);
                    if (setupThread != null) {
                        setupThread = null;
                    }
                    setupSuccess = false;
                    connectCondition.open();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Last fallback, the insecure socket on fixed channel 6.
                if (this.triedMethod2 == 0) {
                    BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");
                    try {
                        BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2 ");
                        this.socket = ClsUtils.createInsecureRfcommSocket(this.device.getClass(), this.device, 6);
                        this.triedMethod2 = 1;
                        try {
                            if (this.socket == null) {
                                BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
                            } else {
                                if (noDelay) {
                                    BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--5");
                                } else {
                                    Thread.sleep(3000);
                                }
                                BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
                                this.socket.connect();
                                success = true;
                                if (this.triedMethod2 == 1) {
                                    defaultParamFirst = 2;
                                }
                                rfCommMethod = 2;
                                if (commParam.XCP_getSleepTime() == 3000) {
                                    BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
                                    sleepTime = 3000;
                                } else {
                                    sleepTime = 1000;
                                }
                                if (lastCommand == 0) {
                                    needPair = lastCommand;
                                }
                                BluetoothCommParam paramTmp222 = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
                                if (!saveCommParam(context, paramTmp222)) {
                                    BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                                }
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager", "connect failed--3--IOException--message=" + e.getMessage());
                            try {
                                if (setupThread != null) {
                                    setupThread.cancel();
                                }
                                success = false;
                                if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
                                    setupThread = null;
                                    setupSuccess = false;
                                    connectCondition.open();
                                    return;
                                }
                            } catch (NullPointerException e2) {
                                e2.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
                            if (setupThread != null) {
                                setupThread.cancel();
                            }
                            success = false;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
                            if (setupThread != null) {
                                setupThread.cancel();
                            }
                            success = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        success = false;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
            // Every attempt failed or was skipped. The caller sees setupSuccess false.
            if (!success) {
                BluetoothLog.e("BluetoothCommManager", "connect failed");
                setupThread = null;
                setupSuccess = false;
                connectCondition.open();
                return;
            }
            BluetoothLog.w("BluetoothCommManager", "connect ok");
            // Only one connected thread may own a socket. Any earlier one is cancelled before the
            // new one starts.
            if (sendThread != null) {
                sendThread.cancel();
                sendThread = null;
            }
            sendThread = new ConnectedThread(this.socket);
            sendThread.start();
            // Short pause after starting the connected thread, before the first frame is sent.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The parameter frame is only sent when the bond has not failed.
            if (!bondFailed) {
                // Parameter frame: RFCOMM method, sleep time (high, low byte), phone model bytes
                BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
                List<Byte> commList = new ArrayList<>();
                // Layout is the method byte, the sleep time big-endian, then the model bytes. For
                // example, 3000 (0x0BB8) goes out as 11, 184, and 1000 (0x03E8) goes out as 3,
                // 232.
                byte rfCommMethodLo = (byte) rfCommMethod;
                byte sleepTimeHi = (byte) ((sleepTime >> 8) & 255);
                byte sleepTimeLow = (byte) (sleepTime & 255);
                String phoneModel = Build.MODEL;
                BluetoothLog.w("BluetoothCommManager", "phoneModel =" + phoneModel + ",rfCommMethod = " + rfCommMethodLo + ",sleepTemeHi=" + (sleepTimeHi & 255) + ",sleepTemeLow=" + (sleepTimeLow & 255));
                commList.add(rfCommMethodLo);
                commList.add(sleepTimeHi);
                commList.add(sleepTimeLow);
                // getBytes() uses the platform default charset, which is UTF-8 on Android. The
                // model string is encoded again on every pass.
                for (int i = 0; i < phoneModel.getBytes().length; i++) {
                    commList.add(phoneModel.getBytes()[i]);
                }
                sendFrame(new CommData((byte) 80, commList));
            }
            // setupSuccess is set before opening the condition, so the waiting thread reads the
            // final result.
            setupSuccess = true;
            connectCondition.open();
        }
    }
}
