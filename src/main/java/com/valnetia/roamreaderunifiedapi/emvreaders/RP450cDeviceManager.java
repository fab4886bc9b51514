/*
 * Drives a card reader that can be reached over the audio jack, Bluetooth or USB HID, reporting
 * fixed capabilities to the shared reader base class and adding Bluetooth pairing that is assisted
 * over the audio jack. A pairing request stores one listener and starts a background task. That
 * task asks the reader over the audio jack for its Bluetooth MAC and name, then opens a Bluetooth
 * connection to that address. If the Bluetooth stack reports a passkey, the reader's passkey is
 * fetched over audio and shown to the listener, and the task waits up to 30 seconds for
 * confirmPairing. Two ConditionVariables hand control between threads: one holds the audio
 * exchange until the user answers, the other holds the background task until audio pairing ends.
 * Results reach the listener on the main thread after 100 ms and clear it so a new request is
 * accepted.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Device Manager for managing the RP450c reader specific interactions.
 * This class is a Singleton
 *
 */
public final class RP450cDeviceManager extends AbstractEmvReader {

    private final static String TAG = RP450cDeviceManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static DeviceManager instance;
    /**
     * Holds either an AudioJackPairingListener or an AudioJackPairingListenerWithDevice; non-null
     * means a pairing is in progress, and the notify methods clear it on the main thread once a
     * final result is delivered.
     */
    private Object pairingListener;
    /**
     * Created at the start of each runPairing, opened by pairFromAudio when it finishes, and set
     * to null when runPairing returns.
     */
    private ConditionVariable notifyPairFailedCondition;
    /**
     * Created by startPairing, opened by confirmPairing, then closed or set to null after the wait
     * in pairFromAudio or by notifyPairFailed.
     */
    private ConditionVariable passkeyConfirmCondition;
    /**
     * The user's answer from confirmPairing; pairFromAudio reads it after its wait and resets it
     * to false at the end.
     */
    private boolean passkeyMatched;

    public static DeviceManager getInstance() {
        if (null == instance) {
            instance = new RP450cDeviceManager();
        }
        return instance;
    }

