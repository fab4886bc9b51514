package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.ConditionVariable;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.util.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

    private BluetoothAdapter mBluetoothAdapter = null;
    private Lock mLock = null;
    private boolean mConnectState = false;
    private boolean mAckstsReady = false;
    private boolean mConfigStsDone = false;
    private int mReConnectTimes = 0;
    /**
     * Defaults only; each exchange overwrites both.
     */
    private long mAckTimeout = 1000L;
    private long mReceiveTimeout = 5000L;
    private CommunicationCallBack mCallBack = null;
    /**
     * The standard Bluetooth Serial Port Profile UUID.
     */
    private static final UUID PRT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private short mCommuErrNum = -32768;
    private ConnectedThread mThreadConnected = null;
    private ConditionVariable mDownloadSendCondVar = null;
    private CommData mLastData = null;
    private Timer mAckTimer = null;
    private Timer mDataTimer = null;
    private long mExchangeBeginTime = 0;
    private boolean mDontReconnected = false;
    private boolean mDownloadStsIdle = true;
    /**
     * Static, so shared by every instance.
     */
    private static boolean mAckStsSuccess = false;
    private List<Byte> mDownLoadBuffer = new ArrayList<Byte>();

    private ConditionVariable mDownLoadCondition = null;
    private byte[] downloadRcvData = new byte[512];

    private int mDownloadOffset = 0;
    private boolean mDownloadInProgress = false;
    private boolean mDownloadWaitACK = false;

    private DownloadCallback mDownloadCallBack = null;
    private int mDownloadRealTimeOutCount = 0;

    private DownloadState mDownloadState = DownloadState.DOWNLOAD_START;

    private enum StartState {
        NOTSTART, START
    }

    private enum DownloadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    private enum FrameParseState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    private class ScanTimeoutTask extends TimerTask {
        public void run() {
            BluetoothLog.e("BluetoothCommManager",
                    "ScanTimeoutTask--run()");
            stopDiscovery();
        }
    }

    private class WaitAckTimeoutTask extends TimerTask {
        public void run() {
            mLock.lock();
            // Reports only while status is still 3 (sending). Setting any other status before the
            // timer fires, as cancelExchange does with 5, silences the arg1 = 5 event.
            if (getStatus() == 3 && errorHandler != null) {
                BluetoothLog.w("BluetoothCommManager",
                        "WaitAckTimeoutTask-send ack timeout error handle event");
                Message msg = errorHandler.obtainMessage();
                msg.arg1 = 5;
                msg.obj = null;
                msg.sendToTarget();
            }
            mLock.unlock();
        }
    }

    private class WaitDataTimeoutTask extends TimerTask {
        public void run() {
            // Takes the mDataCondVar monitor before mLock; code taking them in the other order
            // could deadlock with this task. Unlike the ack task, it reports arg1 = 14 whatever
            // the status.
            synchronized (mDataCondVar) {
                mLock.lock();
                if (errorHandler != null) {
                    BluetoothLog.w("BluetoothCommManager",
                            "WaitDataTimeoutTask-send data timeout error handle event");
                    Message msg = errorHandler.obtainMessage();
                    msg.arg1 = 14;
                    msg.obj = null;
                    msg.sendToTarget();
                }
                mLock.unlock();
            }
        }
    }

    /**
     * Sends the download start command (four 0xFF bytes then 'S') and waits for the reply. Returns
     * 0 on an ACK then 'S' reply, otherwise -1.
     */
    private int sendDownloadStart() {
        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("download suspend").toString());
        byte[] temp = new byte[5 + 15];
        temp[0] = -1;
        temp[1] = -1;
        temp[2] = -1;
        temp[3] = -1;
        temp[4] = 'S';
        mDownLoadBuffer.clear();
        // only the four 0xFF bytes and 'S' are sent
        for (int i = 0; i < 5; i++) {
            mDownLoadBuffer.add(temp[i]);
        }

        mDownloadOffset = 0;
        // Zero the reply buffer so a reply left from an earlier run cannot pass the 0x06 'S' check
        // below.
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        mDownloadWaitACK = false;
        mDownloadStsIdle = true;

        // For this 5-byte frame the ack timeout is 0 * 1000 + 3000 = 3000 ms, so the 10000 ms
        // given here becomes the receive timeout.
        if (downloadSendData(mDownLoadBuffer, 10000) < 0) {
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("downloadSendData failed").toString());
            mDownLoadBuffer.clear();
            mDownloadInProgress = false;
            mDownloadWaitACK = false;
            mDownloadOffset = 0;
            mDownloadStsIdle = true;
            mDownloadState = DownloadState.DOWNLOAD_END;
            return -1;
        }

        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("mDownLoadCondition block").toString());
        // Waits up to 10 s for mDownLoadCondition to be opened; close() then re-arms it for the
        // next wait. On timeout, mDownloadState keeps whatever value it had.
        mDownLoadCondition.block(10000);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("mDownLoadCondition close").toString());

        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("mDownloadState=").append(mDownloadState).toString());

        // Any state other than DOWNLOAD_RECEIVE resets every download field to idle, sets
        // DOWNLOAD_END and returns -1.
        if (mDownloadState != DownloadState.DOWNLOAD_RECEIVE) {
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager",
                            new StringBuilder().append(Util.getMethodLine()).append("DOWNLOAD_TIMEOUT").toString());
                    mDownLoadBuffer.clear();
                    mDownloadInProgress = false;
                    mDownloadWaitACK = false;
                    mDownloadOffset = 0;
                    mDownloadStsIdle = true;
                    mDownloadState = DownloadState.DOWNLOAD_END;
                    return -1;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager",
                            new StringBuilder().append(Util.getMethodLine()).append("DOWNLOAD_ERROR").toString());
                    mDownLoadBuffer.clear();
                    mDownloadInProgress = false;
                    mDownloadWaitACK = false;
                    mDownloadOffset = 0;
                    mDownloadStsIdle = true;
                    mDownloadState = DownloadState.DOWNLOAD_END;
                    return -1;
                default:
                    BluetoothLog.e("BluetoothCommManager",
                            new StringBuilder().append(Util.getMethodLine()).append("default--DOWNLOAD_ERROR").toString());
                    mDownLoadBuffer.clear();
                    mDownloadInProgress = false;
                    mDownloadWaitACK = false;
                    mDownloadOffset = 0;
                    mDownloadStsIdle = true;
                    mDownloadState = DownloadState.DOWNLOAD_END;
                    return -1;
            }
        } else {
            // The reply must start with ASCII ACK (0x06) followed by 'S', the start command's
            // letter.
            if ((downloadRcvData[0] == 0x06) && (downloadRcvData[1] == 'S')) {
                return 0;
            } else {
                BluetoothLog.e("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'").toString());
                return -1;
            }
        }
    }

    // Returns the file content, or a one-byte array holding 1 (not found) or 2 (read error).
    private byte[] readFileBytes(String filePath) {
        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("filePath=").append(filePath).toString());
        FileInputStream rfile = null;
        byte[] retbuf = null;

        try {
            rfile = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("downLoad FileNotFoundException--1").toString());
            retbuf = new byte[1];
            retbuf[0] = 1;
            return retbuf;
        }

        int size = 0;
        try {
            // available() is taken as the file size, and a single read() must fill the whole
            // buffer or the result is error 2. Every error path after opening closes the stream
            // before returning.
            size = rfile.available();
        } catch (IOException e) {
            e.printStackTrace();
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("downLoad IOException--1").toString());
            retbuf = new byte[1];
            retbuf[0] = 2;
            try {
                rfile.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return retbuf;
        }

        byte[] filebuffer = new byte[size];
        int readLen = 0;
        try {
            readLen = rfile.read(filebuffer);
        } catch (IOException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("is.read failed--IOException--").toString());
            retbuf = new byte[1];
            retbuf[0] = 2;

            try {
                rfile.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return retbuf;
        }

        if (readLen != size) {
            BluetoothLog.e("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("file size!=readLen,size=").append(size).append(",readLen=").append(readLen).toString());
            retbuf = new byte[1];
            retbuf[0] = 2;
            try {
                rfile.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return retbuf;
        }

        try {
            rfile.close();
        } catch (IOException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("is.close() failed--IOException--").toString());
            retbuf = new byte[1];
            retbuf[0] = 2;
            return retbuf;
        }

        return filebuffer;
    }

    // Keeps only the sub files matching the config, rebuilds their headers and the CRC.
    private byte[] filterSubFiles(byte[] filedata, String Parm) {
        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("config=").append(Parm).toString());

        int readLen = 0;
        int fileNum2 = 0;
        int singleFileLen = 0;
        int addr = 0;
        readLen = filedata.length;
        // Layout: a 128-byte header with a CRC16 at 16-17 and the sub file count at 18-19, both
        // little-endian. Then come 32-byte entries from offset 128, each holding a little-endian
        // file offset (bytes 0-3) and length (4-7). Any error returns the one-byte array {1}.
        if (readLen < 128) {
            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("file too short,readLen=").append(readLen).toString());
            byte[] retbuf = new byte[1];
            retbuf[0] = 1;
            return retbuf;
        }
        fileNum2 = filedata[18] & 0xff;
        fileNum2 |= ((filedata[19] & 0xff) & 0xFF) << 8;

        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("readLen=").append(readLen).append(",fileNum2=").append(fileNum2).toString());

        byte[] buffFilterAll = null;
        buffFilterAll = new byte[readLen];
        int allOffset = 0;
        byte[] buffFilterSubs = null;
        buffFilterSubs = new byte[readLen];
        int subOffset = 0;
        int usedNum = 0;
        String strCfg = "";
        int bytesNum = 0;

        System.arraycopy(filedata, 0, buffFilterAll, allOffset, 128);
        allOffset += 128;

        if (Parm != null) {
            if (Parm.contains("H1S1")) {
                strCfg = "H1S1";
                bytesNum = strCfg.length();
            } else if (Parm.contains("H2S2")) {
                strCfg = "H2S2";
                bytesNum = strCfg.length();
            } else if (Parm.contains("H3S3")) {
                // A length of 7 or more leaves at least 2 characters after index 5. A 2-character
                // tail gets a space to fill 3 bytes, so "H3S3:AB" compares "AB " with the name. A
                // tail longer than 3 characters cannot equal a 3-byte name.
                if (Parm.length() < 7) {
                    BluetoothLog.d("BluetoothCommManager", new StringBuilder().append(Util.getMethodLine()).append("the parameter config is illegal--config.length()<7").toString());
                    byte[] retbuf = new byte[1];
                    retbuf[0] = 1;
                    return retbuf;
                }

                bytesNum = 3;
                strCfg = Parm.substring(5);
                if (strCfg.length() < 3) {
                    strCfg += " ";
                }
            } else {
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("the parameter config is illegal").toString());
                byte[] retbuf = new byte[1];
                retbuf[0] = 1;
                return retbuf;
            }
        }
        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("strcfg=").append(strCfg).toString());

        byte[] buff = new byte[bytesNum];

        for (int i = 0; i < fileNum2; i++) {
            int subFileHead = 0;
            int k = 0;
            subFileHead = 128 + i * 32;
            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("subFileHead=").append(subFileHead).toString());
            if (subFileHead + 32 > readLen) {
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("sub file header out of range").toString());
                byte[] retbuf = new byte[1];
                retbuf[0] = 1;
                return retbuf;
            }

            addr = filedata[subFileHead + 3] & 0xff & 0xff;
            addr <<= 8;

            addr |= filedata[subFileHead + 2] & 0xff;
            addr <<= 8;

            addr |= filedata[subFileHead + 1] & 0xff;
            addr <<= 8;

            addr |= filedata[subFileHead] & 0xff;

            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("addr=").append(addr).toString());
            singleFileLen = filedata[subFileHead + 7] & 0xff & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= filedata[subFileHead + 6] & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= filedata[subFileHead + 5] & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= filedata[subFileHead + 4] & 0xff;

            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("singleFileLen=").append(singleFileLen).toString());

            long nameOffset;
            // Only an exact "H1S1" or "H2S2" reads the name at addr + 5. A longer Parm that merely
            // contains them, and every H3S3 config, reads at addr + 48.
            if ((Parm.compareTo("H1S1") == 0) || (Parm.compareTo("H2S2") == 0)) {
                nameOffset = (long) addr + 5;
            } else {
                nameOffset = (long) addr + 48;
            }
            // The sums are done in long so a large offset or length cannot wrap past these checks.
            if (addr < 0 || singleFileLen < 0
                    || (long) addr + singleFileLen > readLen
                    || nameOffset + bytesNum > readLen) {
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("sub file out of range").toString());
                byte[] retbuf = new byte[1];
                retbuf[0] = 1;
                return retbuf;
            }
            System.arraycopy(filedata, (int) nameOffset, buff, 0, bytesNum);

            try {
                String strFileName = new String(buff, new String("UTF-8"));
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("strFileName=").append(strFileName).append(".").toString());

                if (strFileName.compareTo(strCfg) == 0) {
                    if ((long) subOffset + singleFileLen > buffFilterSubs.length) {
                        BluetoothLog.d("BluetoothCommManager",
                                new StringBuilder().append(Util.getMethodLine()).append("sub files too long").toString());
                        byte[] retbuf = new byte[1];
                        retbuf[0] = 1;
                        return retbuf;
                    }
                    // Kept entries are packed at 128 + n * 32. Their first 4 bytes are overwritten
                    // with the file's offset inside the packed data, little-endian: subOffset
                    // 0x1234 gives 34 12 00 00. The other 28 bytes are kept.
                    System.arraycopy(filedata, subFileHead, buffFilterAll, allOffset, 32);
                    for (k = 0; k < 4; k++) {
                        buffFilterAll[allOffset] = (byte) (subOffset >> k * 8 & 0xff);
                        allOffset++;
                    }
                    allOffset += 28;

                    System.arraycopy(filedata, addr, buffFilterSubs, subOffset, singleFileLen);
                    subOffset = subOffset + singleFileLen;
                    usedNum++;
                }
            } catch (UnsupportedEncodingException e) {
                BluetoothLog.d("BluetoothCommManager",
                        new StringBuilder().append(Util.getMethodLine()).append("get hardconfig UnsupportedEncodingException").toString());
                e.printStackTrace();
            }
        }

        // Zero matching files is an error, not an empty image.
        if (usedNum < 1) {
            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("not find bin files").toString());
            byte[] retbuf = new byte[1];
            retbuf[0] = 1;
            return retbuf;
        }

        buffFilterAll[18] = (byte) (usedNum & 0xff);
        buffFilterAll[19] = (byte) (usedNum >> 8 & 0xff);

        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("subFileNum=").append(usedNum)
                        .append(",newFileData[18]=").append(buffFilterAll[18])
                        .append(",newFileData[19]=").append(buffFilterAll[19])
                        .toString());

        // Header, table and data together must still fit the readLen-sized buffer.
        if ((long) allOffset + subOffset > buffFilterAll.length) {
            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("sub files too long").toString());
            byte[] retbuf = new byte[1];
            retbuf[0] = 1;
            return retbuf;
        }
        System.arraycopy(buffFilterSubs, 0, buffFilterAll, allOffset, subOffset);
        allOffset += subOffset;

        BluetoothLog.d("BluetoothCommManager",
                new StringBuilder().append(Util.getMethodLine()).append("subFilesLen=").append(subOffset).toString());

        // This second pass turns the relative offsets written above into absolute ones, which
        // needs usedNum to be final first.
        for (int i = 0; i < usedNum; i++) {
            int subFileHead = 0;
            subFileHead = 128 + i * 32;
            addr = buffFilterAll[subFileHead + 3] & 0xff & 0xff;
            addr <<= 8;

            addr |= buffFilterAll[subFileHead + 2] & 0xff;
            addr <<= 8;

            addr |= buffFilterAll[subFileHead + 1] & 0xff;
            addr <<= 8;

            addr |= buffFilterAll[subFileHead] & 0xff;

            singleFileLen = buffFilterAll[subFileHead + 7] & 0xff & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= buffFilterAll[subFileHead + 6] & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= buffFilterAll[subFileHead + 5] & 0xff;
            singleFileLen <<= 8;

            singleFileLen |= buffFilterAll[subFileHead + 4] & 0xff;

            // Data starts after the header and the packed table. With 2 kept files, a relative
            // offset of 0x100 becomes 256 + 128 + 64 = 448.
            addr += 128 + usedNum * 32;

            BluetoothLog.d("BluetoothCommManager",
                    new StringBuilder().append(Util.getMethodLine()).append("addr=").append(addr).append(",subfileLen=").append(singleFileLen).toString());

            buffFilterAll[subFileHead + 3] = (byte) ((addr >> 24) & 0xFF);
            buffFilterAll[subFileHead + 2] = (byte) ((addr >> 16) & 0xFF);
            buffFilterAll[subFileHead + 1] = (byte) ((addr >> 8) & 0xFF);
            buffFilterAll[subFileHead] = (byte) (addr & 0xFF);
        }

        // The CRC covers byte 18 to the end (count, table and data), so it must be computed after
        // both rewrites. It is stored little-endian at 16-17.
        byte[] crcbuf = new byte[allOffset - 18];
        System.arraycopy(buffFilterAll, 18, crcbuf, 0, allOffset - 18);

        CRC16 crc16 = new CRC16();
        short newcrc16 = crc16.getCrc(crcbuf);
        buffFilterAll[16] = (byte) (newcrc16 & 0xff);
        buffFilterAll[17] = (byte) (newcrc16 >> 8 & 0xff);

        byte[] ret = new byte[allOffset];
        System.arraycopy(buffFilterAll, 0, ret, 0, allOffset);

        return ret;
    }

    @Override
    public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack cb) {
        // mAckStsSuccess is static, so one busy instance blocks exchanges on all of them. It is
        // cleared on each send below, and this file sets it back to true only in sendFrame's
        // failure thread.
        if (!mAckStsSuccess) {
            BluetoothLog.e("BluetoothCommManager", "operating, you can't exchange data");
            return -1;
        }

        // Every return after this point must unlock mLock first. Codes: -2 not connected, -3
        // download running, -1 another send still awaiting its ack, 0 frame passed to sendFrame.
        mLock.lock();
        BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);

        if (!mConnectState) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mLock.unlock();
            return -2;
        }

        if (mDownloadInProgress) {
            BluetoothLog.e("BluetoothCommManager",
                    "exchangeData\uff1a is downloading state,you cann't do anything ");
            mLock.unlock();
            return -3;
        }

        if (mAckstsReady) {
            BluetoothLog.e("BluetoothCommManager",
                    "exchanging data,can't enter exchanging data");
            mLock.unlock();
            return -1;
        }

        // Marks an exchange as running; cancelExchange clears it again.
        mDontReconnected = true;
        mExchangeBeginTime = System.currentTimeMillis();
        mCallBack = cb;
        BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
        mAckstsReady = true;
        mAckStsSuccess = false;
        setStatus(3);

        // The ack timeout grows by 1 s for each full 3072 bytes, on top of 3 s. Integer division,
        // so 10000 bytes gives 3 * 1000 + 3000 = 6000 ms and an empty list gives 3000 ms.
        mAckTimeout = (data.size() / 3072) * 1000 + 3000;

        BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);

        // Cancel the previous timer first so a stale WaitAckTimeoutTask cannot report on this
        // exchange.
        if (mAckTimer != null) {
            mAckTimer.cancel();
            mAckTimer = null;
        }
        mAckTimer = new Timer();
        mAckTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

        // The receive timeout is the larger of the caller's value and the ack timeout: a caller's
        // 2000 ms with a 6000 ms ack timeout becomes 6000 ms.
        if (timeout > mAckTimeout) {
            mReceiveTimeout = timeout;
        } else {
            mReceiveTimeout = mAckTimeout;
        }

        // The data timer is re-armed only while mDownloadStsIdle is true; otherwise any earlier
        // data timer keeps running.
        if (mDownloadStsIdle == true) {
            if (mDataTimer != null) {
                mDataTimer.cancel();
                mDataTimer = null;
            }

            mDataTimer = new Timer();
            mDataTimer.schedule(new WaitDataTimeoutTask(), mReceiveTimeout);
        }

        mLastData = new CommData((byte) 'D', data);
        sendFrame(mLastData);

        mLock.unlock();
        return 0;
    }

    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        // Reuses the callback kept from the last call, which may be null.
        return exchangeData(data, timeout, mCallBack);
    }

    /**
     * Sends one 'D' frame for the download and waits until released. Unlike exchangeData, it
     * checks neither mAckStsSuccess nor mDownloadInProgress.
     */
    private int downloadSendData(List<Byte> list, long timeout) {
        mLock.lock();
        BluetoothLog.e("BluetoothCommManager", "downloadSendData timeout:" + timeout);

        if (!mConnectState) {
            BluetoothLog.e("BluetoothCommManager", "downloadSendData Device is not open");
            mLock.unlock();
            return -2;
        }

        if (mAckstsReady) {
            BluetoothLog.e("BluetoothCommManager",
                    "downloadSendData, can't enter exchanging data");
            mLock.unlock();
            return -1;
        }

        mExchangeBeginTime = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
        mAckstsReady = true;
        mAckStsSuccess = false;
        setStatus(3);

        mAckTimeout = (list.size() / 3072) * 1000 + 3000;
        BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);

        if (mAckTimer != null) {
            mAckTimer.cancel();
            mAckTimer = null;
        }

        mAckTimer = new Timer();
        mAckTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

        if (timeout > mAckTimeout) {
            mReceiveTimeout = timeout;
        } else {
            mReceiveTimeout = mAckTimeout;
        }

        if (mDownloadStsIdle) {
            if (mDataTimer != null) {
                mDataTimer.cancel();
                mDataTimer = null;
            }

            mDataTimer = new Timer();
            mDataTimer.schedule(new WaitDataTimeoutTask(), mReceiveTimeout);
        }

        mLastData = new CommData((byte) 'D', list);
        sendFrame(mLastData);
        // Closed after the frame is written, so block() below waits for an open() for this frame.
        // mLock is released before waiting so other users of mLock are not held up by the wait.
        mDownloadSendCondVar.close();
        mLock.unlock();

        BluetoothLog.w("BluetoothCommManager", "mDownloadSendCondVar block");
        // No timeout: this returns only once mDownloadSendCondVar is opened, for example by the
        // failure thread in sendFrame. The outcome is read from the download fields, not from this
        // return value, which is 0 after any wait.
        mDownloadSendCondVar.block();
        BluetoothLog.e("BluetoothCommManager", "mDownloadSendCondVar block and close...");

        return 0;
    }

    private int sendFrame(CommData data) {
        try {
            CommFrame frame = FrameUtil.PackBluetoothFrame(data);
            mThreadConnected.write(frame.toByteArray());
        } catch (NullPointerException e) {
            BluetoothLog.e("BluetoothCommManager",
                    "exchangeData(CommData commdata)--NullPointerException");
            new Thread() {
                public void run() {
                    try {
                        // The 200 ms pause matters: this runs inside downloadSendData before its
                        // close() on mDownloadSendCondVar, so opening at once would be undone by
                        // that close() and block() would be left waiting for another open().
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mDownloadSendCondVar.open();
                    // Setting the static flag lets the next exchangeData pass its first check
                    // after a failed send; the download callback, if set, gets -100.
                    mAckStsSuccess = true;

                    if (mDownloadCallBack != null) {
                        mDownloadCallBack.onDownloadError(-100);
                    }
                }
            }.start();
        }

        return 0;
    }

    @Override
    public int cancelExchange() {
        mLock.lock();
        BluetoothLog.d("BluetoothCommManager", "begin cancel exhangeData");

        if (!mConnectState) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mLock.unlock();
            return -2;
        }

        if (mDownloadInProgress) {
            BluetoothLog.e("BluetoothCommManager",
                    "cancelExchange: is downloading state,you cann't do anything ");
            mLock.unlock();
            return -4;
        }

        // Status 5 marks a cancel in progress, so a second cancel returns -3. -2 means not
        // connected, -4 a download is running.
        if (getStatus() == 5) {
            BluetoothLog.e("BluetoothCommManager",
                    "canceling ,can't cancel exchange again");
            mLock.unlock();
            return -3;
        }

        if (mDontReconnected) {
            mDontReconnected = false;
        }

        setStatus(5);
        // While mAckstsReady is set, exchangeData and downloadSendData refuse with -1. The ack
        // timer is fixed at 1000 ms, and because its task reports only at status 3, it stays
        // silent while the status is 5.
        mAckstsReady = true;
        mReConnectTimes = 0;
        mAckTimeout = 1000L;

        if (mAckTimer != null) {
            mAckTimer.cancel();
            mAckTimer = null;
        }

        mAckTimer = new Timer();
        mAckTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

        // The cancel frame is 'C' with no payload.
        sendFrame(new CommData((byte) 'C', null));
        BluetoothLog.d("BluetoothCommManager", "cancel exhangeData end");
        mLock.unlock();
        return 0;
    }

}