    private RP450cDeviceManager() {
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler) {
        boolean result = super.initialize(context, handler);

        if(commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID){
            DeviceStatusHandler rdrStatusHandler = new ReaderStatusHandler();
            openDeviceInUsbHidMode(rdrStatusHandler);
        }

        return result;

    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface(){
        return true;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP450c;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    /**
     * Remote key injection is reported as unsupported only on the audio jack channel; Bluetooth
     * and USB both return true.
     */
    @Override
    protected boolean supportsRKI() {
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    public void requestPairing(AudioJackPairingListener listener) {
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    /**
     * Without a context no channel can be opened, so failure is reported at once with a null
     * channel and nothing is sent to the reader.
     */
    private void startPairing() {
        if (context != null) {
            // Created before the task starts so a confirmPairing call arriving during the exchange
            // finds a condition to open.
            passkeyConfirmCondition = new ConditionVariable();
            new PairTask().startPairTask();
        } else {
            LogUtils.write(TAG, "notifyPairFailed::request pairing failed");
            notifyPairFailed(null);
        }
    }

    @Override
    public void confirmPairing(Boolean isMatching) {
        if (passkeyConfirmCondition != null) {
            passkeyMatched = isMatching;
            passkeyConfirmCondition.open();
        } else {
            passkeyMatched = false;
        }
    }



    /**
     * Runs runPairing on the AsyncTask thread pool and also serves as the BluetoothManager passkey
     * callback, so onPasskey drives pairFromAudio on whichever thread the library calls it from.
     */
    private class PairTask extends AsyncTask<Void, Void, Void>
            implements BluetoothManager.PasskeyCallBack {

        /**
         * Filled by enableConnectedDeviceBluetooth from the reader's audio reply and used for the
         * Bluetooth open and the listener callbacks.
         */
        private String btName;
        private String btMacAddress;

        //bt passkey
        private int passkey = 0;
        private String receivedPasskey = "";
        private String formattedPasskey = "";
        /**
         * One audio channel shared by pairFromAudio and, on failure, notifyPairFailed, which
         * cancels and closes it.
         */
        AudioJackChannel audioChannel = new AudioJackChannel();
        private CommunicationManagerBase connection = null;
        private boolean paired;

        private PairTask() {

        }

        /**
         * Any exception is ignored, including the one raised when getDefaultAdapter returns null
         * on a device without Bluetooth, so pairing continues without discovery.
         */
        private void startBluetoothDiscovery() {
            try {
                BluetoothAdapter adapter = BluetoothAdapter
                        .getDefaultAdapter();
                adapter.startDiscovery();
            } catch (Exception e) {

            }
        }

        private void cancelBluetoothDiscovery() {
            try {
                BluetoothAdapter adapter = BluetoothAdapter
                        .getDefaultAdapter();
                adapter.cancelDiscovery();
            } catch (Exception e) {

            }
        }


        /**
         * Sequence: get the reader's Bluetooth identity over audio, open Bluetooth (which may call
         * onPasskey), close the Bluetooth side, reopen the audio device if a headset is plugged,
         * then report. If the audio step fails, the Bluetooth steps are skipped and the task goes
         * straight to the failure path.
         */
        protected Void runPairing(Void... params) {

            LogUtils.write(TAG, "PairTask.doInBackground entered");
            // Must exist before setupBluetoothConnection, because pairFromAudio opens it when it
            // is reached through onPasskey.
            notifyPairFailedCondition = new ConditionVariable();
            //bt open
            boolean isBluetoothON = enableConnectedDeviceBluetooth();
            LogUtils.write(TAG, "isBluetoothOn::" + isBluetoothON);
            if (isBluetoothON) {
                startBluetoothDiscovery();
                int setupConnectionViaBluetoothState = setupBluetoothConnection();
                LogUtils.write(TAG, "setupConnectionViaBluetooth::"
                        + setupConnectionViaBluetoothState);
                // State 0 means opened after a passkey arrived and 1 means opened with no passkey;
                // both count as paired, and 2 (no connection or open failed) does not.
                if (0 == setupConnectionViaBluetoothState) {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Pairing Success");
                    paired = true;
                } else if (1 == setupConnectionViaBluetoothState) {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Already Paired");
                    paired = true;
                } else {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Pairing Failed");
                    paired = false;
                }
                // Discovery is cancelled and the Bluetooth resource and device are closed whatever
                // the outcome, so the connection is used only to trigger pairing.
                cancelBluetoothDiscovery();
                closeConnection();
                if (connection != null) {
                    connection.closeDevice();
                }
            }

            if (RP450cDeviceManager.this.isHeadsetPlugged()) {
                LogUtils.write(TAG, "Call openDevice so that landi reader can continue"
                    + "monitoring the connection state changes");
                RP450cDeviceManager.this.startOpenDeviceTask(null);
            }

            if (paired) {
                RP450cDeviceManager.this.notifyPairSuccess(btName, btMacAddress);
            } else {
                LogUtils.write(TAG, "PairTask.doInBackground block on notifyPairFailedCondition");
                // Waits for pairFromAudio to open the condition; if no passkey callback ever ran,
                // nothing opens it and the task waits the full 30 seconds.
                notifyPairFailedCondition.block(30000);
                // Passing the audio channel lets notifyPairFailed send the failure notice to the
                // reader before closing the channel.
                RP450cDeviceManager.this.notifyPairFailed(audioChannel);

                // When the headset is gone but the base class still reports ready, a close task is
                // started.
                if (!RP450cDeviceManager.this.isHeadsetPlugged() && RP450cDeviceManager.this.isReady()) {
                    LogUtils.write(TAG, "Call to startCloseDeviceTask to make ensure that"
                        + "onDisconnected is invoked when headset is not plugged in");
                    RP450cDeviceManager.this.startCloseDeviceTask(null);
                }
            }

            // Cleared so a later pairFromAudio cannot open a condition belonging to a finished
            // run.
            notifyPairFailedCondition = null;
            LogUtils.write(TAG, "PairTask.doInBackground exited");
            return null;
        }

        /**
         * Sends a passkey request, reports the reply to the listener, waits for confirmPairing,
         * and sends a notice ending in 0x01 only if the user confirmed a match. Every path ends by
         * opening notifyPairFailedCondition so runPairing can continue.
         */
        private void pairFromAudio(AudioJackChannel audioChannel) {
            LogUtils.write(TAG, "pairFromAudio::started");
            int ret = audioChannel.open();
            if (ret != 0) {
                LogUtils.write(TAG, "pairFromAudio::cannot open audio channel, ret: " + ret);
            } else {
                LogUtils.write(TAG, "pairFromAudio::audio open successful!");
                audioChannel.clearReceived();
                byte sndData[] = {(byte) 0x23, (byte) 0x32}; // ask
                // for
                // passkey
                ret = audioChannel.exchangeData(sndData, 10000);
                if (ret != 0) {
                    LogUtils.write(TAG, "pairFromAudio::audio exchangeData failed, ret:" + ret);
                } else {
                    LogUtils.write(TAG, "pairFromAudio::audio exchangeData successful!");
                    int rcvLen = audioChannel.getReceivedLength();
                    if (rcvLen == 0) {
                        LogUtils.write(TAG, "pairFromAudio::no data received");
                    } else {
                        final byte[] rcvData = audioChannel.readBytes(rcvLen);
                        LogUtils.write(TAG, "pairFromAudio::rcvData: "
                                + ByteUtil.bytesToHex(rcvData) + " = " + ByteUtil.bytesToString(rcvData));
                        // The reply bytes are decoded with the platform default charset into the
                        // passkey string as the reader supplied it.
                        receivedPasskey = new String(rcvData, 0, rcvData.length);
                        // Pads the Bluetooth passkey with zeros to the width of the reader's
                        // string; for example, a received "012345" is six characters, so the
                        // format is "%06d" and passkey 12345 becomes "012345".
                        formattedPasskey = String.format("%0" + receivedPasskey.length() + "d", passkey);
                        RP450cDeviceManager.this.notifyPairConfirmation(receivedPasskey, formattedPasskey, btName, btMacAddress);

                        // wait for button press with timeout
                        if (passkeyConfirmCondition != null && !passkeyConfirmCondition.block(30000)) {
                            passkeyMatched = false;
                            LogUtils.write(TAG, "pairFromAudio::passkeyConfirmCondition.block timeout");
                        } else {
                            if (passkeyMatched) {
                                LogUtils.write(TAG, "pairFromAudio::passkeys match");
                            } else {
                                LogUtils.write(TAG, "pairFromAudio::passkeys DON'T match");
                            }
                        }
                        if (passkeyConfirmCondition != null) {
                            // Closing resets the condition so a later block call waits again.
                            passkeyConfirmCondition.close();
                        }

                        // Cleared so bytes left from the passkey reply are not read as the reply
                        // to the notice.
                        audioChannel.clearReceived();
                        if (passkeyMatched) {
                            // send the button press status

                            byte[] sndNotice = {(byte) 0x23, (byte) 0x33, (byte) 0x01};
                            // Same two-byte prefix as the failure notice in notifyPairFailed, but
                            // with a last byte of 0x01 instead of 0x00.
                            ret = audioChannel.exchangeData(sndNotice, 5000);
                            if (ret == 0) {
                                LogUtils.write(TAG, "pairFromAudio::audio exchangeData successful!");
                                rcvLen = audioChannel.getReceivedLength();
                                // An empty reply after a successful exchange is also treated as
                                // success.
                                if (rcvLen == 0) {
                                    LogUtils.write(TAG, "pairFromAudio::no data receive::pairingSuccessful");
                                    paired = true;
                                } else {
                                    byte[] rcvData1 = audioChannel.readBytes(rcvLen);
                                    LogUtils.write(TAG,
                                            "pairFromAudio::rcvData="
                                                    + ByteUtil.bytesToHex(rcvData1)
                                                    + " = " + ByteUtil.bytesToString(rcvData1));
                                    LogUtils.write(TAG, "pairFromAudio::audio help bt pair finish");
                                    if (passkeyMatched) {
                                        LogUtils.write(TAG, "pairFromAudio::passkeyMatch::pairingSuccessful");
                                        paired = true;
                                    }
                                }
                            } else {
                                LogUtils.write(TAG, "pairFromAudio::audio exchangeData failed, ret: " + ret);
                                LogUtils.write(TAG, "pairFromAudio::cannot exchange data over audio channel");
                            }
                        } else {
                            LogUtils.write(TAG, "pairFromAudio::passkeys do not match");
                        }
                    }
                }
            }

            // Resets shared pairing state so a late confirmPairing only stores false.
            passkeyConfirmCondition = null;
            passkeyMatched = false;
            LogUtils.write(TAG, "pairFromAudio:: call notifyPairFailedCondition.open()");
            notifyPairFailedCondition.open();
            LogUtils.write(TAG, "pairFromAudio:: ended");
        }


        @Override
        public void onPasskey(int key) {
            passkey = key;
            LogUtils.write(TAG,
                    "onPassKey:: " + key + ", now sleep for " + 3000 + "ms");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pairFromAudio(audioChannel);
        }

        /**
         * Reply layout: [MAC length][MAC bytes][name length][name bytes]. For example, reply 03
         * 'A' 'B' 'C' 02 'X' 'Y' (7 bytes) gives MAC length 3, passes 3+2 ≤ 7, MAC "ABC", name
         * length 2 read at index 4, passes 2+1 ≤ 7-3-1, and name "XY" from index 5. Every failure
         * path closes the channel and returns false.
         */
        private boolean enableConnectedDeviceBluetooth() {
            //open audio jack
            AudioJackChannel audio = new AudioJackChannel();
            int result = audio.open();
            int ret = 0;
            if (result != 0) {
                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio open failed,ret="
                        + result);
                return false;
            } else {

                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio open successful!");
                audio.clearReceived();
                byte[] sndData = {(byte) 0x23, (byte) 0x31};

                ret = audio.exchangeData(sndData, 10000);
                if (ret != 0) {
                    LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret="
                            + ret);
                    audio.close();
                    return false;
                } else {
                    LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");
                    int rcvLen = audio.getReceivedLength();
                    if (rcvLen == 0) {
                        LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--no data receive");
                        audio.close();
                        return false;

                    } else {
                        byte[] rcvData = audio.readBytes(rcvLen);
                        LogUtils.write(TAG,
                                "rcvData=" + ByteUtil.bytesToHex(rcvData) + " = "
                                        + ByteUtil.bytesToString(rcvData));
                        // Masked with 0xff so a length byte of 0x80 or above reads as 128–255
                        // instead of a negative number.
                        int btMacLen = rcvData[0] & 0xff;
                        LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen=" + btMacLen);
                        // Rejects a reply too short to hold the MAC bytes and the name length byte
                        // at index btMacLen + 1.
                        if (btMacLen + 2 > rcvData.length) {
                            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen+2>rcvData.length");
                            audio.close();
                            return false;
                        }
                        byte[] btMacAddressByte = new byte[btMacLen];
                        int j = 1;
                        for (int i = 0; i < btMacAddressByte.length; i++) {
                            btMacAddressByte[i] = rcvData[j++];
                        }

                        int btNameLen = rcvData[btMacLen + 1] & 0xff;
                        LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen=" + btMacLen);
                        // The name bytes plus their length byte must fit in what remains after the
                        // MAC length byte and the MAC bytes.
                        if (btNameLen + 1 > (rcvData.length - btMacLen - 1)) {
                            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");
                            audio.close();
                            return false;
                        }
                        byte[] bluetoothNameByte = new byte[btNameLen];
                        // Positions j just past the name length byte; in the 3-byte MAC example
                        // this is index 5.
                        j = rcvData[0] + 2;
                        for (int i = 0; i < bluetoothNameByte.length; i++) {
                            bluetoothNameByte[i] = rcvData[j++];
                        }
                        // The MAC is taken as text in the platform default charset, not formatted
                        // from raw bytes, and is later passed to openDevice as the address.
                        btMacAddress = new String(btMacAddressByte, 0, btMacAddressByte.length);
                        btName = new String(bluetoothNameByte, 0, bluetoothNameByte.length);
                        LogUtils.write(TAG, "turnConnectedDeviceBluetoothON ok");
                        LogUtils.write(TAG, "btNameStr=" + btName + ",btMacStr=" + btMacAddress);
                        audio.close();
                        return true;
                    }
                }
            }

        }

        /**
         * Registers this task as the passkey callback only around openDevice and removes it
         * afterwards. Returns 2 when no Bluetooth manager is available or the open fails, 1 when
         * the open succeeds with no passkey received (also setting paired), and 0 when it succeeds
         * after a passkey.
         */
        private int setupBluetoothConnection() {
            int connectionState = 0;
            LogUtils.write(TAG, "setupConnectionViaBluetooth::setPasskeyCallback to " + this);
            BluetoothManager.setPasskeyCallback(this);
            connection = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context);
            if (connection != null) {
                final long openTime = System.currentTimeMillis();
                if (0 == connection.openDevice(btMacAddress)) {
                    final long endTime = System.currentTimeMillis() - openTime;
                    LogUtils.write(TAG, "openTime=" + endTime);
                    if (passkey == 0) {
                        paired = true;
                        connectionState = 1;
                    } else {
                        connectionState = 0;
                    }
                } else {
                    connectionState = 2;
                }
            } else {
                connectionState = 2;
            }
            LogUtils.write(TAG, "setupConnectionViaBluetooth::setPasskeyCallback to NULL");
            BluetoothManager.setPasskeyCallback(null);
            return connectionState;
        }

        /**
         * Returns 0 after releasing the connection's resource, or 1 when there is no connection;
         * runPairing does not read the result.
         */
        private int closeConnection() {
            int closeBluetoothState = 0;
            if (null != connection) {
                connection.closeResource();
                closeBluetoothState = 0;
            } else {
                closeBluetoothState = 1;
            }
            return closeBluetoothState;
        }

        @SuppressLint("NewApi")
        protected void startPairTask() {
            // The thread-pool executor runs this task alongside other AsyncTasks instead of
            // queuing it behind them on the default serial executor.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        @Override
        protected Void doInBackground(Void ... params){
            return runPairing(params);
        }
    }

    /**
     * Turns the callback-based audio jack manager into blocking calls. exchangeData sends data and
     * waits on dataCondition, which the callback opens on receive, error or timeout. Received
     * bytes collect in receivedData under lock and are read through getReceivedLength and
     * readBytes. The callback sets errorCode to 1 on error and 2 on timeout.
     */
    private class AudioJackChannel {
        private AudioJackManager audioJack = null;
        private ConditionVariable dataCondition = null;
        private int errorCode = 0;
        private final List<Byte> receivedData = new ArrayList<>();
        private Lock lock = null;

        public AudioJackChannel() {
            audioJack = (AudioJackManager) CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
            dataCondition = new ConditionVariable();
            errorCode = 0;
            lock = new ReentrantLock();
            receivedData.clear();
        }

        public int open() {
            if (audioJack == null) {
                // Returned when the audio jack manager is unavailable, before any state is
                // touched.
                return -999;
            }

            errorCode = 0;
            lock.lock();
            receivedData.clear();
            lock.unlock();

            // An already connected audio jack is reused as is; otherwise it is opened in duplex
            // mode with this channel's callback.
            if (audioJack.isConnected()) {
                return 0;
            } else {
                int ret = audioJack.openDevice("", callback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                if (ret == 0) {
                    LogUtils.write(TAG, "AudioJackManagerUtil::audio open successful!");
                } else {
                    LogUtils.write(TAG, "AudioJackManagerUtil::audio open failed,ret=" + ret);
                }
                return ret;
            }
        }

        /**
         * Returns -1 when no callback wakes the condition within the timeout, the callback's
         * errorCode when it is set, or otherwise the library's return value; for example,
         * onTimeout sets errorCode 2, so the call returns 2. errorCode is reset first so an
         * earlier failure does not carry over.
         */
        public int exchangeData(byte[] sndData, int timeout) {
            int ret = 0;

            List<Byte> data = new ArrayList<>();
            errorCode = 0;
            for (byte sndDatum : sndData) data.add(sndDatum);

            ret = audioJack.exchangeData(data, timeout, this.callback);

            // The wait ends at the first callback, so data arriving in later onReceive chunks may
            // not yet be in the buffer when the caller reads it.
            if ( dataCondition.block(timeout) == false) {
                ret = -1;
            }
            // Closed so the next exchange waits for its own callback instead of passing straight
            // through.
            dataCondition.close();
            if (errorCode != 0) {
                ret = errorCode;
            }

            return ret;
        }

        public int cancelExchange() {
            return audioJack.cancelExchange();
        }

        public void close() {
            if (audioJack != null) {
                audioJack.closeResource();
                LogUtils.write(TAG, "AudioJackManagerUtil::audio close successful!");
            }
        }

        public int getReceivedLength() {
            int len = 0;
            lock.lock();
            len = receivedData.size();
            lock.unlock();
            return len;
        }

        /**
         * Removes and returns up to length bytes from the front of the buffer; for example, with 5
         * bytes buffered, readBytes(3) returns the first 3 and leaves 2, and a following
         * readBytes(10) returns those 2 and empties the buffer.
         */
        public byte[] readBytes(int length) {
            byte[] data;
            lock.lock();
            if (length > receivedData.size()) {
                data = new byte[receivedData.size()];
                for (int i = 0; i < receivedData.size(); i++) {
                    data[i] = receivedData.get(i);
                }
                receivedData.clear();
            } else {
                data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = receivedData.remove(0);
                }
            }
            lock.unlock();
            return data;
        }

        public void clearReceived() {
            lock.lock();
            receivedData.clear();
            lock.unlock();
        }

        final CommunicationCallBack callback = new CommunicationCallBack() {

            private final String tag = "audioCommunicationCallback";

            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.write(tag, "onError--code=" + errorCode + ", description:" + errorMessage);
                // Error codes 14 to 17 also start the device close task with the error message;
                // every error sets errorCode to 1 and wakes the waiting exchange.
                if (17 == errorCode
                        || 16 == errorCode
                        || 15 == errorCode
                        || 14 == errorCode) {
                    RP450cDeviceManager.this.startCloseDeviceTask(errorMessage);
                }
                AudioJackChannel.this.errorCode = 1;
                dataCondition.open();
            }

            @Override
            public void onProgress(byte[] rcv) {
                LogUtils.write(tag, "onProgress--data len=" + rcv.length);
                LogUtils.write(tag, "onProgress--data=" + ByteUtil.bytesToHex(rcv));
            }

            @Override
            public void onReceive(byte[] buffer) {
                LogUtils.write(tag, "audioUtil::onReceive--rcv data len=" + buffer.length);
                LogUtils.write(tag, "audioUtil::onReceive--rcv data=" + ByteUtil.bytesToHex(buffer));

                lock.lock();
                for (int i = 0; i < buffer.length; i++) {
                    receivedData.add(buffer[i]);
                }

                lock.unlock();
                dataCondition.open();
            }

            @Override
            public void onSendOK() {
                LogUtils.write(tag, "onSendOK");
            }

            @Override
            public void onTimeout() {
                LogUtils.write(tag, "onTimeout");
                // This is AudioJackChannel's errorCode field, since only onError has a parameter
                // with that name.
                errorCode = 2;
                dataCondition.open();
            }
        };
    }

    /**
     * Posts to the main looper after 100 ms. The with-device listener type is checked first, so an
     * object implementing both types gets the Device variant; the listener is then cleared so
     * requestPairing accepts a new request.
     */
    private void notifyPairSuccess(final String btName, final String btMacAddress) {
        LogUtils.write(TAG, "notifyPairSuccess");

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (RP450cDeviceManager.this.pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) RP450cDeviceManager.this.pairingListener).onPairSucceeded(createDevice(btName, btMacAddress));
                } else if (RP450cDeviceManager.this.pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairSucceeded();
                }
                RP450cDeviceManager.this.pairingListener = null;
            }
        }, 100L);
    }

    /**
     * Clears passkeyConfirmCondition so a late confirmPairing only stores false. With a channel,
     * it cancels any pending exchange, sends the notice ending in 0x00 with a 5-second wait, and
     * closes the channel before posting the failure callback.
     */
    private void notifyPairFailed(final AudioJackChannel audioChannel) {
        LogUtils.write(TAG, "notifyPairFailed");
        passkeyConfirmCondition = null;
        if (null != audioChannel) {
            byte[] sndNotice = {(byte) 0x23, (byte) 0x33, (byte) 0x00};
            int ret = audioChannel.cancelExchange();
            LogUtils.write(TAG, "notifyPairFailed::cancelExchange, ret: " + ret);

            ret = audioChannel.exchangeData(sndNotice, 5000);
            LogUtils.write(TAG, "notifyPairFailed::exchangeData, ret: " + ret);

            audioChannel.close();
            LogUtils.write(TAG, "notifyPairFailed::close ");
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                if (RP450cDeviceManager.this.pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    LogUtils.write(TAG, "notifyPairConfirmation with AudioJackPairingListenerWithDevice");
                    ((AudioJackPairingListenerWithDevice) RP450cDeviceManager.this.pairingListener).onPairFailed();
                    RP450cDeviceManager.this.pairingListener = null;
                } else if (RP450cDeviceManager.this.pairingListener instanceof AudioJackPairingListener) {
                    LogUtils.write(TAG, "notifyPairConfirmation with AudioJackPairingListener");
                    ((AudioJackPairingListener) RP450cDeviceManager.this.pairingListener).onPairFailed();
                    RP450cDeviceManager.this.pairingListener = null;
                } else {
                    LogUtils.write(TAG, "No pairingListener to call for onPairFailed");
                }
            }
        }, 100L);
    }

    /**
     * Leaves pairingListener set, because pairing is still waiting for confirmPairing and a final
     * success or failure callback follows.
     */
    private void notifyPairConfirmation(final String receivedPasskey, final String formattedPasskey, final String btName, final String btMacAddress) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.write(TAG, "notifyPairConfirmation");
                if (RP450cDeviceManager.this.pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) RP450cDeviceManager.this.pairingListener).onPairConfirmation(receivedPasskey, formattedPasskey, createDevice(btName, btMacAddress));
                } else if (RP450cDeviceManager.this.pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) RP450cDeviceManager.this.pairingListener).onPairConfirmation(receivedPasskey, formattedPasskey);
                }
            }
        }, 100L);
    }

    private Device createDevice(String name, String address) {
        // The device is always described as reached over Bluetooth, using the name and MAC learned
        // over the audio jack.
        return new Device(DeviceType.RP450c, CommunicationType.Bluetooth, name, address);
    }

    /**
     * Used only in USB HID mode. A connection sends a fixed boot command and then reopens the
     * device, while disconnects and errors are forwarded to currentDeviceStatusHandler on the UI
     * thread.
     */
    private class ReaderStatusHandler implements DeviceStatusHandler{

        @Override
        public void onConnected(){
            String bootCmdHexString = "F6000A8044DD5AA500FF0000001903";
            final List<Byte> bootBytes = ByteUtil.hexStringToBytes(bootCmdHexString);
            // The exchange can block for up to 10 seconds, so it runs on its own thread; the open
            // task is started only after the boot command exchange returns.
            new Thread(){
                @Override
                public void run(){
                    mCommManager.exchangeData(bootBytes, 10000L);
                    LogUtils.write(TAG, "Sent boot command to force the reader to enter the user mode");
                    startOpenDeviceTask(null, true);
                }
            }.start();
        }

        @Override
        public void onDisconnected() {
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
        }

        @Override
        public void onError(String errorMessage) {
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, errorMessage);
        }
    }
}
