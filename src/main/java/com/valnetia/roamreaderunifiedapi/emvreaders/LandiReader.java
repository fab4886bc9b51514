/*
 * Drives a card reader through the SDK's CommunicationManagerBase. Each public configuration or
 * transaction call checks its arguments, builds a hex command string and hands it to a
 * CommandSender with a ResponseCallback. That callback parses the reply bytes and posts an EnumMap
 * of Parameter values to the caller's DeviceResponseHandler. Connection state lives in shared
 * fields (mCommManager, commChannel, deviceStatus), which AsyncTask subclasses open, close and
 * switch between audio jack, USB and Bluetooth. Several flows span more than one round trip: AID
 * lists go out in batches, card data is followed by an encrypted-status request whose KSN is
 * reused for the rest of the transaction, and on DeviceType.RP350x an application selection may be
 * answered from a stored reply. Subclasses declare which interfaces, NFC and remote key injection
 * the reader supports.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.VasData;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both ConfigurationManager and TransactionManager itself, so getConfigurationManager
 * and getTransactionManager return this same object. Every command therefore shares this object's
 * fields, and two flows run through one instance see each other's state.
 */
public abstract class LandiReader extends BaseDeviceManager implements ConfigurationManager, TransactionManager {

    private static final String logTag = LandiReader.class.getSimpleName();
    /**
     * findKnownAid compares against these AIDs by AID string only; their priority and label are
     * null. On DeviceType.RP350x, an AID list containing one of them is answered with an automatic
     * EMVFinalApplicationSelection. A single high-priority AID outside this set is held back for
     * the app to confirm.
     */
    private static final Set<ApplicationIdentifier> knownAids = new HashSet<>();

    static {
        knownAids.add(new ApplicationIdentifier("A0000001524010", null, null));
        knownAids.add(new ApplicationIdentifier("A0000000042203", null, null));
        knownAids.add(new ApplicationIdentifier("A0000000980840", null, null));
    }

    /**
     * Timeout handed to every CommandSender built here, except waitForCardRemoval, which passes
     * its own seconds value. setCommandTimeout replaces it for all commands created afterwards.
     */
    protected int mTimeout = 10;
    protected CommunicationManagerBase mCommManager;
    private Device device;
    /**
     * Result of the last open attempt. isReady is true only for OPEN_DEVICE_SUCCESS, and
     * CloseDeviceTask resets it to OPEN_DEVICE_FAILED on its background thread.
     */
    protected OpenDeviceResult deviceStatus = OpenDeviceResult.OPEN_DEVICE_FAILED;
    /**
     * Channel chosen by activateDevice. CloseDeviceTask reads it to decide whether the audio
     * resource must be freed, OpenDeviceTask flips it between USB_HID and USB_TLV when switching,
     * and release puts it back to AUDIOJACK.
     */
    protected CommunicationManagerBase.DeviceCommunicationChannel commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    /**
     * System.nanoTime() of the last reply, failure or successful open. shouldSetupConnection
     * measures the idle time against it, and every CommandSender receives the result.
     */
    private long lastInteractionNanos = -1;
    protected final HeadsetPlugReceiver mHeadsetPlugStateReceiver = new HeadsetPlugReceiver();
    protected DeviceStatusHandler currentDeviceStatusHandler;
    /**
     * Holds the handler that was current when release ran. The CloseDeviceTask started by release
     * can then still report the disconnect after currentDeviceStatusHandler has been cleared. It
     * is used once and then dropped.
     */
    private DeviceStatusHandler fallbackStatusHandler;
    /**
     * Set from ACTION_HEADSET_PLUG broadcasts and cleared when a Bluetooth device is activated.
     * CloseDeviceTask forwards its error message to the status handler only while this is true.
     */
    private boolean headsetPlugged;
    private CloseDeviceTask closeDeviceTask;
    private OpenDeviceTask openDeviceTask;
    private RkiTask rkiTask;
    /**
     * KSN and encrypted track from the first reply of the current transaction that carried them.
     * processResponseMap copies them into later replies instead of asking the reader again.
     * Cleared by EMVStartTransaction and by release.
     */
    private SessionKeyState pendingCardData;
    /**
     * Parsed ReadVersion and ReadCapabilities replies, replayed by readVersion and
     * getDeviceCapabilities without a round trip. Both are nulled when a reply fails validation in
     * onData, on release and in postDeviceStatusOnStatusHandler.
     */
    private EnumMap<Parameter, Object> readVersionResult;
    private EnumMap<Parameter, Object> capabilitiesResult;
    /**
     * AIDs not yet sent by a batched submit. takeAidBatch removes them from the front, and onData
     * sends the next batch until the list is empty. A new submit call replaces the list, so
     * anything left over is dropped.
     */
    private List<ApplicationIdentifier> pendingAids;
    protected boolean isRegisteredForHeadsetPlugStateUpdates;
    /**
     * The single link callback passed to every open of mCommManager through openActivatedDevice.
     */
    protected final ConnectionHandler connectionHandler = new ConnectionHandler();
    protected boolean isRkiModeEnabled;
    /**
     * True from the moment a transaction or swipe wait is sent until a card is detected or a
     * reply, failure or timeout arrives. cancelPendingWait does nothing outside that window.
     */
    protected boolean canCallCancelWait;

    /**
     * Set while an EMVFinalApplicationSelection sent automatically on DeviceType.RP350x is
     * outstanding. It hides that command's "sent" progress and relabels its amount-DOL reply as
     * the EMVStartTransaction reply the caller is waiting for.
     */
    private boolean awaitingAidSelection;
    protected Context context;
    /**
     * Expected field lists used to slice EMV replies in parseDolFields. parseDolFields reads
     * fields back to back, so each list's order must match what the reader was configured to
     * return.
     */
    protected List<Parameter> amountDOL;
    protected List<Parameter> onlineDOL;
    protected List<Parameter> responseDOL;
    protected List<Parameter> contactlessOnlineDOL;
    protected List<Parameter> contactlessResponseDOL;
    /**
     * Raw amount-DOL reply held back on DeviceType.RP350x, with its AID in pendingAid. A later
     * EMVFinalApplicationSelection for that same AID is answered from these bytes without sending
     * anything, and EMVTransactionStop discards them.
     */
    private byte[] pendingEmvResponse = null;
    private String pendingAid;
    protected CalibrationParameters calibrationParams;
    /**
     * Used by openActivatedDevice only when no calibration parameters are set and the activated
     * device's connection type is Bluetooth.
     */
    protected BluetoothCommParam bluetoothCommParam;
    /**
     * Set by release(ReleaseHandler) and called once by CloseDeviceTask when its close finishes;
     * if a close is already running, that task's completion calls whichever handler is stored at
     * that moment.
     */
    private ReleaseHandler pendingReleaseCallback;
    /**
     * Records that cancelExchange was called, so onFailure swallows the next
     * CommandCancelFailedUponReceiptOfACancelWaitCommand error once instead of reporting it.
     */
    private boolean cancelWaitIssued;
    /**
     * Separate audio-jack manager opened by turnOnDeviceViaAudioJack; it does not replace
     * mCommManager and is not closed by CloseDeviceTask.
     */
    private CommunicationManagerBase calibrationCommManager;
    /**
     * Callback for the current turnOnDeviceViaAudioJack request. postTurnOnDeviceStatus clears it
     * after the first notification, so any later result for the same request is only logged.
     */
    private TurnOnDeviceCallback turnOnCallback;

    /**
     * Gates every contactless method. When false, those methods answer through
     * sendCommandNotSupportedError without contacting the reader.
     */
    protected abstract boolean supportsNFC();

    protected abstract boolean supportsAudioJackInterface();

    protected abstract boolean supportsUSBInterface();

    protected abstract boolean supportsBluetoothInterface();

    /**
     * Gates key mapping, certificate file version, RKI enable and RKI trigger commands.
     */
    protected abstract boolean supportsRKI();

    /**
     * Only marks the manager initialized. No connection is opened here, and this class does not
     * store the handler argument.
     */
    @Override
    public boolean initialize(Context ctx, DeviceStatusHandler deviceStatusHandler) {
        isInitialized = true;
        return true;
    }

    /**
     * Calibration parameters stored here take priority over Bluetooth parameters in
     * openActivatedDevice until release clears them.
     */
    @Override
    public boolean initialize(Context ctx, DeviceStatusHandler deviceStatusHandler, CalibrationParameters param) {
        this.calibrationParams = param;
        return initialize(ctx, deviceStatusHandler);
    }

    /**
     * The receiver-delay flag is ignored; this delegates straight to the two-argument form.
     */
    @Override
    public boolean initialize(Context context, boolean skipRegisterReceiverDelay, DeviceStatusHandler handler) {
        return initialize(context, handler);
    }

    @Override
    public boolean release() {
        // The current handler is saved before being cleared, so the close started below can still
        // tell it about the disconnect.
        fallbackStatusHandler = currentDeviceStatusHandler;
        LogUtils.write(logTag, "release::setting status handler to null");
        currentDeviceStatusHandler = null;
        // Closing runs on an AsyncTask, so release returns true before the link is actually
        // closed. The fields reset below take effect immediately on the calling thread.
        startCloseDeviceTask(null);
        commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
        calibrationParams = null;
        pendingCardData = null;
        isInitialized = false;
        clearCachedResults();
        return true;
    }

    /**
     * The handler is stored before release so that CloseDeviceTask finds it when the close
     * completes.
     */
    @Override
    public void release(ReleaseHandler releaseHandler) {
        pendingReleaseCallback = releaseHandler;
        release();
    }

    private void clearCachedResults() {
        capabilitiesResult = null;
        readVersionResult = null;
    }

    /**
     * Package-level accessor used by RkiTask and getActiveCommunicationType. It is null while no
     * channel has been set up or after a close.
     */
    CommunicationManagerBase getCommManager() {
        return mCommManager;
    }

    private CommunicationManagerBase.DeviceCommunicationChannel getCommChannel() {
        return commChannel;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    /**
     * Always reports STATE_IDLE, whatever the connection state; isReady reflects the open result
     * instead.
     */
    @Override
    public DeviceStatus getStatus() {
        return DeviceStatus.STATE_IDLE;
    }

    /**
     * Pairing is not offered by these readers; the listener is told so synchronously on the
     * caller's thread.
     */
    @Override
    public void requestPairing(AudioJackPairingListener listener) {
        listener.onPairNotSupported();
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice listener) {
        listener.onPairNotSupported();
    }

    @Override
    public void confirmPairing(Boolean pinMatches) {
        // Method intentionally left empty
    }

    @Override
    public void cancelSearch() {
        // Method intentionally left empty
    }

    /**
     * Opens the activated device's identifier on the given manager in duplex mode, adding the
     * CommParameter when one is supplied. Returns -1 without calling anything when the manager is
     * null. Callers map the int through OpenDeviceResult.fromValue.
     */
    int openDeviceWithParam(CommunicationManagerBase instance, CommunicationCallBack communicationCallBack, CommParameter ap) {
        if (instance != null) {
            if (ap != null) {
                return instance.openDevice(getActivatedDeviceIdentifier(), ap, communicationCallBack, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
            } else {
                return instance.openDevice(getActivatedDeviceIdentifier(), communicationCallBack, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
            }
        } else {
            return -1;
        }
    }

    /**
     * Chooses connection parameters in a fixed order: calibration parameters first, then Bluetooth
     * parameters when the activated device is a Bluetooth device, otherwise none. While
     * calibration parameters are set, Bluetooth parameters are never used.
     */
    int openActivatedDevice() {
        if (null != calibrationParams) {
            return openDeviceWithParam(mCommManager, connectionHandler, calibrationParams.getParams());
        } else if (null != bluetoothCommParam && null != device && CommunicationType.Bluetooth == device.getConnectionType()) {
            return openDeviceWithParam(mCommManager, connectionHandler, new CommParameter(bluetoothCommParam, CommParameter.CommParamType.TYPE_BLUETOOTH));
        } else {
            return openDeviceWithParam(mCommManager, connectionHandler, null);
        }
    }

    /**
     * Frees audio resources only when the current manager is an AudioJackManager. Any other
     * manager type raises ClassCastException, which is caught and logged. The manager reference is
     * dropped in both cases.
     */
    private void closeAudioJackResource() {
        if (mCommManager != null) {
            try {
                AudioJackManager audioJackManager = (AudioJackManager) mCommManager;
                audioJackManager.closeAudioResource();
            } catch (Exception e) {
                LogUtils.write(logTag, e);
            }
            mCommManager = null;
        }
    }

    /**
     * Closes the link but keeps the mCommManager reference; callers decide whether to discard or
     * replace it afterwards.
     */
    private void closeCommDevice() {
        LogUtils.write(logTag, "closeDevice");
        if (mCommManager != null) {
            mCommManager.closeDevice();
        }
    }

    protected void startOpenDeviceTask(OpenDeviceListener listener) {
        startOpenDeviceTask(listener, false);
    }

    /**
     * A new task is built only when none exists or the last one has finished, because an AsyncTask
     * instance can run only once. A request that arrives while an open is running is dropped with
     * a log, and its listener and USB flag are never used.
     */
    protected void startOpenDeviceTask(OpenDeviceListener listener, boolean closeAndReopenUsbIfAvailable) {
        if (openDeviceTask == null || openDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
            openDeviceTask = new OpenDeviceTask(listener, closeAndReopenUsbIfAvailable);
        }
        if (openDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write(logTag, "OpenDeviceTask started");
            openDeviceTask.startTask();
        } else {
            LogUtils.write(logTag, "OpenDeviceTask is already running");
        }
    }

    /**
     * Same start-once rule as startOpenDeviceTask: while a close is running, a second request and
     * its error message are ignored.
     */
    protected void startCloseDeviceTask(String errorMessage) {
        if (closeDeviceTask == null || closeDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
            closeDeviceTask = new CloseDeviceTask(errorMessage);
        }
        if (closeDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write(logTag, "CloseDeviceTask started");
            closeDeviceTask.startTask();
        } else {
            LogUtils.write(logTag, "CloseDeviceTask is already running");
        }
    }

    /**
     * Same start-once rule: a trigger that arrives while an injection runs is dropped, and its
     * handler never receives a response.
     */
    protected void startTriggerRkiTask(String deviceGroupName, DeviceResponseHandler responseHandler) {
        if (rkiTask == null || rkiTask.getStatus() == AsyncTask.Status.FINISHED) {
            rkiTask = new RkiTask(deviceGroupName, responseHandler);
        }
        if (rkiTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write(logTag, "CloseDeviceTask started");
            rkiTask.startTask();
        } else {
            LogUtils.write(logTag, "CloseDeviceTask is already running");
        }
    }

    @Override
    public boolean isReady() {
        return deviceStatus == OpenDeviceResult.OPEN_DEVICE_SUCCESS;
    }

    /**
     * Only records the device and picks the channel; nothing is opened here. USB maps to USB_HID
     * on DeviceType.RP450c and to USB_TLV otherwise. Connection types not listed leave commChannel
     * unchanged.
     */
    @Override
    public Boolean activateDevice(Device deviceToUse) {
        LogUtils.write(logTag, "activateReader::" + deviceToUse);
        this.device = deviceToUse;
        switch (device.getConnectionType()) {
            case AudioJack:
                commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
                break;
            case Usb:
                if (getType() == DeviceType.RP450c) {
                    commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_HID;
                } else {
                    commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
                }
                break;
            case Bluetooth:
                // Activating a Bluetooth device clears the plug flag. A later CloseDeviceTask then
                // reports the disconnect without its error message until a plug broadcast sets the
                // flag again.
                if (headsetPlugged) {
                    headsetPlugged = false;
                }
                commChannel = CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
                break;
        }
        return true;
    }

    /**
     * No discovery is done here; the result is always an empty list.
     */
    @Override
    public List<Device> getAvailableDevices() {
        return new ArrayList<>();
    }

    /**
     * Pattern shared by the command methods below. A CommandSender carries the Command tag, the
     * hex command and the timeout; shouldSetupConnection tells it whether the link has been idle;
     * and a fresh ResponseCallback routes the reply, failure or timeout to responseHandler.
     */
    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.GenerateBeep, getGenerateBeepCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.ClearAIDsList, getClearAidsCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.ClearPublicKeys, getClearPublicKeysCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void resetDevice(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.ResetDevice, getResetDeviceCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void retrieveKSN(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.RetrieveKSN, getRetrieveKsnCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * The key is identified by its RID followed by its CA public key index; see
     * getRevokeKeyCommand.
     */
    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.RevokePublicKey, getRevokeKeyCommand(publicKey), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * setExpectedAmountDOL runs first and edits the caller's list in place, so the command built
     * from that same list already lacks KSN and EncryptedTrack.
     */
    @Override
    public void setAmountDOL(List<Parameter> amountDataDol, DeviceResponseHandler responseHandler) {
        setExpectedAmountDOL(amountDataDol);
        String command = getConfigureDOLListCommand(Command.ConfigureAmountDOLData, amountDataDol);
        CommandSender sender = new CommandSender(Command.ConfigureAmountDOLData, command, mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Affects only commands created after this call; commands already sent keep the timeout they
     * were built with.
     */
    @Override
    public void setCommandTimeout(Integer timeout) {
        mTimeout = timeout;
    }

    /**
     * On DeviceType.RP350x, setExpectedOnlineDOL appends KSN and EncryptedTrack to the list before
     * the command is built. The reader is therefore configured to return them as the last two
     * online DOL fields.
     */
    @Override
    public void setOnlineDOL(List<Parameter> onlineDOL, DeviceResponseHandler responseHandler) {
        setExpectedOnlineDOL(onlineDOL);
        CommandSender sender = new CommandSender(Command.ConfigureOnlineDOLData, getConfigureDOLListCommand(Command.ConfigureOnlineDOLData, onlineDOL), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void setResponseDOL(List<Parameter> responseDOL, DeviceResponseHandler responseHandler) {
        setExpectedResponseDOL(responseDOL);
        CommandSender sender = new CommandSender(Command.ConfigureResponseDOLData, getConfigureDOLListCommand(Command.ConfigureResponseDOLData, responseDOL), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Sends a fixed configuration string that starts with the same FF810600 prefix the
     * argument-taking overload builds from its parameters.
     */
    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler responseHandler) {
        String command = "FF81060000063A980000000100";
        CommandSender sender = new CommandSender(Command.ConfigureUserInterfaceOptions, command, mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Accepts 0 to 1800 seconds (30 × 60). Anything outside that range is refused locally with
     * InvalidParameters, and nothing is sent.
     */
    @Override
    public void setEnergySaverModeTime(Integer timeInSeconds, DeviceResponseHandler responseHandler) {
        if (timeInSeconds < 0 || timeInSeconds > 30 * 60) {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.EnergySaverModeTime);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, responseParams);
            return;
        }
        CommandSender sender = new CommandSender(Command.EnergySaverModeTime, getEnergySaverCommand(timeInSeconds), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * The minutes travel in a single byte, so 0 to 255 is the accepted range; anything else is
     * refused without sending.
     */
    @Override
    public void setShutDownModeTime(Integer timeInMinutes, DeviceResponseHandler responseHandler) {
        if (timeInMinutes < 0 || timeInMinutes > 255) {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.ShutDownModeTime);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, responseParams);
            return;
        }
        CommandSender sender = new CommandSender(Command.ShutDownModeTime, getShutDownCommand(timeInMinutes), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Copies the set into pendingAids, so the set's iteration order decides the batch order, then
     * sends the first batch. onData sends each following batch with the same handler. The handler
     * gets per-batch progress but only one final response: an error from the failing batch, or
     * success after the last.
     */
    @Override
    public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler) {
        pendingAids = new ArrayList<>(aids);
        submitAidBatch(Command.SubmitAIDsList, responseHandler);
    }

    @Override
    public void submitAIDWithTLVDataList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler) {
        pendingAids = new ArrayList<>(aids);
        submitAidBatch(Command.SubmitAIDsWithTLVDataList, responseHandler);
    }

    private boolean hasPendingAids() {
        return pendingAids != null && pendingAids.size() > 0;
    }

    /**
     * Removes up to a command-specific number of AIDs from the front of pendingAids: 5 for
     * contactless lists, 10 for lists with TLV data and 25 otherwise. For example, 12 AIDs
     * submitted with TLV data go out as 10 then 2; exactly 10 go out in one batch and leave the
     * list empty.
     */
    private List<ApplicationIdentifier> takeAidBatch(Command command) {
        int batchSize;
        switch (command) {
            case SubmitContactlessAIDsList:
                batchSize = 5;
                break;
            case SubmitAIDsWithTLVDataList:
                batchSize = 10;
                break;
            default:
                batchSize = 25;
                break;
        }

        List<ApplicationIdentifier> result;
        // When the remainder fits in one batch, the whole list is copied and cleared at once,
        // which makes hasPendingAids false and ends the batching in onData.
        if (pendingAids.size() <= batchSize) {
            result = new ArrayList<>(pendingAids);
            pendingAids.clear();
        } else {
            result = new ArrayList<>(batchSize);
            for (int i = 0; i < batchSize; i ++) {
                result.add(pendingAids.remove(0));
            }
        }
        return result;
    }

    /**
     * Rebuilds the command from the next slice for every batch; each batch gets a fresh
     * ResponseCallback carrying the same handler.
     */
    private void submitAidBatch(Command command, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(command, getSubmitAidsCommand(command, takeAidBatch(command)), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler responseHandler) {
        pendingAids = new ArrayList<>(aids);
        submitAidBatch(Command.SubmitContactlessAIDsList, responseHandler);
    }

    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.SubmitPublicKey, getSubmitKeyCommand(publicKey), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Replaces the handler that open and close tasks post to; release clears it again.
     */
    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        currentDeviceStatusHandler = deviceStatusHandler;
    }

    /**
     * Keeps the caller's list itself rather than a copy and removes KSN and EncryptedTrack (first
     * occurrence each) from it, so the caller's list changes too. The list must be modifiable.
     */
    @Override
    public void setExpectedAmountDOL(List<Parameter> dolList) {
        amountDOL = dolList;
        amountDOL.remove(Parameter.KSN);
        amountDOL.remove(Parameter.EncryptedTrack);
    }

    /**
     * Both fields are removed and, on DeviceType.RP350x only, appended at the end. For that reader
     * they are the last two fields parsed, and hasAllRequiredParams, which needs both in the list,
     * can accept a reply cut short while reading them.
     */
    @Override
    public void setExpectedOnlineDOL(List<Parameter> dolList) {
        onlineDOL = dolList;
        onlineDOL.remove(Parameter.KSN);
        onlineDOL.remove(Parameter.EncryptedTrack);
        if (DeviceType.RP350x == getType()) {
            onlineDOL.add(Parameter.KSN);
            onlineDOL.add(Parameter.EncryptedTrack);
        }
    }

    /**
     * Same rule as setExpectedOnlineDOL, applied to the contact response DOL.
     */
    @Override
    public void setExpectedResponseDOL(List<Parameter> dolList) {
        responseDOL = dolList;
        responseDOL.remove(Parameter.KSN);
        responseDOL.remove(Parameter.EncryptedTrack);
        if (DeviceType.RP350x == getType()) {
            responseDOL.add(Parameter.KSN);
            responseDOL.add(Parameter.EncryptedTrack);
        }
    }

    /**
     * The raw hex goes through RawCommandRunner, and the reply or failure is handled by the
     * RawCommand cases of ResponseCallback.
     */
    @Override
    public void sendRawcommand(String rawCommand, DeviceResponseHandler responseHandler) {
        RawCommandRunner sender = new RawCommandRunner(rawCommand, mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * A cached result is replayed with Success and no device traffic. The cache is filled only
     * after a reply passes the length and content checks in onData.
     */
    @Override
    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        if (null != capabilitiesResult) {
            EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
            resultMap.put(Parameter.Command, Command.ReadCapabilities);
            resultMap.put(Parameter.ResponseCode, ResponseCode.Success);
            resultMap.putAll(capabilitiesResult);
            postResponseOnUiThread(responseHandler, resultMap);
        } else {
            CommandSender sender = new CommandSender(Command.ReadCapabilities, getReadCapabilitiesCommand(), mTimeout);
            sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
        }
    }

    /**
     * Same caching as getDeviceCapabilities, applied to the version reply.
     */
    @Override
    public void readVersion(DeviceResponseHandler responseHandler) {
        if (null != readVersionResult) {
            EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
            resultMap.put(Parameter.Command, Command.ReadVersion);
            resultMap.put(Parameter.ResponseCode, ResponseCode.Success);
            resultMap.putAll(readVersionResult);
            postResponseOnUiThread(responseHandler, resultMap);
        } else {
            CommandSender sender = new CommandSender(Command.ReadVersion, getReadVersionCommand(), mTimeout);
            sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
        }
    }

    /**
     * Readers without RKI support get a not-supported response without any device traffic.
     */
    @Override
    public void readKeyMappingInfo(DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.ReadKeyMappingInfo, responseHandler);
            return;
        }
        CommandSender sender = new CommandSender(Command.ReadKeyMappingInfo, getReadKeyMappingCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void readCertificateFilesVersion(DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.ReadCertificateFilesVersion, responseHandler);
            return;
        }
        CommandSender sender = new CommandSender(Command.ReadCertificateFilesVersion, getReadCertificatesCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Refuses locally: empty locators or encrypted key, a key type other than 0 or 1, and key type
     * 1 without a KCV. The KSN may be empty, in which case getLoadSessionKeyCommand substitutes
     * eight zero digits.
     */
    @Override
    public void loadSessionKey(Integer keyType, String sessionKeyLocator, String masterKeyLocator, String encryptedKey, String kCV, String ksn, DeviceResponseHandler responseHandler) {
        if (TextUtils.isEmpty(sessionKeyLocator) || keyType > 1 || 0 > keyType
                || TextUtils.isEmpty(masterKeyLocator) || TextUtils.isEmpty(encryptedKey)
                || (1 == keyType && TextUtils.isEmpty(kCV))) {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.LoadSessionKey);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, responseParams);
            return;
        }
        CommandSender sender = new CommandSender(Command.LoadSessionKey, getLoadSessionKeyCommand(keyType, sessionKeyLocator, masterKeyLocator, encryptedKey, kCV, ksn), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Mandatory parameters for the command come from EmvParameterRules. The first missing one is
     * named in ErrorDetails, and nothing is sent.
     */
    @Override
    public void sendCommand(Map<Parameter, Object> inputParams, DeviceResponseHandler responseHandler) {
        LogUtils.write(logTag, "sendCommand");
        Parameter missingParameter = EmvParameterRules.findMissingParameter(inputParams);
        Command command = (Command) inputParams.get(Parameter.Command);
        EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
        if (missingParameter != null) {
            responseParams.put(Parameter.Command, command);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.MISSING_MANDATORY_PARAMETERS);
            responseParams.put(Parameter.ErrorDetails, "Missing mandatory paramerter " + missingParameter.toString());
            postResponseOnUiThread(responseHandler, responseParams);
            return;
        }
        switch (command) {
            case EMVStartTransaction:
                // Opens the cancel window and forgets KSN data from any earlier transaction, so
                // processResponseMap fetches fresh encrypted status for this one.
                canCallCancelWait = true;
                pendingCardData = null;
                CommandSender sender = new CommandSender(command, getTransactionCommand(inputParams), mTimeout);
                sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
                break;
            case EMVTransactionStop:
                // A reply held back from an earlier DeviceType.RP350x start is discarded, so a
                // later selection of that AID goes to the reader again.
                if (getType() == DeviceType.RP350x && pendingEmvResponse != null) {
                    pendingEmvResponse = null;
                    pendingAid = null;
                }
                CommandSender sender2 = new CommandSender(command, getTransactionStopCommand(inputParams), mTimeout);
                sender2.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
                break;
            case EMVFinalApplicationSelection:
                // When the caller selects the same AID that was offered from a held-back reply,
                // that reply is replayed locally. The callback sees "sent", then a
                // selection-completed progress, then the stored bytes, as if the reader had
                // answered. The stored reply is consumed.
                if (getType() == DeviceType.RP350x && pendingEmvResponse != null && inputParams.containsKey(Parameter.ApplicationIdentifier)
                        && inputParams.get(Parameter.ApplicationIdentifier).toString().equals(pendingAid)) {
                    ResponseCallback callback = new ResponseCallback(responseHandler);
                    callback.onCommandSent(command, null);
                    callback.onProgress(Command.EMVFinalApplicationSelection, ProgressMessage.ApplicationSelectionCompleted, "C002");
                    callback.onData(Command.EMVFinalApplicationSelection, pendingEmvResponse);
                    pendingEmvResponse = null;
                    pendingAid = null;
                } else {
                    CommandSender sender4 = new CommandSender(command, getSelectAidCommand(inputParams), mTimeout);
                    sender4.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
                }
                break;
            case EMVCompleteTransaction:
                CommandSender sender3 = new CommandSender(command, getTransactionCommand(inputParams), mTimeout);
                sender3.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
                break;
            case EMVTransactionData:
                CommandSender sender5 = new CommandSender(command, getTransactionCommand(inputParams), mTimeout);
                sender5.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
                break;
        }
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        cancelPendingWait();
    }

    @Override
    public void cancelLastCommand() {
        cancelPendingWait();
    }

    /**
     * Calls cancelExchange only inside the cancel window and only when a manager exists;
     * cancelWaitIssued then lets onFailure drop the resulting cancel-failed error once. Outside
     * the window the request is only logged.
     */
    private void cancelPendingWait() {
        LogUtils.write(logTag, "cancelWait");
        if (canCallCancelWait) {
            if (mCommManager != null) {
                mCommManager.cancelExchange();
                cancelWaitIssued = true;
            }
        } else {
            LogUtils.write(logTag, "Cannot cancel at this point");
        }
    }

    /**
     * Opens the cancel window. After a successful swipe, onData sends an encrypted data status
     * request before the caller receives the track data.
     */
    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler) {
        LogUtils.write(logTag, "startMagStripeTransaction");
        canCallCancelWait = true;
        CommandSender sender = new CommandSender(Command.WaitForMagneticCardSwipe, getReadMagStripeCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * The reader takes the timeout in milliseconds in two bytes. Up to 65 s passes (65000 ≤ 65535)
     * and 66 s is refused; 0 passes and becomes 0xFFFF ms in getWaitForCardRemovalCommand. The
     * same seconds value is the CommandSender timeout in place of mTimeout.
     */
    @Override
    public void waitForCardRemoval(Integer timeoutInSeconds, DeviceResponseHandler responseHandler) {
        if (null != timeoutInSeconds && timeoutInSeconds * 1000 <= 0xFFFF) {
            CommandSender sender = new CommandSender(Command.WaitForCardRemoval, getWaitForCardRemovalCommand(timeoutInSeconds * 1000), timeoutInSeconds);
            sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
        } else {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.WaitForCardRemoval);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, responseParams);
        }
    }

    /**
     * The VAS getters and setters below share the send pattern; their replies' status bytes are
     * interpreted in the VAS cases of onData.
     */
    @Override
    public void getVasVersion(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.GetVasVersion, getVasVersionCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void getVasMerchantCount(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.GetVasMerchantCount, getVasMerchantCountCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void clearVasMerchants(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.ClearVasMerchants, getClearVasMerchantsCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void getVasErrorMessage(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.GetVasErrorMessage, getVasErrorMessageCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void activateVasExchangedMessageLog(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.ActivateVasExchangedMessageLog, getActivateVasLogCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void deactivateVasExchangedMessageLog(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.DeactivateVasExchangedMessageLog, getDeactivateVasLogCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void getVasExchangedMessageLog(DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.GetVasExchangedMessageLog, getVasLogCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void enableVasMode(VasMode vasMode, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.EnableVasMode, getEnableVasModeCommand(vasMode), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void enableVasPlseState(Boolean plseState, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.EnableVasPlseState, getEnableVasPlseCommand(plseState), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void getVasDataForMerchant(Integer vasMerchantIndex, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.GetVasDataForMerchant, getVasDataForMerchantCommand(vasMerchantIndex), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void setVasApplicationVersion(String applicationVersion, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.SetVasApplicationVersion, getSetVasApplicationVersionCommand(applicationVersion), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));

    }

    @Override
    public void setVasUnpredictableNumber(String vasUnpredictableNumber, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.SetVasUnpredictableNumber, getSetVasUnpredictableNumberCommand(vasUnpredictableNumber), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void enableVasModeForMerchant(VasMode vasMode, String merchantId, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.EnableVasModeForMerchant, getEnableVasModeForMerchantCommand(vasMode, merchantId), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void addVasMerchant(VasMode vasMode, String merchantId, String urlString, String customerCategoryFilter, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.AddVasMerchant, getAddVasMerchantCommand(vasMode, merchantId, urlString, customerCategoryFilter), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void getFirmwareChecksumInfo(FirmwareChecksumType checksumType, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.GetFirmwareChecksumInfo, getFirmwareChecksumCommand(checksumType), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void configureBeep(Boolean disableReadMagneticCardBeepSetting, Boolean disableRemoveCardBeepSetting, Boolean disableEMVStartTransactionBeepSetting, DeviceResponseHandler responseHandler) {
        CommandSender sender = new CommandSender(Command.ConfigureBeep, getConfigureBeepCommand(disableReadMagneticCardBeepSetting, disableRemoveCardBeepSetting, disableEMVStartTransactionBeepSetting), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * The version fills a fixed 10-byte field, padded with spaces by getSetFirmwareVersionCommand,
     * so longer strings are refused here.
     */
    @Override
    public void setFirmwareVersion(FirmwareComponentType firmwareComponent, String firmwareVersion, DeviceResponseHandler handler) {
        if (firmwareVersion != null && firmwareVersion.length() > 10) {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.SetFirmwareVersion);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(handler, responseParams);
            return;
        }

        CommandSender sender = new CommandSender(Command.SetFirmwareVersion, getSetFirmwareVersionCommand(firmwareComponent, firmwareVersion), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(handler));

    }

    @Override
    public void getFirmwareVersion(FirmwareComponentType firmwareComponent, DeviceResponseHandler handler) {
        CommandSender sender = new CommandSender(Command.GetFirmwareVersion, getGetFirmwareVersionCommand(firmwareComponent), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(handler));
    }

    /**
     * A successful reply sets isRkiModeEnabled, which triggerRki requires. A timeout or failure of
     * this command clears it.
     */
    @Override
    public void enableRkiMode(DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.EnableRkiMode, responseHandler);
            return;
        }
        CommandSender sender = new CommandSender(Command.EnableRkiMode, getEnableRkiCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Injection runs only after enableRkiMode has succeeded. RkiTask clears the flag after every
     * injection, so each trigger needs its own enable.
     */
    @Override
    public void triggerRki(String deviceGroupName, DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.TriggerRki, responseHandler);
            return;
        }
        if (isRkiModeEnabled) {
            startTriggerRkiTask(deviceGroupName, responseHandler);
        } else {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.TriggerRki);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.RkiModeNotEnabled);
            postResponseOnUiThread(responseHandler, responseParams);
        }
    }

    /**
     * Extra round trip for card data that arrived without a KSN. The new ResponseCallback carries
     * the original command and the partial reply, and its EncryptedDataStatus branch merges both,
     * so the caller gets one response under the original command.
     */
    private void requestEncryptedStatus(Command currentCommand, EnumMap<Parameter, Object> pendingMap, DeviceResponseHandler devicResponseHandler) {
        CommandSender sender = new CommandSender(Command.EncryptedDataStatus, getEncryptedDataStatusCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(currentCommand, pendingMap, devicResponseHandler));
    }

    private boolean hasKsn(EnumMap<Parameter, Object> pendingMap) {
        return pendingMap.containsKey(Parameter.KSN);
    }

    /**
     * Reads KSN and EncryptedTrack from the map as strings, either possibly null; callers consult
     * isComplete before packing the encrypted track.
     */
    private SessionKeyState createCardDataState(EnumMap<Parameter, Object> pendingMap) {
        return new SessionKeyState((String) pendingMap.get(Parameter.KSN), (String) pendingMap.get(Parameter.EncryptedTrack));
    }

    /**
     * Turns CommandSender events into responses for one DeviceResponseHandler. After a final
     * response the handler field is set to null, so later events on this callback carry no
     * handler. Multi-step flows pass the handler on to a new command instead of posting.
     */
    class ResponseCallback<T> implements CommandCallback {

        private DeviceResponseHandler responseHandler;
        private final Command sentCommand;
        /**
         * Non-null only for callbacks created by requestEncryptedStatus: it holds the reply
         * collected before the status request, and sentCommand holds the command that reply
         * belongs to.
         */
        private EnumMap<Parameter, Object> pendingMap = null;

        /**
         * Plain callback for a single command; sentCommand and pendingMap stay null.
         */
        ResponseCallback(DeviceResponseHandler deviceResponseHandler) {
            this(null, null, deviceResponseHandler);
        }

        private ResponseCallback(Command command, EnumMap<Parameter, Object> pendingMap, DeviceResponseHandler deviceResponseHandler) {
            this.responseHandler = deviceResponseHandler;
            this.sentCommand = command;
            this.pendingMap = pendingMap;
        }

        /**
         * Only emits progress. The text depends on the command so the caller can prompt for card
         * insertion, swipe or removal.
         */
        @Override
        public void onCommandSent(Command command, String message) {
            LogUtils.write(logTag, "LandiCommandHandler::onCaseSent::Command::" + command.toString() + "::message::" + message);
            if (responseHandler != null) {
                switch (command) {
                    case EMVStartTransaction:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseInsertCard, " Command " + command.toString() + " sent. Please Insert Card after beep.");
                        break;
                    case WaitForMagneticCardSwipe:
                        postProgressOnUiThread(responseHandler, ProgressMessage.WaitingforCardSwipe, " Command " + command.toString() + " sent. Please swipe the card.");
                        break;
                    case EMVTransactionStop:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseRemoveCard, " Command " + command.toString() + " sent. Please remove Card after beep.");
                        break;
                    case EMVFinalApplicationSelection:
                        // An automatic selection sent while awaitingAidSelection stays silent, so
                        // a caller that only started a transaction does not see an extra "sent"
                        // message.
                        if (!awaitingAidSelection) {
                            postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent, " Command " + command.toString() + " sent. Waiting for response.");
                        }
                        break;
                    default:
                        postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent, " Command " + command.toString() + " sent. Waiting for response.");
                        break;
                }
            }
        }

        /**
         * Clears the flags the command may have left set, then posts ReaderTimeout. Unlike
         * failures, a timeout never triggers an encrypted status request.
         */
        @Override
        public void onTimeout(Command command, String message) {
            LogUtils.write(logTag, "LandiCommandHandler::onCaseTimeout::Command::" + command.toString() + "::message::" + message);
            // RKI mode counts as not enabled when the enable command times out.
            if (command.equals(Command.EnableRkiMode)) {
                isRkiModeEnabled = false;
            }
            canCallCancelWait = false;
            if (Command.EMVFinalApplicationSelection == command) {
                awaitingAidSelection = false;
            }
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, command);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
            postResponseOnUiThread(responseHandler, responseParams);
            responseHandler = null;
        }

        @Override
        public void onProgress(Command command, ProgressMessage progressMessage, String message) {
            // Once a swipe, insertion or tap is reported the cancel window closes, so
            // cancelPendingWait no longer calls cancelExchange.
            if (ProgressMessage.SwipeDetected == progressMessage || ProgressMessage.CardInserted == progressMessage || ProgressMessage.TapDetected == progressMessage) {
                canCallCancelWait = false;
            }
            LogUtils.write(logTag, "LandiCommandHandler::onProgress::Command::" + command.toString() + "::message::" + message);
            postProgressOnUiThread(responseHandler, progressMessage, message);
        }

        /**
         * Central dispatcher for successful replies; every reply closes the cancel window and
         * stamps the interaction time. Single-reply commands post once and drop the handler. AID
         * batches, EMV start or selection, and swipe replies may instead send another command with
         * the same handler, so the caller's final response can come from a later round trip.
         */
        @Override
        public void onData(Command command, byte[] data) {
            if (LogUtils.isEnabled()) {
                if (null != data && 0 < data.length) {
                    LogUtils.write(logTag, "LandiCommandHandler::onSuccess::Command::" + command.toString() + "::message::" + ByteUtil.bytesToHex(data));
                } else {
                    LogUtils.write(logTag, "LandiCommandHandler::onSuccess::Command::" + command.toString());
                }
            }

            canCallCancelWait = false;
            setLastSuccessfulInteractionTimestamp();
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, command);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Success);

            switch (command) {
                //single command responses begin
                case ReadVersion:
                    readVersionResult = parseReaderVersion(data);
                    ReaderVersionInfo readerVersionInfo = (ReaderVersionInfo) readVersionResult.get(Parameter.ReaderVersionInfo);
                    // A version reply shorter than 190 bytes (16 + 3 × 48 + 3 × 10, the shorter
                    // layout parseReaderVersion reads) or lacking a hardware type is reported as
                    // UnknownError. It is not cached, so the next readVersion asks the reader
                    // again.
                    if ((data.length < 149 + 41) || null == readerVersionInfo || TextUtils.isEmpty(readerVersionInfo.getHardwareType())) {
                        readVersionResult = null;
                        postResponseOnUiThread(responseHandler, createErrorResponseMap(Command.ReadVersion, ErrorCode.UnknownError));
                    } else {
                        responseParams.putAll(readVersionResult);
                        postResponseOnUiThread(responseHandler, responseParams);
                    }
                    responseHandler = null;
                    break;

                case ReadKeyMappingInfo:
                    responseParams.putAll(parseKeyMappingInfo(data));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case ReadCertificateFilesVersion:
                    responseParams.putAll(parseCertificateFilesVersion(data));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;

                case EncryptedDataStatus:
                    // The status reply is reported under the command that started the chain. The
                    // earlier partial reply is merged first, so status fields override any of its
                    // entries with the same key.
                    responseParams.put(Parameter.Command, sentCommand);

                    if (null != pendingMap) {
                        responseParams.putAll(pendingMap);
                    }
                    responseParams.putAll(parseEncryptedDataStatusCommandResponse(data));
                    // Caches the KSN, and the encrypted track when present, for the rest of the
                    // transaction; later DOL replies reuse it through processResponseMap.
                    pendingCardData = createCardDataState(responseParams);
                    if (pendingCardData.isComplete()) {
                        packEncryptedTrack(responseParams);
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case GetFirmwareChecksumInfo:
                    String checksum = ByteUtil.bytesToString(data);
                    responseParams.put(Parameter.FirmwareChecksum, checksum);
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case RawCommand:
                    if (null != data && 0 < data.length) {
                        responseParams.put(Parameter.RawResponse, ByteUtil.bytesToHex(data));
                        // On success the fixed suffix 9000 is appended, whereas onFailure appends
                        // the error code's own value.
                        responseParams.put(Parameter.RawResponseWithResponseCode, ByteUtil.bytesToHex(data) + "9000");
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case ReadCapabilities:
                    capabilitiesResult = parseReaderCapabilities(data);
                    // Capabilities are cached only when the reply has at least 31 bytes and
                    // parsing produced both a serial number and terminal capabilities. Otherwise
                    // the cache stays empty and UnknownError is posted.
                    if ((data.length < 31) || !capabilitiesResult.containsKey(Parameter.InterfaceDeviceSerialNumber)
                            || !capabilitiesResult.containsKey(Parameter.TerminalCapabilities)) {
                        capabilitiesResult = null;
                        postResponseOnUiThread(responseHandler, createErrorResponseMap(Command.ReadCapabilities, ErrorCode.UnknownError));
                    } else {
                        responseParams.putAll(capabilitiesResult);
                        postResponseOnUiThread(responseHandler, responseParams);
                    }
                    responseHandler = null;
                    break;
                case RetrieveKSN:
                    responseParams.put(Parameter.KSN, ByteUtil.bytesToHex(data));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case CollectKeyedCardData:
                    responseParams.putAll(parseCollectKeyedData(data));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case GetFirmwareVersion:
                    responseParams.putAll(parseFirmwareVersion(data));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case ConfigureUserInterfaceOptions:
                case DisplayControl:
                case SetFirmwareVersion:
                case LoadSessionKey:
                case RevokePublicKey:
                case SubmitPublicKey:
                case ClearPublicKeys:
                case ClearAIDsList:
                case GenerateBeep:
                case EnergySaverModeTime:
                case ShutDownModeTime:
                case ActivateVasExchangedMessageLog:
                case DeactivateVasExchangedMessageLog:
                case ClearVasMerchants:
                case ResetDevice:
                case ConfigureAmountDOLData:
                case ConfigureOnlineDOLData:
                case ConfigureResponseDOLData:
                case ConfigureBeep:
                case ConfigureContactlessTransaction:
                    //commands with no parser
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                //single command responses end

                //multiple command responses begin
                //submit aids should come here
                case SubmitAIDsList:
                case SubmitContactlessAIDsList:
                case SubmitAIDsWithTLVDataList:
                    // Success of one batch sends the next with the same handler, and only the last
                    // batch posts a response. A failure on any batch goes to onFailure and ends
                    // the sequence; the unsent AIDs stay in pendingAids until the next submit
                    // replaces them.
                    if (hasPendingAids()) {
                        submitAidBatch(command, responseHandler);
                    } else {
                        postResponseOnUiThread(responseHandler, responseParams);
                        responseHandler = null;
                    }
                    break;
                case EMVFinalApplicationSelection:
                case EMVStartTransaction:
                    // Both commands share parsing because the reader may answer either with an
                    // amount DOL, an AID list or swipe data; the first reply byte chooses the
                    // format.
                    responseParams.putAll(parseResponseByCommand(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, data));
                    // Any reply to the automatic selection other than an amount DOL ends that
                    // selection here. The amount-DOL case clears the flag further down, after
                    // relabelling the command.
                    if (Command.EMVFinalApplicationSelection == command && awaitingAidSelection
                            && ResponseType.CONTACT_AMOUNT_DOL != responseParams.get(Parameter.ResponseType)) {
                        awaitingAidSelection = false;
                    }
                    if (responseParams.containsKey(Parameter.ResponseType)) {
                        ResponseType type = (ResponseType) responseParams.get(Parameter.ResponseType);
                        switch (type) {
                            case LIST_OF_AIDS:
                                //select aid when it is RP350x and a known aid is present
                                final String knownAid = findKnownAid((List<ApplicationIdentifier>) responseParams.get(Parameter.ListOfApplicationIdentifiers));
                                // On DeviceType.RP350x, the first listed AID that is in knownAids
                                // is selected automatically by re-entering sendCommand with the
                                // same handler. In that case the caller never sees the AID list.
                                if (getType() == DeviceType.RP350x && knownAid != null) {
                                    awaitingAidSelection = true;
                                    Map<Parameter, Object> aidSelectParams = new HashMap<>();
                                    aidSelectParams.put(Parameter.Command, Command.EMVFinalApplicationSelection);
                                    aidSelectParams.put(Parameter.ApplicationIdentifier, knownAid);
                                    sendCommand(aidSelectParams, responseHandler);
                                    break;
                                } else {
                                    postResponseOnUiThread(responseHandler, responseParams);
                                    responseHandler = null;
                                    break;
                                }
                            case MAGNETIC_CARD_DATA:
                                postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
                                processResponseMap(command, responseParams);
                                break;
                            case CONTACT_AMOUNT_DOL:
                                if (DeviceType.RP350x == getType()) {
                                    switch (command) {
                                        case EMVStartTransaction:
                                            if (responseParams.containsKey(Parameter.ApplicationIdentifier)
                                                    && responseParams.containsKey(Parameter.ApplicationLabel) && responseParams.containsKey(Parameter.ApplicationPriorityIndicator)) {
                                                // Only the first byte of the priority indicator is
                                                // checked. If its top bit is set (for example 0x81 &
                                                // 0x80 = 0x80) and the AID is outside knownAids, the
                                                // real reply is stored and the caller is shown a
                                                // one-entry AID list instead. The app must then
                                                // confirm by sending EMVFinalApplicationSelection
                                                // with that AID.
                                                byte[] priorityByte = HexUtils.convertHexToByteArray(responseParams.get(Parameter.ApplicationPriorityIndicator).toString());
                                                List<ApplicationIdentifier> applicationIdentifiers = new ArrayList<>();
                                                applicationIdentifiers.add(new ApplicationIdentifier(responseParams.get(Parameter.ApplicationIdentifier).toString(), responseParams.get(Parameter.ApplicationPriorityIndicator).toString(), responseParams.get(Parameter.ApplicationLabel).toString()));
                                                if ((priorityByte[0] & 0x80) > 0 && findKnownAid(applicationIdentifiers) == null) {
                                                    pendingAid = responseParams.get(Parameter.ApplicationIdentifier).toString();
                                                    pendingEmvResponse = data;
                                                    responseParams.clear();
                                                    responseParams.put(Parameter.Command, Command.EMVStartTransaction);
                                                    responseParams.put(Parameter.ResponseCode, ResponseCode.Success);
                                                    responseParams.put(Parameter.ResponseType, ResponseType.LIST_OF_AIDS);
                                                    responseParams.put(Parameter.CardType, CardType.ContactEMV);
                                                    responseParams.put(Parameter.ListOfApplicationIdentifiers, applicationIdentifiers);
                                                    // Progress goes to the same handler before the
                                                    // rewritten AID-list response is posted below.
                                                    onProgress(Command.EMVStartTransaction, ProgressMessage.ApplicationSelectionStarted, "C001");
                                                }
                                            }
                                            break;
                                        case EMVFinalApplicationSelection:
                                            // The reply to an automatic selection is relabelled as
                                            // EMVStartTransaction, since the caller only issued
                                            // the start.
                                            if (awaitingAidSelection) {
                                                responseParams.put(Parameter.Command, Command.EMVStartTransaction);
                                                awaitingAidSelection = false;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Apart from the DeviceType.RP350x rewrites above, an amount-DOL
                                // reply is posted as parsed, with no encrypted status request.
                                postResponseOnUiThread(responseHandler, responseParams);
                                responseHandler = null;
                                break;
                            case CONTACT_RESPONSE_DOL:
                            case CONTACT_ONLINE_DOL:
                            case CONTACTLESS_RESPONSE_DOL:
                            case CONTACTLESS_ONLINE_DOL:
                                // Contactless DOL replies raise a tap progress first. All four DOL
                                // types then get KSN handling through processResponseMap.
                                if(type == ResponseType.CONTACTLESS_RESPONSE_DOL || type == ResponseType.CONTACTLESS_ONLINE_DOL) {
                                    postProgressOnUiThread(responseHandler, ProgressMessage.TapDetected, null);
                                }
                                processResponseMap(command, responseParams);
                                break;
                            //rest of them, just post
                            default:
                                postResponseOnUiThread(responseHandler, responseParams);
                                responseHandler = null;
                                break;
                        }
                        break;
                    } else {
                        // No ResponseType means the reply was empty or parsing failed before a
                        // type was set; the map is posted as it stands.
                        postResponseOnUiThread(responseHandler, responseParams);
                        responseHandler = null;
                        break;
                    }
                //multiple command responses end
                case EMVCompleteTransaction:
                case EMVTransactionData:
                    // Transaction data and completion replies always go through
                    // processResponseMap, whatever their first byte selected.
                    responseParams.putAll(parseResponseByCommand(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, data));
                    processResponseMap(command, responseParams);
                    break;
                case WaitForMagneticCardSwipe:
                    // The swipe reply always triggers an encrypted status request, even when track
                    // parsing reported an error in the map.
                    responseParams.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    responseParams.putAll(parseReadMagneticCardDataCommandResponse(data));
                    postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
                    requestEncryptedStatus(command, responseParams, responseHandler);
                    break;
                case KeyPadControl:
                    // An empty reply means no PIN was entered and is reported as PIN_BY_PASS.
                    // Otherwise the hex reply is parsed according to the keypad's PIN type; a PIN
                    // type matching neither branch posts Success with no PIN fields.
                    if (data == null || data.length == 0) {
                        responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                        responseParams.put(Parameter.ErrorCode, ErrorCode.PIN_BY_PASS);
                    } else {
                        if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN) {
                            responseParams.putAll(parsePinBlockWithKsn(ByteUtil.bytesToHex(data)));
                        }
                        if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN) {
                            responseParams.putAll(parsePinBlock(ByteUtil.bytesToHex(data)));
                        }
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case BatteryInfo:
                    // BatteryInfo has no break, so it continues into the next case and ends with
                    // the same IsDeviceCharging and BatteryLevel entries as
                    // BatteryInfoWithChargingStatus.
                    responseParams.put(Parameter.BatteryLevel, Integer.valueOf(HexUtils.byteArrayToInt(data)));
                case BatteryInfoWithChargingStatus:
                    int batteryLevel = HexUtils.byteArrayToInt(data);
                    // A value of 0xFF marks charging and is reported as level -1; any other value
                    // is reported as the level itself.
                    if(batteryLevel == 0xFF) {
                        responseParams.put(Parameter.IsDeviceCharging, true);
                        responseParams.put(Parameter.BatteryLevel, -1);
                    } else {
                        responseParams.put(Parameter.IsDeviceCharging, false);
                        responseParams.put(Parameter.BatteryLevel, batteryLevel);
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case DeviceStatistics:
                    responseParams.putAll(parseDeviceStatistics(data));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case CollectZipCode:
                    responseParams.put(Parameter.ZipCode, ByteUtil.bytesToString(data));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case EnableRkiMode:
                    isRkiModeEnabled = true;
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case GetVasVersion:
                    responseParams.putAll(parseVasString(data, Parameter.VasVersion));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case GetVasMerchantCount:
                    responseParams.put(Parameter.VasMerchantCount, HexUtils.byteArrayToInt(data));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case GetVasErrorMessage:
                    responseParams.putAll(parseVasString(data, Parameter.LastVasErrorMessage));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case GetVasExchangedMessageLog:
                    responseParams.putAll(parseVasString(data, Parameter.VasExchangedMessageLog));
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case SetVasUnpredictableNumber:
                case SetVasApplicationVersion:
                    // The first reply byte is a status. 3 is reported as VasBadLength; every other
                    // value, zero or not, is posted as Success.
                    if (data[0] != 0) {
                        if (data[0] == 3) {
                            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                            responseParams.put(Parameter.ErrorCode, ErrorCode.VasBadLength);
                        }
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case EnableVasMode:
                case EnableVasPlseState:
                    // Status 2 maps to VasBadValue; other non-zero statuses still post Success.
                    if (data[0] != 0) {
                        if (data[0] == 2) {
                            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                            responseParams.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                        }
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case EnableVasModeForMerchant:
                    // Status 2 maps to VasBadValue and 32 to VasParameterNotSet; every other value
                    // posts Success. AddVasMerchant below uses the same mapping.
                    if (data[0] != 0) {
                        if (data[0] == 2) {
                            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                            responseParams.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                        } else if (data[0] == 32) {
                            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                            responseParams.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
                        }
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case AddVasMerchant:
                    if (data[0] != 0) {
                        if (data[0] == 2) {
                            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                            responseParams.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                        } else if (data[0] == 32) {
                            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                            responseParams.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
                        }
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                case GetVasDataForMerchant:
                    // A zero first byte leaves VasData out of an otherwise successful response.
                    // parseVasData reads that same byte as the merchant ID length.
                    if (data[0] != 0) {
                        responseParams.putAll(parseVasData(data));
                    }
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
                default:
                    //for rest of the cases, just post
                    postResponseOnUiThread(responseHandler, responseParams);
                    responseHandler = null;
                    break;
            }
        }

        /**
         * Adds KSN data to an EMV or swipe reply in one of three ways. A reply carrying its own
         * KSN becomes the cached state; otherwise cached state from earlier in the transaction is
         * copied in; with neither, an EncryptedDataStatus request is sent and the response waits
         * for it. Only the first two paths post immediately.
         */
        private void processResponseMap(Command command, EnumMap<Parameter, Object> map) {
            if (hasKsn(map)) {
                pendingCardData = createCardDataState(map);
                if (pendingCardData.isComplete()) {
                    packEncryptedTrack(map);
                }
                postResponseOnUiThread(responseHandler, map);
                responseHandler = null;
            } else if (null != pendingCardData) {
                // The KSN is copied even when the cached state is incomplete; the encrypted track
                // and its packed form are added only when the state is complete.
                map.put(Parameter.KSN, pendingCardData.getKsn());
                if (pendingCardData.isComplete()) {
                    map.put(Parameter.EncryptedTrack, pendingCardData.getEncryptedTrack());
                    packEncryptedTrack(map);
                }
                postResponseOnUiThread(responseHandler, map);
                responseHandler = null;
            } else {
                requestEncryptedStatus(command, map, responseHandler);
            }
        }

        /**
         * Error counterpart of onData. It drops the cancel-failed error that follows
         * cancelPendingWait and tears the connection down on CardReaderNotConnected. For EMV and
         * swipe commands it still parses whatever bytes came back before choosing between posting
         * and fetching encrypted status.
         */
        @Override
        public void onFailure(Command command, ErrorCode errorCode, String message, byte[] response) {
            if (cancelWaitIssued && errorCode == ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand) {
                cancelWaitIssued = false;
                LogUtils.write(logTag, "Ignoring cancelWait error::" + errorCode);
                return;
            }
            if (Command.EMVFinalApplicationSelection == command) {
                awaitingAidSelection = false;
            }
            if (LogUtils.isEnabled()) {
                if (null != response && 0 < response.length) {
                    LogUtils.write(logTag, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message + "::response::" + ByteUtil.bytesToHex(response));
                } else {
                    LogUtils.write(logTag, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message);
                }
            }
            canCallCancelWait = false;
            // A failure still counts as contact with the reader, so it resets the idle timer used
            // by shouldSetupConnection.
            setLastSuccessfulInteractionTimestamp();
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            // When the status request of a chain fails, the earlier partial reply is delivered
            // under the original command with whatever ResponseCode it already had. No error for
            // the status request itself is added.
            if (Command.EncryptedDataStatus == command && pendingMap != null) {
                responseParams.put(Parameter.Command, sentCommand);
                responseParams.putAll(pendingMap);
            }
            if (Command.EncryptedDataStatus != command) {
                responseParams.put(Parameter.Command, command);
                responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                responseParams.put(Parameter.ErrorCode, errorCode);
            }
            // A lost reader is reported first and then closed in the background with the failure
            // message.
            if (ErrorCode.CardReaderNotConnected == errorCode) {
                postResponseOnUiThread(responseHandler, responseParams);
                responseHandler = null;
                startCloseDeviceTask(message);
            } else {
                switch (command) {
                    case EMVStartTransaction:
                    case EMVFinalApplicationSelection:
                    case EMVCompleteTransaction:
                    case EMVTransactionData:
                        try {
                            // Any exception from parsing the failure bytes is logged, so the error
                            // response is still sent.
                            responseParams.putAll(parseResponseByCommand(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, response));
                        } catch (Exception e) {
                            LogUtils.write(logTag, e);
                        }
                        notifyError(responseParams, errorCode, message, command);
                        break;
                    case WaitForMagneticCardSwipe:
                        // ResponseType and any fields parsed from the failed swipe reply are added
                        // before notifyError decides how to finish.
                        responseParams.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                        responseParams.putAll(parseReadMagneticCardDataCommandResponse(response));
                        notifyError(responseParams, errorCode, message, command);
                        break;
                    case EnableRkiMode:
                        isRkiModeEnabled = false;
                        postResponseOnUiThread(responseHandler, responseParams);
                        responseHandler = null;
                        break;
                    case RawCommand:
                        if (null != response && 0 < response.length) {
                            responseParams.put(Parameter.RawResponse, ByteUtil.bytesToHex(response));
                            // Raw failures carry the reply hex followed by the error code's value
                            // in RawResponseWithResponseCode.
                            responseParams.put(Parameter.RawResponseWithResponseCode, ByteUtil.bytesToHex(response) + errorCode.getValue());
                        }
                        postResponseOnUiThread(responseHandler, responseParams);
                        responseHandler = null;
                        break;
                    default:
                        postResponseOnUiThread(responseHandler, responseParams);
                        responseHandler = null;
                        break;
                }
            }
        }

        /**
         * A command cancelled through cancelWait posts the error at once. Any other EMV or swipe
         * failure first requests encrypted status, so the error response also carries the KSN and
         * encrypted data and arrives from the status callback.
         */
        private void notifyError(EnumMap<Parameter, Object> responseParams, ErrorCode errorCode, String message, Command command) {
            if (errorCode == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand) {
                postResponseOnUiThread(responseHandler, responseParams);
                responseHandler = null;
            } else {
                requestEncryptedStatus(command, responseParams, responseHandler);
            }
        }
    }

    /**
     * Link-level callback passed to openDevice for mCommManager. Errors close the device, while
     * received data only refreshes the idle timer and is logged.
     */
    private class ConnectionHandler implements CommunicationCallBack {

        /**
         * Every link error starts a close, whose message reaches the status handler only while a
         * headset is plugged.
         */
        @Override
        public void onError(int errorCode, String message) {
            LogUtils.write(logTag, "LandiReaderConnectionHandler::onError::" + ErrorCode.getEnum(errorCode) + "::message::" + message);
            startCloseDeviceTask(message);
        }

        @Override
        public void onProgress(byte[] progress) {
            String progressInHex = ByteUtil.bytesToHex(progress);
            LogUtils.write(logTag, "LandiReaderConnectionHandler::onProgress::" + progressInHex);
        }

        @Override
        public void onReceive(byte[] data) {
            LogUtils.write(logTag, "LandiReaderConnectionHandler::onReceive::");

            setLastSuccessfulInteractionTimestamp();
            try {
                // ResponseParser is used here only to choose what to log; its exceptions are
                // caught and logged.
                ResponseParser parser = new ResponseParser(data);
                if (parser.isSuccess()) {
                    LogUtils.write(logTag, "LandiReaderConnectionHandler::onReceive::" + parser.getBodyHex());
                } else {
                    LogUtils.write(logTag, "LandiReaderConnectionHandler::onReceive::" + parser.getStatusWord());
                }
            } catch (Exception ex) {
                LogUtils.write(logTag, ex);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(logTag, "LandiReaderConnectionHandler::onSendOK::");
        }

        @Override
        public void onTimeout() {
            LogUtils.write(logTag, "LandiReaderConnectionHandler::onTimeout::");
        }
    }


    /**
     * Any status change also invalidates the cached version and capability replies, so readVersion
     * and getDeviceCapabilities ask the reader again after a reconnect.
     */
    @Override
    protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler deviceStatusHandler, boolean deviceStatus, String message) {
        clearCachedResults();
        super.postDeviceStatusOnStatusHandler(deviceStatusHandler, deviceStatus, message);
    }

    /**
     * Tracks the wired-headset broadcast's "state" extra: 0 is unplugged, 1 is plugged, and other
     * values, including the -1 default for a missing extra, are ignored. A plug while initialized
     * starts an open with no listener, so the result goes to currentDeviceStatusHandler.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        LogUtils.write(logTag, "Headset is unplugged");
                        headsetPlugged = false;
                        break;
                    case 1:
                        LogUtils.write(logTag, "Headset is plugged");
                        headsetPlugged = true;
                        if (isInitialized) {
                            startOpenDeviceTask(null);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Raises the music stream to its maximum one step at a time. For example, a maximum of 15 and
     * a current level of 9 gives 6 ADJUST_RAISE calls. context must already be set.
     */
    protected void raiseVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int steps = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        for (int i = 0; i < steps; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
        }
    }

    /**
     * Null when no device was activated; openDevice then receives a null identifier.
     */
    protected String getActivatedDeviceIdentifier() {
        return device != null ? device.getIdentifier() : null;
    }

    private String getClearAidsCommand() {
        return "FF810100000000";
    }

    protected String getBatteryStatusCommand() {
        return "FF88000000";
    }

    protected String getBatteryLevelWithChargingStatusCommand() {
        return "FF88000100";
    }

    protected String getDeviceStatisticsCommand() {
        return "FF88010000";
    }

    private String getClearPublicKeysCommand() {
        return "FF810400000000";
    }

    /**
     * Builds FF8107, a one-byte list selector, a two-byte body length, the body and a trailing 00.
     * The body is each parameter's tag string followed by its maximum length as one byte, so a
     * parameter with a two-byte tag and maximum 6 gives a three-byte body and length 0003.
     * Commands without a selector return null.
     */
    protected String getConfigureDOLListCommand(Command command, List<Parameter> dolList) {
        StringBuilder commandBuilder = new StringBuilder();
        StringBuilder dolBuilder = new StringBuilder();
        commandBuilder.append("FF8107");
        for (Parameter eachParam : dolList) {
            dolBuilder.append(eachParam.getTagString());
            // Maximum lengths above 255 do not fit one byte and are sent as FF.
            if (eachParam.getMaxLength() > 255) {
                dolBuilder.append("FF");
            } else {
                dolBuilder.append(String.format("%02X", eachParam.getMaxLength()));
            }
        }
        switch (command) {
            case ConfigureAmountDOLData:
                commandBuilder.append("00");
                break;
            case ConfigureOnlineDOLData:
                commandBuilder.append("01");
                break;
            case ConfigureResponseDOLData:
                commandBuilder.append("02");
                break;
            case ConfigureContactlessResponseDOLData:
                commandBuilder.append("03");
                break;
            case ConfigureContactlessOnlineDOLData:
                commandBuilder.append("04");
                break;
            default:
                return null;
        }
        // Lengths count bytes, two hex characters per byte, which is why the builder length is
        // halved.
        commandBuilder.append(String.format("%04X", dolBuilder.length() / 2));
        commandBuilder.append(dolBuilder);
        commandBuilder.append("00");
        LogUtils.write(logTag, "getConfigureDOLListCommand::" + commandBuilder.toString());
        return commandBuilder.toString();
    }

    private String getEncryptedDataStatusCommand() {
        return "FF84000000";
    }

    /**
     * Wraps the AID hex as FF811200, a two-byte length, the AID and 00. A 14-character AID gives
     * length 0007.
     */
    private String getSelectAidCommand(Map<Parameter, Object> inputParams) {
        String aid = (String) inputParams.get(Parameter.ApplicationIdentifier);
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("FF811200");
        commandBuilder.append(String.format("%04X", aid.length() / 2));
        commandBuilder.append(aid);
        commandBuilder.append("00");
        return commandBuilder.toString();
    }

    protected String getGenerateBeepCommand() {
        return "FF0A000000";
    }

    protected String getReadCapabilitiesCommand() {
        return "FF00020000";
    }

    protected String getReadMagStripeCommand() {
        return "FF03020003FFFF0000";
    }

    private String getReadVersionCommand() {
        return "FF00010000";
    }

    private String getReadKeyMappingCommand() {
        return "FF870000000330303000";
    }

    private String getReadCertificatesCommand() {
        return "FF88050000";
    }

    private String getResetDeviceCommand() {
        return "FF00000000";
    }

    private String getRetrieveKsnCommand() {
        return "FF8500050008000000010000000000";
    }

    /**
     * One flag byte selects enable (01) or disable (00) between the fixed prefix and the trailing
     * 00.
     */
    protected String getEnableContactlessCommand(boolean enable) {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("FF8802");
        if (enable) {
            commandBuilder.append("01");
        } else {
            commandBuilder.append("00");
        }
        commandBuilder.append("00");
        return commandBuilder.toString();
    }

    protected String getEnableFirmwareUpdateCommand() {
        return "FF89020000";
    }

    /**
     * The body starts with the AID count as one byte, followed by each AID's formatted string. The
     * selector after FF8100 is 02 for contactless lists, 03 for lists with TLV data and 00
     * otherwise. takeAidBatch caps each batch, so the count never exceeds 25.
     */
    private String getSubmitAidsCommand(Command command, List<ApplicationIdentifier> aids) {
        StringBuilder commandBuilder = new StringBuilder();
        StringBuilder tagBuilder = new StringBuilder();
        commandBuilder.append("FF8100");
        if (command == Command.SubmitContactlessAIDsList) {
            commandBuilder.append("02");
        } else if (command == Command.SubmitAIDsWithTLVDataList) {
            commandBuilder.append("03");
        } else {
            commandBuilder.append("00");
        }
        int aidSize = aids.size();
        tagBuilder.append(String.format("%02X", aidSize));
        for (ApplicationIdentifier eachAid : aids) {
            tagBuilder.append(eachAid.getFormattedString());
        }
        commandBuilder.append(String.format("%04X", tagBuilder.length() / 2));
        commandBuilder.append(tagBuilder);
        commandBuilder.append("00");
        return commandBuilder.toString();
    }

    /**
     * The length prefix counts the bytes of the key's formatted string.
     */
    private String getSubmitKeyCommand(PublicKey publicKey) {
        StringBuilder commandBuilder = new StringBuilder();
        String publicKeyString = publicKey.getFormattedString();
        commandBuilder.append("FF810200");
        commandBuilder.append(String.format("%04X", publicKeyString.length() / 2));
        commandBuilder.append(publicKeyString);
        commandBuilder.append("00");
        return commandBuilder.toString();
    }

    /**
     * Concatenates the RID and CA key index hex before the length. For example, a 10-character RID
     * and a 2-character index give length 0006.
     */
    private String getRevokeKeyCommand(PublicKey publicKey) {
        StringBuilder commandBuilder = new StringBuilder();
        String publicKeyString = publicKey.getRID() + publicKey.getCAPublicKeyIndex();
        commandBuilder.append("FF810300");
        commandBuilder.append(String.format("%04X", publicKeyString.length() / 2));
        commandBuilder.append(publicKeyString);
        commandBuilder.append("00");
        return commandBuilder.toString();
    }

    /**
     * Builds start, transaction-data or complete commands from the parameters EmvParameterRules
     * lists for the command. Each non-null value is written as tag, length and value hex, in the
     * order the rules set iterates. Command and P2Field are skipped because they shape the header,
     * not the body. Any other command returns null.
     */
    private String getTransactionCommand(Map<Parameter, Object> paramsMap) {
        StringBuilder commandBuilder = new StringBuilder();
        StringBuilder tagBuilder = new StringBuilder();
        Command userCommand = (Command) paramsMap.get(Parameter.Command);
        Set<ParameterRequirement> parameterList = EmvParameterRules.getRules(userCommand);
        String p2 = "00";
        // P2 is copied verbatim into the start-transaction header; the other commands here do not
        // use it.
        if (paramsMap.containsKey(Parameter.P2Field) && null != paramsMap.get(Parameter.P2Field)) {
            p2 = paramsMap.get(Parameter.P2Field).toString();
        }
        switch (userCommand) {
            case EMVStartTransaction:
                commandBuilder.append("FF8110").append(p2);
                break;
            case EMVTransactionData:
                commandBuilder.append("FF811300");
                break;
            case EMVCompleteTransaction:
                commandBuilder.append("FF811500");

                // For DeviceType.RP350x, the caller's map is changed in place before the body is
                // built. A missing AuthorizationCode is filled with a fixed value when
                // ResultofOnlineProcess is 01, and an AuthorizationResponseCode of 3130 is
                // replaced by 3030.
                if (getType() == DeviceType.RP350x &&
                        paramsMap.containsKey(Parameter.ResultofOnlineProcess)
                        && paramsMap.get(Parameter.ResultofOnlineProcess).equals("01")
                        && !paramsMap.containsKey(Parameter.AuthorizationCode)) {
                    paramsMap.put(Parameter.AuthorizationCode, "123456");
                }
                if (getType() == DeviceType.RP350x &&
                        paramsMap.containsKey(Parameter.AuthorizationResponseCode)
                        && paramsMap.get(Parameter.AuthorizationResponseCode).equals("3130")) {
                    paramsMap.put(Parameter.AuthorizationResponseCode, "3030");
                }
                break;
            default:
                return null;
        }
        for (ParameterRequirement eachParam : parameterList) {
            Parameter parameter = eachParam.getParameter();
            Object value = paramsMap.get(parameter);
            if (null != parameter && parameter != Parameter.Command && parameter != Parameter.P2Field && null != value) {
                tagBuilder.append(parameter.getTagString());
                // The length is half the hex length. Values up to 255 bytes get one length byte
                // and longer ones two; for example, a 12-digit hex value gives 06.
                int length = value.toString().length() / 2;
                if (length > 255) {
                    tagBuilder.append(String.format("%04X", length));
                } else {
                    tagBuilder.append(String.format("%02X", length));
                }
                tagBuilder.append(value);
            }
        }
        commandBuilder.append(String.format("%04X", tagBuilder.length() / 2));
        commandBuilder.append(tagBuilder);
        commandBuilder.append("00");
        LogUtils.write(logTag, "getTransactionCommand::" + userCommand.toString() + "::" + commandBuilder.toString());
        return commandBuilder.toString();
    }

    /**
     * Same tag-length-value body as getTransactionCommand, under FF811600, with two differences:
     * P2Field is not excluded, and the two-byte length form starts above 127 bytes instead of 255.
     * With no values, the body length is 0000 and only the header and trailer are sent.
     */
    private String getTransactionStopCommand(Map<Parameter, Object> paramsMap) {
        StringBuilder commandBuilder = new StringBuilder();
        StringBuilder tagBuilder = new StringBuilder();
        Command userCommand = (Command) paramsMap.get(Parameter.Command);
        Set<ParameterRequirement> parameterList = EmvParameterRules.getRules(userCommand);
        commandBuilder.append("FF811600");
        for (ParameterRequirement eachParam : parameterList) {
            Parameter parameter = eachParam.getParameter();
            Object value = paramsMap.get(parameter);
            if (null != parameter && parameter != Parameter.Command && null != value) {
                tagBuilder.append(parameter.getTagString());
                int length = value.toString().length() / 2;
                if (length > 127) {
                    tagBuilder.append(String.format("%04X", length));
                } else {
                    tagBuilder.append(String.format("%02X", length));
                }
                tagBuilder.append(value);
            }
        }
        commandBuilder.append(String.format("%04X", tagBuilder.length() / 2));
        if (tagBuilder.length() > 0) {
            commandBuilder.append(tagBuilder);
        }
        commandBuilder.append("00");
        LogUtils.write(logTag, "getTransactionStopCommand::" + commandBuilder.toString());
        return commandBuilder.toString();
    }

    /**
     * Builds FF8701, the key type byte, a two-byte length, the key data and 00. Key data is the
     * session locator, eight zero digits, the master locator, eight zero digits, the encrypted
     * key, the KCV (type 1 only) and then the KSN. keyType must already be 0 or 1, as
     * loadSessionKey checks.
     */
    private String getLoadSessionKeyCommand(int keyType, String sessionKeyLocator, String masterKeyLocator, String encryptedKey, String kcv, String ksn) {
        StringBuilder command = new StringBuilder("FF8701");
        String keyData = null;

        if (TextUtils.isEmpty(ksn)) {
            ksn = "00000000";
        }

        if (keyType == 0) {
            keyData = String.format("%s00000000%s00000000%s%s", sessionKeyLocator, masterKeyLocator, encryptedKey, ksn);
        } else if (keyType == 1) {
            keyData = String.format("%s00000000%s00000000%s%s%s", sessionKeyLocator, masterKeyLocator, encryptedKey, kcv, ksn);
        }
        command.append(String.format("%02X%04X%s00", keyType, keyData.length() / 2, keyData));
        return command.toString();
    }

    /**
     * Values above 255 need two bytes: 300 s gives FF88040002012C00, while 60 s gives
     * FF880400013C00 with a one-byte length.
     */
    private String getEnergySaverCommand(int timeInSeconds) {
        String command;
        if (timeInSeconds > 255) {
            command = String.format("FF88040002%04X00", timeInSeconds);
        } else {
            command = String.format("FF88040001%02X00", timeInSeconds);
        }
        return command;
    }

    /**
     * Minutes fit in one byte, and setShutDownModeTime keeps them in 0..255; 10 minutes gives
     * FF880401010A00.
     */
    private String getShutDownCommand(int timeInMinutes) {
        return String.format("FF88040101%02X00", timeInMinutes);
    }

    /**
     * Milliseconds go in two bytes, and 0 is replaced by 0xFFFF; 30000 ms gives FF01020002753000.
     */
    private String getWaitForCardRemovalCommand(int timeoutInMilliseconds) {
        String command = null;
        if (timeoutInMilliseconds != 0) {
            command = String.format("FF01020002%04X00", timeoutInMilliseconds);
        } else {
            command = String.format("FF01020002%04X00", 0xFFFF);
        }
        return command;
    }

    private String getVasVersionCommand() {
        return "FF900000000000";
    }

    private String getVasMerchantCountCommand() {
        return "FF900200000000";
    }

    private String getClearVasMerchantsCommand() {
        return "FF900500000000";
    }

    private String getVasErrorMessageCommand() {
        return "FF900900000000";
    }

    private String getActivateVasLogCommand() {
        return "FF900D00000000";
    }

    private String getDeactivateVasLogCommand() {
        return "FF900E00000000";
    }

    private String getVasLogCommand() {
        return "FF900F00000000";
    }

    /**
     * The merchant index is sent as one byte; index 3 gives FF90080000010300.
     */
    private String getVasDataForMerchantCommand(int index) {
        return String.format("FF9008000001%02X00", index);
    }

    /**
     * true sends 01 and false sends 00; a null flag cannot be unboxed.
     */
    private String getEnableVasPlseCommand(Boolean plseStatus) {
        return String.format("FF900A000001%02X00", plseStatus ? 1 : 0);
    }

    /**
     * Each VasMode maps to a one-byte code. The codes do not follow the enum's listed order
     * (PayOnly is 02, DualMode 01). A mode not listed appends no byte.
     */
    private String getEnableVasModeCommand(VasMode vasMode) {
        StringBuilder command = new StringBuilder("FF9001000001");
        switch (vasMode) {
            case VASOnly:
                command.append("00");
                break;
            case PayOnly:
                command.append("02");
                break;
            case DualMode:
                command.append("01");
                break;
            case SignUp:
                command.append("03");
                break;
            case Single:
                command.append("04");
                break;
            default: // unknown
                break;
        }
        command.append("00");
        return command.toString();
    }

    /**
     * The body is one length byte plus the ASCII bytes, so the outer length is one more than the
     * data. "AB" becomes 4142, giving FF900B00, 0003, 02, 4142, 00.
     */
    private String getSetVasUnpredictableNumberCommand(String unpredictableNumber) {
        String data = HexUtils.convertASCII2HexaDecimal(unpredictableNumber);
        int dataLength = data.length() / 2;
        int length = dataLength + 1;
        StringBuilder command = new StringBuilder("FF900B00");
        command.append(String.format("%04X", length));
        command.append(String.format("%02X", dataLength));
        command.append(data);
        command.append("00");
        return command.toString();
    }

    /**
     * Same layout as the unpredictable-number command under FF900C00: outer length, inner length
     * byte, ASCII hex, 00.
     */
    private String getSetVasApplicationVersionCommand(String applicationVersion) {
        String data = HexUtils.convertASCII2HexaDecimal(applicationVersion);
        int dataLength = data.length() / 2;
        int length = dataLength + 1;
        StringBuilder command = new StringBuilder("FF900C00");
        command.append(String.format("%04X", length));
        command.append(String.format("%02X", dataLength));
        command.append(data);
        command.append("00");
        return command.toString();
    }

    /**
     * Outer length = merchant ID bytes + 2, for the mode byte and the ID length byte. "ABC" gives
     * 0005, then the mode, 03 and the three ID bytes.
     */
    private String getEnableVasModeForMerchantCommand(VasMode vasMode, String merchantId) {
        StringBuilder command = new StringBuilder("FF900300");
        String stringHex = HexUtils.convertASCII2HexaDecimal(merchantId);
        int merchantDataLength = stringHex.length() / 2;
        command.append(String.format("%04X", merchantDataLength + 2));
        switch (vasMode) {
            case VASOnly:
                command.append("00");
                break;
            case DualMode:
                command.append("01");
                break;
            case PayOnly:
                command.append("02");
                break;
            case SignUp:
                command.append("03");
                break;
            case Single:
                command.append("04");
                break;
            default:
                break;
        }
        command.append(String.format("%02X", merchantDataLength));
        command.append(stringHex);
        command.append("00");
        return command.toString();
    }

    /**
     * The outer length counts the mode byte, three one-byte field lengths and the three ASCII
     * fields. Merchant "AB", URL "X" and an empty filter give 2 + 2 + 1 + 1 + 1 + 0 = 7, written
     * as 0007.
     */
    private String getAddVasMerchantCommand(VasMode vasMode, String merchantId, String urlString, String customerCategoryFilter) {
        StringBuilder command = new StringBuilder("FF900400");
        String stringHexMerchantId = HexUtils.convertASCII2HexaDecimal(merchantId);
        String stringHexUrl = HexUtils.convertASCII2HexaDecimal(urlString);
        String stringHexFilter = HexUtils.convertASCII2HexaDecimal(customerCategoryFilter);
        int merchantDataLength = stringHexMerchantId.length() / 2;
        int urlDataLength = stringHexUrl.length() / 2;
        int filterDataLength = stringHexFilter.length() / 2;
        command.append(String.format("%04X", merchantDataLength + 2 + 1 + urlDataLength + 1 + filterDataLength));
        switch (vasMode) {
            case VASOnly:
                command.append("00");
                break;
            case DualMode:
                command.append("01");
                break;
            case PayOnly:
                command.append("02");
                break;
            case SignUp:
                command.append("03");
                break;
            case Single:
                command.append("04");
                break;
            default:
                break;
        }
        command.append(String.format("%02X", merchantDataLength));
        command.append(stringHexMerchantId);
        command.append(String.format("%02X", urlDataLength));
        command.append(stringHexUrl);
        command.append(String.format("%02X", filterDataLength));
        command.append(stringHexFilter);
        command.append("00");
        return command.toString();
    }

    private String getEnableRkiCommand() {
        return "FF89000000";
    }

    /**
     * Static software checksums use one selector; every other type, including null, uses the
     * second.
     */
    private String getFirmwareChecksumCommand(FirmwareChecksumType checksumType) {
        if (checksumType == FirmwareChecksumType.StaticSoftware) {
            return "FF88090600";
        } else {
            return "FF88090700";
        }
    }

    /**
     * Each true flag sets one bit: magnetic read 0x08, card removal 0x04, EMV start 0x02. All
     * three set gives 0E and FF880700010E00. None of the flags may be null.
     */
    private String getConfigureBeepCommand(Boolean disableReadMagneticCardBeepSetting, Boolean disableRemoveCardBeepSetting, Boolean disableEMVStartTransactionBeepSetting) {
        String command = "FF88070001";
        int value = 0;
        if (disableReadMagneticCardBeepSetting) {
            value |= 0x08;
        }
        if (disableRemoveCardBeepSetting) {
            value |= 0x04;
        }
        if (disableEMVStartTransactionBeepSetting) {
            value |= 0x02;
        }
        command += String.format("%02X", value);
        command += "00";
        return command;
    }

    /**
     * Selectors 00, 01 and 02 pick the component. The version is written as ASCII hex padded with
     * 20 bytes to exactly ten characters, matching the fixed length byte 0A; "1.2" gets seven 20
     * pairs.
     */
    private String getSetFirmwareVersionCommand(FirmwareComponentType firmwareComponent, String firmwareVersion) {
        StringBuilder command = new StringBuilder("FF8809");
        switch (firmwareComponent) {
            case Overall:
                command.append("00");
                break;
            case StaticSoftware:
                command.append("01");
                break;
            case DynamicConfiguration:
                command.append("02");
                break;
            default:
                break;
        }
        command.append("0A");
        String firmwareVersionHexa = HexUtils.convertASCII2HexaDecimal(firmwareVersion);
        command.append(firmwareVersionHexa);
        int numberOfSpaces = 10 - firmwareVersion.length();
        for (int i = 0; i < numberOfSpaces; i++) {
            command.append("20");
        }
        command.append("00");
        return command.toString();
    }

    /**
     * Reads use selectors 03, 04 and 05 for the same components that setFirmwareVersion writes
     * with 00, 01 and 02.
     */
    private String getGetFirmwareVersionCommand(FirmwareComponentType firmwareComponent) {
        StringBuilder command = new StringBuilder("FF8809");
        switch (firmwareComponent) {
            case Overall:
                command.append("03");
                break;
            case StaticSoftware:
                command.append("04");
                break;
            case DynamicConfiguration:
                command.append("05");
                break;
            default:
                break;
        }
        command.append("00");
        return command.toString();
    }

    /**
     * Reads one entry at currPointer and returns where the next entry starts. An entry is a track
     * number byte, two status bytes (both zero means readable), a two-byte length and the data.
     * Returning response.length ends the loop in parseMagneticTrackData.
     */
    private int parseTrackEntry(byte[] response, int currPointer, EnumMap<Parameter, Object> resultMap) {
        try {
            byte track = response[currPointer++];
            boolean trackStatus = response[currPointer] == 0x00 && response[currPointer + 1] == 0x00 ? true : false;
            currPointer += 2;
            int trackLength = response[currPointer] * 256 + response[currPointer + 1];
            currPointer += 2;
            // Only readable, non-empty tracks that fit in the buffer are stored. An unreadable or
            // empty track 1 to 4 is skipped, leaving the pointer just past its five header bytes;
            // any other track number in that state ends the scan.
            if (trackStatus && trackLength > 0 && trackLength + currPointer <= response.length) {
                byte trackData[] = new byte[trackLength];
                System.arraycopy(response, currPointer, trackData, 0, trackLength);
                switch (track) {
                    case 0x01:
                        resultMap.put(Parameter.Track1Data, ByteUtil.bytesToHex(trackData));
                        break;
                    case 0x02:
                        resultMap.put(Parameter.Track2Data, ByteUtil.bytesToHex(trackData));
                        break;
                    case 0x03:
                        resultMap.put(Parameter.Track3Data, ByteUtil.bytesToHex(trackData));
                        break;
                    case 0x04:
                        resultMap.put(Parameter.VirtualTrackData, ByteUtil.bytesToHex(trackData));
                        break;
                    // Track 5 is stored and then, having no break, falls into the default branch,
                    // so it also ends the scan like an unknown track number.
                    case 0x05:
                        resultMap.put(Parameter.VirtualTrack5Data, ByteUtil.bytesToHex(trackData));
                    default:
                        // any other track ends the parsing
                        currPointer = response.length;
                }
                // Also added after the default branch set the end, which keeps the result at or
                // past response.length.
                currPointer += trackLength;
            } else if (!(track >= 0x01 && track <= 0x04)) {
                currPointer = response.length;
            }
        } catch (Exception e) {
            // Don't read past the end of buffer
            LogUtils.write("Exception", e.getMessage());
            currPointer = response.length;
        }
        return currPointer;
    }

    /**
     * Parses the swipe variant of an EMV start or selection reply. Byte 0 is the reply type and is
     * skipped, then track entries are read until one ends the scan. The KSN and encrypted track
     * are found afterwards by searching for a fixed three-byte marker, not by position.
     */
    private EnumMap<Parameter, Object> parseMagneticTrackData(byte[] response) {
        int currPointer = 0;
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        try {
            final int responseLength = response.length;
            currPointer++;
            while (currPointer < responseLength) {
                currPointer = parseTrackEntry(response, currPointer, resultMap);
            }

            final int referenceKSN = indexOfBytes(response, new byte[] { (byte) 0xDF, (byte) 0x82, (byte) 0x25 });
            if (-1 != referenceKSN) {
                int index = referenceKSN + 3;
                byte ksnLength = response[index++];
                byte[] ksnData = new byte[ksnLength];
                System.arraycopy(response, index, ksnData, 0, ksnLength);
                // The KSN field is decoded as text and cut to its first 20 characters. A shorter
                // field throws, and the map is then marked ResponseCode Error.
                resultMap.put(Parameter.KSN, new String(ksnData, "UTF-8").substring(0, 20));

                // Skips the KSN bytes and three further bytes to reach the encrypted track's
                // length byte.
                index += ksnLength + 3;
                int encryptedTrackLength = response[index++];
                // BER-style length: a first byte with the top bit set gives the number of length
                // bytes that follow, so 0x81 0x90 means one length byte, 0x90 = 144. The byte is
                // sign-extended (0x81 becomes -127), but & 0x80 and & 0x7F still yield 0x80 and 1.
                if ((encryptedTrackLength & 0x80) > 0) {
                    //taking care of more than one byte length for TLV data
                    int numberOfLengthBytes = (encryptedTrackLength & 0x7f);
                    byte[] encryptedTrackLengthInBytes = new byte[numberOfLengthBytes];
                    System.arraycopy(response, index, encryptedTrackLengthInBytes, 0, numberOfLengthBytes);
                    encryptedTrackLength = HexUtils.byteArrayToInt(encryptedTrackLengthInBytes);
                    index += numberOfLengthBytes;
                }

                byte[] encryptedTrackData = new byte[encryptedTrackLength];
                System.arraycopy(response, index, encryptedTrackData, 0, encryptedTrackLength);
                resultMap.put(Parameter.EncryptedTrack, ByteUtil.bytesToHex(encryptedTrackData));
            }
            resultMap.put(Parameter.CardType, CardType.MagneticStripe);
            applyTrackData(resultMap);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return resultMap;
    }

    /**
     * Walks a TLV stream with three-byte tags and one-byte lengths, keeping four known tags and
     * ignoring the rest. Each tag and length is copied into the low bytes of a four-byte array
     * whose top byte stays zero. BigInteger therefore reads them as non-negative, so a length byte
     * 0x90 becomes 144. FormatID is always 77.
     */
    private EnumMap<Parameter, Object> parseCollectKeyedData(byte[] response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        resultMap.put(Parameter.FormatID, "77");
        if (null != response) {
            int dataLength = response.length;
            int tagLength = 3;
            int tagLengthLength = 1;
            int threshold = dataLength - tagLength - tagLengthLength;
            int currentIndex = 0;
            byte[] tagInBytes = new byte[4];
            byte[] tagLengthInBytes = new byte[4];
            if (threshold >= 0) {
                // Loops while at least four bytes remain for a tag and its length.
                while (currentIndex <= threshold) {
                    System.arraycopy(response, currentIndex, tagInBytes, 1, tagLength);
                    currentIndex += tagLength;
                    int tag = new BigInteger(tagInBytes).intValue();
                    System.arraycopy(response, currentIndex, tagLengthInBytes, 3, tagLengthLength);
                    currentIndex += tagLengthLength;
                    int tagValueLength = new BigInteger(tagLengthInBytes).intValue();
                    byte[] tagData = new byte[tagValueLength];
                    System.arraycopy(response, currentIndex, tagData, 0, tagValueLength);
                    currentIndex += tagValueLength;
                    try {
                        if (Parameter.RoamEncryptedEMVdata.getTag() == tag) {
                            resultMap.put(Parameter.RoamEncryptedEMVdata, ByteUtil.bytesToHex(tagData));
                        } else if (Parameter.KSN.getTag() == tag) {
                            resultMap.put(Parameter.KSN, new String(tagData, "UTF-8"));
                        } else if (Parameter.ManuallyEnteredPAN.getTag() == tag) {
                            resultMap.put(Parameter.ManuallyEnteredPAN, new String(tagData, "UTF-8"));
                        } else if (Parameter.ManuallyEnteredExpiryDate.getTag() == tag) {
                            resultMap.put(Parameter.ManuallyEnteredExpiryDate, new String(tagData, "UTF-8"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.write(logTag, e);
                    }
                }

                // Packing uses the FormatID 77 set at the top of this method.
                if(resultMap.containsKey(Parameter.RoamEncryptedEMVdata)) {
                    packEncryptedTrack(resultMap);
                }
            }
        }
        return resultMap;
    }

    /**
     * Plain search that returns the first offset where innerData appears, or -1. When outerData is
     * shorter than innerData, the loop does not run.
     */
    private int indexOfBytes(byte[] outerData, byte[] innerData) {
        int innerDataLength = innerData.length;
        int n = outerData.length - innerDataLength + 1;
        boolean found;
        for (int i = 0; i < n; i++) {
            found = true;
            for (int j = 0; j < innerDataLength; j++) {
                if (outerData[i + j] != innerData[j]) {
                    found = false;
                    break;
                }
            }

            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the WaitForMagneticCardSwipe reply as up to four sections, each a zero status byte, a
     * two-byte length and data; a non-zero status stops the chain. Track 1 bytes are shifted by
     * 0x20 and track 2 and 3 bytes by 0x30 before hex encoding. The fourth section is copied
     * unchanged as VirtualTrackData.
     */
    protected EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] response) {
        int currPointer = 0;
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        try {
            final int responseLength = response.length;
            boolean trackStatus = response[currPointer] == 0x00 ? true : false;
            // Only a bad first status is reported as TRACK_READ_ERROR. A bad status later just
            // omits that track and every one after it.
            if (trackStatus) {
                currPointer++;
                int track1Length = response[currPointer] * 256 + response[currPointer + 1];
                currPointer += 2;
                byte[] track1Data = new byte[track1Length];
                for (int i = 0; i < track1Length; i++) {
                    track1Data[i] = (byte) (response[currPointer + i] + 0x20);
                }
                resultMap.put(Parameter.Track1Data, ByteUtil.bytesToHex(track1Data));
                currPointer += track1Length;

                if (currPointer < responseLength) {
                    trackStatus = response[currPointer] == 0x00 ? true : false;
                    if (trackStatus) {
                        currPointer++;
                        int track2Length = response[currPointer] * 256 + response[currPointer + 1];
                        currPointer += 2;
                        byte[] track2Data = new byte[track2Length];
                        for (int i = 0; i < track2Length; i++) {
                            track2Data[i] = (byte) ((response[currPointer + i]) + 0x30);
                        }
                        resultMap.put(Parameter.Track2Data, ByteUtil.bytesToHex(track2Data));
                        currPointer += track2Length;

                        if (currPointer < responseLength) {
                            trackStatus = response[currPointer] == 0x00 ? true : false;
                            if (trackStatus) {
                                currPointer++;
                                int track3Length = response[currPointer] * 256 + response[currPointer + 1];
                                currPointer += 2;
                                byte[] track3Data = new byte[track3Length];
                                for (int i = 0; i < track3Length; i++) {
                                    track3Data[i] = (byte) ((response[currPointer + i]) + 0x30);
                                }
                                resultMap.put(Parameter.Track3Data, ByteUtil.bytesToHex(track3Data));
                                currPointer += track3Length;
                                if (currPointer < responseLength) {
                                    byte trackStatusInt = response[currPointer];
                                    trackStatus = trackStatusInt == 0x00 ? true : false;
                                    if (trackStatus) {
                                        currPointer++;
                                        int track5Length = response[currPointer] * 256 + response[currPointer + 1];
                                        currPointer += 2;
                                        byte[] track5Data = new byte[track5Length];
                                        System.arraycopy(response, currPointer, track5Data, 0, track5Length);
                                        currPointer += track5Length;
                                        resultMap.put(Parameter.VirtualTrackData, ByteUtil.bytesToHex(track5Data));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }
            // This path uses FormatID 97, where swipe data inside EMV replies uses 77;
            // packEncryptedTrack writes this ID into the packed string.
            resultMap.put(Parameter.FormatID, "97");
            resultMap.put(Parameter.CardType, CardType.MagneticStripe);

            applyTrackData(resultMap);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return resultMap;
    }

    /**
     * True only when the list contains both KSN and EncryptedTrack and every other listed field
     * was parsed. The setExpected methods remove both fields from every list except the online and
     * response lists on DeviceType.RP350x, so for all other lists this returns false.
     */
    private boolean hasAllRequiredParams(List<Parameter> dolList, EnumMap<Parameter, Object> resultMap) {
        if(dolList.contains(Parameter.KSN) && dolList.contains(Parameter.EncryptedTrack)) {
            for (Parameter eachParam : dolList) {
                if (Parameter.KSN != eachParam && Parameter.EncryptedTrack != eachParam && !resultMap.containsKey(eachParam)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The variable form reads a two-byte length before every field and is used for contactless
     * DOLs; the fixed form below is used for contact DOLs.
     */
    private EnumMap<Parameter, Object> parseDolVariableLength(List<Parameter> dolList, byte[] response) {
        return parseDolFields(dolList, response, true);
    }

    private EnumMap<Parameter, Object> parseDolFixedLength(List<Parameter> dolList, byte[] response) {
        return parseDolFields(dolList, response, false);
    }

    /**
     * Slices a DOL reply into fields in dolList order, starting after the reply type byte, and
     * stores each as a string. Non-proprietary fields are also collected into EMVTLVData as
     * tag-length-value hex. In fixed mode a field's length is its Parameter maximum, unless the
     * field is proprietary or variable-length binary; all other fields have a two-byte length
     * before the value.
     */
    private EnumMap<Parameter, Object> parseDolFields(List<Parameter> dolList, byte[] response, boolean variableLength) {
        int currPointer = 1;
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        try {
            StringBuilder tlvBuilder = new StringBuilder();
            for (Parameter eachParam : dolList) {
                LogUtils.write("LandiReader", "parsing param " + eachParam.toString());
                int variableLength2;
                //the length is sent before the value unless the param has a fixed length
                if (!variableLength && !eachParam.isProprietary()
                        && (!eachParam.isVariableLength() || eachParam.getTagValueFormat() != ValueFormat.BINARY)) {
                    variableLength2 = eachParam.getMaxLength();
                    LogUtils.write("LandiReader", "param isFixedLength:: " + variableLength2);
                } else {
                    // Big-endian two-byte length. A mismatch with the parameter's minimum or
                    // maximum is only logged, and the field is still read with the stated length.
                    variableLength2 = response[currPointer] << 8 | response[currPointer + 1] & 0xff;
                    currPointer += 2;
                    if (variableLength2 != 0 && (variableLength2 < eachParam.getMinLength() || variableLength2 > eachParam.getMaxLength())) {
                        LogUtils.write("LandiReader", "param length is inconsistent");
                    } else {
                        LogUtils.write("LandiReader", "param variableLength:: " + variableLength2);
                    }
                }
                // A zero length stores an empty string and adds nothing to EMVTLVData.
                if (variableLength2 > 0) {
                    byte[] responseBytes = new byte[variableLength2];
                    System.arraycopy(response, currPointer, responseBytes, 0, variableLength2);
                    String hex = "";
                    String value = "";
                    // Text formats drop zero bytes and non-ASCII characters from the stored value,
                    // and the TLV hex comes from the trimmed bytes. When trimming yields null, the
                    // value stays empty and the raw hex is used.
                    if (eachParam.getTagValueFormat() == ValueFormat.ALPHABETIC
                            || eachParam.getTagValueFormat() == ValueFormat.ALPHANUMERIC
                            || eachParam.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        byte[] strippedResponseBytes = ByteUtil.trimZeroBytes(responseBytes);
                        if (strippedResponseBytes != null) {
                            value = stripNonAscii(new String(strippedResponseBytes, "UTF-8"));
                            hex = ByteUtil.bytesToHex(strippedResponseBytes);
                        } else {
                            hex = ByteUtil.bytesToHex(responseBytes);
                        }
                    } else {
                        value = hex = ByteUtil.bytesToHex(responseBytes);
                    }
                    LogUtils.write("LandiReader", "tag-" + eachParam.toString() + " parsed");
                    // A rejected value is neither stored nor added to the TLV, but the pointer
                    // still moves past it.
                    if (isValidParameterValue(eachParam, hex)) {
                        resultMap.put(eachParam, value);
                    }
                    currPointer += variableLength2;
                    if (!eachParam.isProprietary()) {
                        if (isValidParameterValue(eachParam, hex)) {
                            // The TLV length follows the field length: one byte up to 255 bytes,
                            // two bytes above that.
                            if (variableLength2 > 255) {
                                tlvBuilder.append(String.format("%s%04X%s", eachParam.getTagString(), hex.length() / 2, hex));
                            } else {
                                tlvBuilder.append(String.format("%s%02X%s", eachParam.getTagString(), hex.length() / 2, hex));
                            }
                        }
                    }
                }
                else {
                    resultMap.put(eachParam, "");
                }
            }
            resultMap.put(Parameter.EMVTLVData, tlvBuilder.toString());
            LogUtils.write("LandiReader", "input length" + response.length + " currIndex " + currPointer);
        } catch (Exception e) {
            // Running out of bytes is reported as an error unless only KSN or EncryptedTrack were
            // left unparsed; see hasAllRequiredParams. Fields parsed before the exception stay in
            // the map either way, but EMVTLVData is not set.
            if(!hasAllRequiredParams(dolList, resultMap)) {
                LogUtils.write(logTag, e);
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
        }
        // Card details are derived from any track fields in the result, even after a parse error.
        applyTrackData(resultMap);
        return resultMap;
    }

    /**
     * Only PANSequenceNumber is checked: a value made entirely of F digits (for example FF) is
     * treated as absent. Every other parameter is accepted.
     */
    private boolean isValidParameterValue(Parameter param, final String source) {
        boolean result = true;
        switch (param) {
            case PANSequenceNumber:
                result = !source.matches("^[F]*$");
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Removes characters above 0x7F and trims the ends; null input returns null.
     */
    private String stripNonAscii(String input) {
        String result = null;
        if (null != input) {
            result = input.replaceAll("[^\\x00-\\x7F]", "").trim();
        }
        return result;
    }

    /**
     * Returns the first AID of aidList, in list order, whose AID string equals a known one.
     * Returns null when none matches or the list is empty.
     */
    private String findKnownAid(List<ApplicationIdentifier> aidList) {
        String result = null;
        for (ApplicationIdentifier each : aidList) {
            for (ApplicationIdentifier knownAid : knownAids) {
                if (knownAid.getAID().equals(each.getAID())) {
                    result = knownAid.getAID();
                    break;
                }
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Layout after the type byte: an AID count, then for each AID a length byte, the AID bytes, a
     * label length byte, the label text and a one-byte priority shown as two hex digits. Reading
     * past the end stops parsing and returns the AIDs completed so far.
     */
    private List<ApplicationIdentifier> parseAidList(byte[] response) {
        int currPointer = 1;
        List<ApplicationIdentifier> applicationIdentifierList = new ArrayList<>();
        try {
            int numAIDs = response[currPointer++];

            for (int i = 0; i < numAIDs; i++) {
                int aidLength = response[currPointer++];
                byte[] aidData = new byte[aidLength];
                System.arraycopy(response, currPointer, aidData, 0, aidLength);
                String aidString = ByteUtil.bytesToHex(aidData);
                currPointer += aidLength;
                int aidLabelLength = response[currPointer++];
                byte[] aidLabelData = new byte[aidLabelLength];
                System.arraycopy(response, currPointer, aidLabelData, 0, aidLabelLength);
                String aidLabelString = new String(aidLabelData, "UTF-8");
                currPointer += aidLabelLength;
                String priorityIndicator = String.format("%02X", (0xFF & response[currPointer++]));
                applicationIdentifierList.add(new ApplicationIdentifier(aidString, priorityIndicator, aidLabelString));
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }
        return applicationIdentifierList;
    }

    /**
     * Reads three length-prefixed ASCII fields — merchant ID, URL and customer category filter —
     * each stripped of non-ASCII characters. A truncated reply yields ResponseCode Error and no
     * VasData.
     */
    private EnumMap<Parameter, Object> parseVasData(byte[] response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        try {
            int currPointer = 0;
            int vasMerchantIDLength = response[currPointer++];
            byte[] vasMerchantIDData = new byte[vasMerchantIDLength];
            System.arraycopy(response, currPointer, vasMerchantIDData, 0, vasMerchantIDLength);
            currPointer += vasMerchantIDLength;

            int vasMerchantUrlLength = response[currPointer++];
            byte[] vasMerchantUrlData = new byte[vasMerchantUrlLength];
            System.arraycopy(response, currPointer, vasMerchantUrlData, 0, vasMerchantUrlLength);
            currPointer += vasMerchantUrlLength;

            int vasMerchantCustomerCategoryFilterLength = response[currPointer++];
            byte[] vasMerchantCustomerCategoryFilterData = new byte[vasMerchantCustomerCategoryFilterLength];
            System.arraycopy(response, currPointer, vasMerchantCustomerCategoryFilterData, 0, vasMerchantCustomerCategoryFilterLength);
            resultMap.put(Parameter.VasData, new VasData(stripNonAscii(new String(vasMerchantIDData, "UTF-8")),
                    stripNonAscii(new String(vasMerchantUrlData, "UTF-8")),
                    stripNonAscii(new String(vasMerchantCustomerCategoryFilterData, "UTF-8"))));
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return resultMap;
    }

    /**
     * Byte 0 is a status: 0x02 carries a KSN and an encrypted track, 0x01 a KSN only, and anything
     * else yields an empty map. The 41-byte KSN block at offset 2 is copied before the status is
     * checked, so any reply shorter than 43 bytes returns an empty map.
     */
    protected EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        try {
            byte[] ksnData = new byte[41];
            int currIndex = 0;
            currIndex += 2;
            System.arraycopy(response, currIndex, ksnData, 0, 41);
            if (response[0] == 0x02) {
                // Status 02 keeps the first 20 characters of the KSN block. The encrypted track's
                // length byte sits three bytes past the block's end, at offset 46, and uses the
                // same multi-byte length rule as parseMagneticTrackData.
                resultMap.put(Parameter.KSN, new String(ksnData, "UTF-8").substring(0, 20));
                currIndex += ksnData.length + 3;

                int encryptedTrackDataLength = response[currIndex++];
                if ((encryptedTrackDataLength & 0x80) > 0) {
                    int numberOfLengthBytes = (encryptedTrackDataLength & 0x7f);
                    byte[] encryptedTrackLengthInBytes = new byte[numberOfLengthBytes];
                    System.arraycopy(response, currIndex, encryptedTrackLengthInBytes, 0, numberOfLengthBytes);
                    encryptedTrackDataLength = HexUtils.byteArrayToInt(encryptedTrackLengthInBytes);
                    currIndex += numberOfLengthBytes;
                }
                byte[] encryptedTrackData = new byte[encryptedTrackDataLength];
                System.arraycopy(response, currIndex, encryptedTrackData, 0, encryptedTrackDataLength);
                resultMap.put(Parameter.EncryptedTrack, ByteUtil.bytesToHex(encryptedTrackData));
            } else if (response[0] == 0x01) {
                // Status 01 keeps the whole block, with non-ASCII characters removed and the ends
                // trimmed, instead of cutting it to 20 characters.
                resultMap.put(Parameter.KSN, stripNonAscii(new String(ksnData, "UTF-8")));
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }
        return resultMap;
    }

    /**
     * Splits the reply hex into 16 characters of PIN block followed by 20 of KSN. Anything longer
     * is MAC data taken after skipping two more characters, so a 54-character reply gives a
     * 16-character MAC. Fewer than 36 characters is an InvalidCommandResponse error.
     */
    private EnumMap<Parameter, Object> parsePinBlockWithKsn(String response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        int responseLength = response.length();
        int pinBlockKSNLength = 20;
        int pinBlockLength = 16;
        int mandatoryDataLength = pinBlockLength + pinBlockKSNLength;
        if (responseLength < mandatoryDataLength) {
            resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
            resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            resultMap.put(Parameter.EncryptedIsoPinBlock, response.substring(0, pinBlockLength));
            resultMap.put(Parameter.KSN, response.substring(pinBlockLength, mandatoryDataLength));
            if (responseLength > mandatoryDataLength) {
                resultMap.put(Parameter.MACData, response.substring(mandatoryDataLength+2));
            }
        }
        return resultMap;
    }

    /**
     * Accepts the whole hex string as the PIN block when it has at least 16 characters.
     */
    private EnumMap<Parameter, Object> parsePinBlock(String response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        int responseLength = response.length();
        if (responseLength < 16) {
            resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
            resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
             resultMap.put(Parameter.EncryptedIsoPinBlock, response);
        }
        return resultMap;
    }

    /**
     * Chooses the parser from the command and the first reply byte. For EMVStartTransaction: 0
     * amount DOL, 1 AID list, 2 swipe data, 3 contactless response DOL, 4 contactless online DOL,
     * 6 contact response DOL. EMVFinalApplicationSelection accepts 0 to 2. Unknown first bytes
     * yield ResponseType UNKNOWN with CardType ContactEMV; a null or empty reply yields only
     * ResponseCode Error.
     */
    private EnumMap<Parameter, Object> parseResponseByCommand(Command command, List<Parameter> amountDOL, List<Parameter> responseDOL,
                                                              List<Parameter> onlineDOL, List<Parameter> contactlessResponseDOL,
                                                              List<Parameter> contactlessOnlineDOL, byte[] response) {
        int currPointer = 0;
        EnumMap<Parameter, Object> emvParams = new EnumMap<>(Parameter.class);
        try {
            ResponseType commandToBeSent = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;
            if (null != response && 0 < response.length) {
                switch (command) {
                    case EMVStartTransaction:
                        if (response[currPointer] == 0) {
                            commandToBeSent = ResponseType.CONTACT_AMOUNT_DOL;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolFixedLength(amountDOL, response));
                        } else if (response[currPointer] == 1) {
                            commandToBeSent = ResponseType.LIST_OF_AIDS;
                            emvParams.put(Parameter.ListOfApplicationIdentifiers, parseAidList(response));
                        } else if (response[currPointer] == 2) {
                            commandToBeSent = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseMagneticTrackData(response));
                        } else if (response[currPointer] == 3) {
                            commandToBeSent = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            cardType = CardType.ContactlessEMV;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolVariableLength(contactlessResponseDOL, response));
                        } else if (response[currPointer] == 4) {
                            commandToBeSent = ResponseType.CONTACTLESS_ONLINE_DOL;
                            cardType = CardType.ContactlessEMV;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolVariableLength(contactlessOnlineDOL, response));
                        } else if (response[currPointer] == 6) {
                            commandToBeSent = ResponseType.CONTACT_RESPONSE_DOL;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolFixedLength(responseDOL, response));
                        }
                        emvParams.put(Parameter.ResponseType, commandToBeSent);
                        emvParams.put(Parameter.CardType, cardType);
                        break;
                    case EMVFinalApplicationSelection:
                        if (response[currPointer] == 0) {
                            commandToBeSent = ResponseType.CONTACT_AMOUNT_DOL;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolFixedLength(amountDOL, response));
                        } else if (response[currPointer] == 1) {
                            commandToBeSent = ResponseType.LIST_OF_AIDS;
                            emvParams.put(Parameter.ListOfApplicationIdentifiers, parseAidList(response));
                        } else if (response[currPointer] == 2) {
                            commandToBeSent = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseMagneticTrackData(response));
                        }
                        emvParams.put(Parameter.ResponseType, commandToBeSent);
                        emvParams.put(Parameter.CardType, cardType);
                        break;
                    case EMVTransactionData:
                        // For transaction data, 0 and 2 both parse as a contact response DOL and 1
                        // as a contact online DOL.
                        if (response[currPointer] == 0) {
                            commandToBeSent = ResponseType.CONTACT_RESPONSE_DOL;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolFixedLength(responseDOL, response));
                        } else if (response[currPointer] == 1) {
                            commandToBeSent = ResponseType.CONTACT_ONLINE_DOL;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolFixedLength(onlineDOL, response));
                        } else if (response[currPointer] == 2) {
                            commandToBeSent = ResponseType.CONTACT_RESPONSE_DOL;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolFixedLength(responseDOL, response));
                        }
                        emvParams.put(Parameter.ResponseType, commandToBeSent);
                        emvParams.put(Parameter.CardType, cardType);
                        break;
                    case EMVCompleteTransaction:
                        // For completion, 0 is a contact response DOL with fixed lengths and 1 is
                        // a contactless response DOL with variable lengths.
                        if (response[currPointer] == 0) {
                            commandToBeSent = ResponseType.CONTACT_RESPONSE_DOL;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolFixedLength(responseDOL, response));
                        } else if (response[currPointer] == 1) {
                            cardType = CardType.ContactlessEMV;
                            commandToBeSent = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            emvParams.put(Parameter.FormatID, "77");
                            emvParams.putAll(parseDolVariableLength(contactlessResponseDOL, response));
                        }
                        emvParams.put(Parameter.ResponseType, commandToBeSent);
                        emvParams.put(Parameter.CardType, cardType);
                        break;
                    default:
                        break;
                }
            } else {
                LogUtils.write(logTag, "empty response");
                emvParams.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
            emvParams.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return emvParams;
    }

    /**
     * Expects JSON text whose first key returned by keys() holds another JSON string. That inner
     * object's name field goes through HexUtils.convertHexToString and has trailing spaces
     * stripped. A JSON error leaves the version empty instead of reporting an error.
     */
    private EnumMap<Parameter, Object> parseFirmwareVersion(byte[] response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        try {

            JSONObject jsonObject;
            Iterator<String> iterator;
            String version = "";

            try {
                jsonObject = new JSONObject(ByteUtil.bytesToString(response));
                iterator = jsonObject.keys();
                if (iterator.hasNext()) {
                    String key = iterator.next();
                    jsonObject = new JSONObject(jsonObject.getString(key));
                    version = jsonObject.getString("name");
                    version = HexUtils.convertHexToString(version);
                    version = version.replaceAll(" +$", "");
                }
            } catch (JSONException e) {
                LogUtils.write(logTag, e);
            }

            resultMap.put(Parameter.FirmwareVersion, version);
            resultMap.put(Parameter.Command, Command.GetFirmwareVersion);

        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return resultMap;
    }

    /**
     * TerminalCapabilities is the whole reply as hex. The serial number is the rest of the reply
     * from byte 13 (byte 15 on DeviceType.RP750x), with zero bytes trimmed and non-ASCII
     * characters removed. A reply too short to reach that offset yields no serial, which onData
     * reports as UnknownError.
     */
    private EnumMap<Parameter, Object> parseReaderCapabilities(byte[] response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        try {
            int ifsn_start = 13;
            if (getType() == DeviceType.RP750x) {
                ifsn_start += 2;
            }
            int ifsn_length = response.length - ifsn_start;
            resultMap.put(Parameter.TerminalCapabilities, ByteUtil.bytesToHex(response));
            if (ifsn_length > 0) {
                byte ifsn[] = new byte[ifsn_length];
                System.arraycopy(response, ifsn_start, ifsn, 0, ifsn_length);
                byte extractedIfsn[] = ByteUtil.trimZeroBytes(ifsn);
                resultMap.put(Parameter.Command, Command.ReadCapabilities);
                resultMap.put(Parameter.InterfaceDeviceSerialNumber, stripNonAscii(new String(extractedIfsn, "UTF-8")));
            } else {
                LogUtils.write("parseReaderCapabilities", "corrupt data");
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }
        return resultMap;
    }

    /**
     * Reads fixed-width text fields. A 190-byte reply uses the short layout: a 16-byte first
     * field, three 48-byte fields and three 10-byte fields (16 + 144 + 30). Longer replies use
     * 64-byte widths and add a font version, four 64-byte version slots, a 32-byte serial and a
     * 19-byte MAC address, 609 bytes in all. A field past the end leaves ReaderVersion set but no
     * ReaderVersionInfo.
     */
    private EnumMap<Parameter, Object> parseReaderVersion(byte[] response) {
        int currIndex = 0;
        int length = 16;
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        List<String> userVersions = new ArrayList<>();
        List<String> parameterVersions = new ArrayList<>();
        try {
            // More than 149 + 41 = 190 bytes selects the longer layout.
            boolean isLandiLatest = response.length > 149 + 41;
            resultMap.put(Parameter.ReaderVersion, new String(response, "UTF-8"));
            ReaderVersionInfo.Builder readerVersionInfoBuilder = new ReaderVersionInfo.Builder(getStringFromByteArrayFromIndexWithLength(response, currIndex, length).trim());
            currIndex += length;
            length = isLandiLatest ? 64 : 48;
            readerVersionInfoBuilder.bootFileVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
            currIndex += length;
            length = isLandiLatest ? 64 : 48;
            readerVersionInfoBuilder.controlFileVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
            currIndex += length;
            length = isLandiLatest ? 64 : 48;
            userVersions.add(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
            currIndex += length;
            length = 10;
            readerVersionInfoBuilder.emvKernelVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length).trim());
            currIndex += length;
            length = 10;
            readerVersionInfoBuilder.keyVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
            currIndex += length;
            length = 10;
            readerVersionInfoBuilder.pedVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
            currIndex += length;
            if (isLandiLatest) {
                length = 64;
                readerVersionInfoBuilder.fontFileVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
                currIndex += length;
                length = 64;
                String version = getStringFromByteArrayFromIndexWithLength(response, currIndex, length);
                // Each of the four extra slots goes to parameterVersions when its 22nd character
                // is P or p, and to userVersions otherwise. The slot read after the three boot,
                // control and user fields is always a user version.
                if(isPinCapable(version)) {
                    parameterVersions.add(version);
                } else {
                    userVersions.add(version);
                }
                currIndex += length;

                version = getStringFromByteArrayFromIndexWithLength(response, currIndex, length);
                if(isPinCapable(version)) {
                    parameterVersions.add(version);
                } else {
                    userVersions.add(version);
                }
                currIndex += length;

                version = getStringFromByteArrayFromIndexWithLength(response, currIndex, length);
                if(isPinCapable(version)) {
                    parameterVersions.add(version);
                } else {
                    userVersions.add(version);
                }
                currIndex += length;

                version = getStringFromByteArrayFromIndexWithLength(response, currIndex, length);
                if(isPinCapable(version)) {
                    parameterVersions.add(version);
                } else {
                    userVersions.add(version);
                }
                currIndex += length;

                length = 32;
                readerVersionInfoBuilder.productSerialNumber(stripNonAscii(getStringFromByteArrayFromIndexWithLength(response, currIndex, length)));
                currIndex += length;
                length = 19;
                readerVersionInfoBuilder.bluetoothMacAddress(stripNonAscii(getStringFromByteArrayFromIndexWithLength(response, currIndex, length)));
            }
            readerVersionInfoBuilder.userFileVersions(userVersions).parameterFileVersions(parameterVersions);
            resultMap.put(Parameter.ReaderVersionInfo, readerVersionInfoBuilder.build());
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }
        return resultMap;
    }

    /**
     * Needs more than 448 bytes (seven 64-byte slots) before it tries to parse, and then reads
     * eleven slots, 704 bytes. Replies of 448 bytes or fewer get
     * CertificateFilesVersionInfoNotAvailable.
     */
    private EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] response) {
        int currIndex = 0;
        int length = 64;
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        CertificateFilesVersionInfo.Builder certificateFilesVersionInfoBuilder = new CertificateFilesVersionInfo.Builder();
        try {
            boolean isLandiLatest = response.length > 448;
            if (isLandiLatest) {
                certificateFilesVersionInfoBuilder.flrcVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
                currIndex += length;
                certificateFilesVersionInfoBuilder.fsrcVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
                currIndex += length;
                certificateFilesVersionInfoBuilder.alrcVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
                currIndex += length;
                certificateFilesVersionInfoBuilder.asrcVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
                currIndex += length;
                certificateFilesVersionInfoBuilder.brcVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
                currIndex += length;
                certificateFilesVersionInfoBuilder.ercVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
                currIndex += length;
                certificateFilesVersionInfoBuilder.tarcVersion(getStringFromByteArrayFromIndexWithLength(response, currIndex, length));
                currIndex += length;
                certificateFilesVersionInfoBuilder.imsRootCa(stripNonAscii(getStringFromByteArrayFromIndexWithLength(response, currIndex, length)));
                currIndex += length;
                certificateFilesVersionInfoBuilder.rkmsSigningCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(response, currIndex, length)));
                currIndex += length;
                certificateFilesVersionInfoBuilder.rkmsEncryptionCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(response, currIndex, length)));
                currIndex += length;
                certificateFilesVersionInfoBuilder.customerCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(response, currIndex, length)));
                resultMap.put(Parameter.CertificateFilesVersionInfo, certificateFilesVersionInfoBuilder.build());
            } else {
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }
        return resultMap;
    }

    private EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        resultMap.put(Parameter.KeyMappingInfo, new KeyMappingInfo(response));
        return resultMap;
    }

    /**
     * Looks only at character index 21, the 22nd character. A string shorter than that throws, and
     * parseReaderVersion's catch absorbs the exception.
     */
    private boolean isPinCapable(String input) {
        char marker = input.charAt(21);
        return marker == 'P' || marker == 'p';
    }

    /**
     * Copies exactly length bytes from startIndex and decodes them as UTF-8; a range past the end
     * of the array throws IndexOutOfBoundsException. Padding such as spaces or zero bytes is kept,
     * and callers trim or strip as needed.
     */
    protected String getStringFromByteArrayFromIndexWithLength(byte[] array, int startIndex, int length) {
        byte[] dataArray = new byte[length];
        System.arraycopy(array, startIndex, dataArray, 0, dataArray.length);
        try {
            return new String(dataArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Fills each card field only when the target lacks it and the source has a non-empty value, so
     * the first source applied wins.
     */
    private void copyCardDetails(TrackData source, EnumMap<Parameter, Object> target) {
        if (!target.containsKey(Parameter.Last4PANDigits) && !TextUtils.isEmpty(source.getLastFour())) {
            target.put(Parameter.Last4PANDigits, source.getLastFour());
        }
        if (!target.containsKey(Parameter.PAN) && !TextUtils.isEmpty(source.getAccountNumber())) {
            target.put(Parameter.PAN, source.getAccountNumber());
        }
        if (!target.containsKey(Parameter.RedactedCardNumber) && !TextUtils.isEmpty(source.getMaskedAccountNumber())) {
            target.put(Parameter.RedactedCardNumber, source.getMaskedAccountNumber());
        }
        if (!target.containsKey(Parameter.CardHolderName) && !TextUtils.isEmpty(source.getCardholderName())) {
            target.put(Parameter.CardHolderName, source.getCardholderName());
        }
        if (!target.containsKey(Parameter.CardExpDate) && !TextUtils.isEmpty(source.getExpirationDate())) {
            target.put(Parameter.CardExpDate, source.getExpirationDate());
        }
    }

    /**
     * Derives PAN, masked number, last four digits, cardholder name and expiry from whatever track
     * data the map holds, in priority order: track 2, track 1, then Track2EquivalentData. Virtual
     * track 5 is used only when no non-empty PAN was found.
     */
    private void applyTrackData(EnumMap<Parameter, Object> resultMap) {
        Object DF9324 = resultMap.get(Parameter.Track2EquivalentData);

        Track1Data track1Data = Track1Data.parse(resultMap.get(Parameter.Track1Data) != null ? resultMap.get(Parameter.Track1Data).toString() : null);
        Track2Data track2Data = Track2Data.parse(resultMap.get(Parameter.Track2Data) != null ? resultMap.get(Parameter.Track2Data).toString() : null);
        Track2DData track2DData = Track2DData.parse(DF9324 != null ? DF9324.toString() : null);

        String track5Data = resultMap.containsKey(Parameter.VirtualTrack5Data)?resultMap.get(Parameter.VirtualTrack5Data).toString():null;

        if (null != track2Data) {
            copyCardDetails(track2Data, resultMap);
        }

        if (null != track1Data) {
            copyCardDetails(track1Data, resultMap);
        }

        if (null != track2DData) {
            copyCardDetails(track2DData, resultMap);
        }

        // Track 5's first 12 hex characters become the PAN, the next 6 the service code and the
        // rest the cardholder name, each through HexUtils.convertHexToString. A 40-character value
        // yields all three.
        if (null != track5Data && (!resultMap.containsKey(Parameter.PAN) || resultMap.get((Parameter.PAN)).toString().isEmpty())) {
            //parse Track5
            if (track5Data.length() >= 12) {
                resultMap.put(Parameter.PAN, HexUtils.convertHexToString(track5Data.substring(0, 12)));
            }
            if (track5Data.length() >= 18) {
                resultMap.put(Parameter.ServiceCode, HexUtils.convertHexToString(track5Data.substring(12, 18)));
            }
            // Unlike copyCardDetails, this replaces any cardholder name already taken from track 1
            // or 2.
            if (track5Data.length() > 18) {
                resultMap.put(Parameter.CardHolderName, HexUtils.convertHexToString(track5Data.substring(18)));
            }
        }
    }

    /**
     * Produces $FormatID$Base64 from the encrypted track bytes, preferring EncryptedTrack over
     * RoamEncryptedEMVdata. For FormatID 77 and bytes 01 02 the result is $77$AQI=. Without either
     * field nothing is added.
     */
    private void packEncryptedTrack(EnumMap<Parameter, Object> resultMap) {
        byte[] encryptedTrackData = null;
        if (resultMap.containsKey(Parameter.EncryptedTrack)) {
            encryptedTrackData = HexUtils.convertHexToByteArray(resultMap.get(Parameter.EncryptedTrack).toString());
        } else if (resultMap.containsKey(Parameter.RoamEncryptedEMVdata)) {
            encryptedTrackData = HexUtils.convertHexToByteArray(resultMap.get(Parameter.RoamEncryptedEMVdata).toString());
        }
        if (null != encryptedTrackData) {
            String formattedEncryptedTrackData = String.format("$%s$%s", resultMap.get(Parameter.FormatID), Base64.encodeToString(encryptedTrackData, Base64.NO_WRAP));
            resultMap.put(Parameter.PackedEncryptedTrack, formattedEncryptedTrackData);
        }
    }

    /**
     * When the current channel is USB_TLV, the open task first closes the link and switches to
     * USB_HID; otherwise it reopens the current channel. If an open is already running, this
     * request is dropped.
     */
    protected void openDeviceInUsbHidMode(DeviceStatusHandler deviceStatusHandler) {
        boolean disconnectTlv = commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
        startOpenDeviceTask(new OpenDeviceCallback(deviceStatusHandler), disconnectTlv);
    }

    /**
     * Reports an open result to the handler the caller supplied, not to
     * currentDeviceStatusHandler. It runs from OpenDeviceTask's onPostExecute and calls
     * postDeviceStatusOnStatusHandler directly, which also clears the cached replies.
     */
    private class OpenDeviceCallback implements OpenDeviceListener {

        private final DeviceStatusHandler listener;

        OpenDeviceCallback(DeviceStatusHandler deviceStatusHandler) {
            this.listener = deviceStatusHandler;

        }

        /**
         * Success stamps the interaction time; failure passes the result's name as the message.
         */
        @Override
        public void onOpenResult(OpenDeviceResult openDeviceResult) {
            boolean deviceStatus = false;
            String message = null;
            if (openDeviceResult == OpenDeviceResult.OPEN_DEVICE_SUCCESS) {
                setLastSuccessfulInteractionTimestamp();
                LogUtils.write(logTag, "Open device in " + commChannel.toString() + " success");
                deviceStatus = true;
            } else {
                deviceStatus = false;
                message = "Landi OpenDevice Error::" + openDeviceResult.toString();
            }

            if (listener != null) {
                postDeviceStatusOnStatusHandler(listener, deviceStatus, message);
            }
        }
    }

    /**
     * Closes the link on a pool thread, then reports from onPostExecute. The audio resource is
     * freed only for the audio-jack channel. mCommManager is always dropped and deviceStatus set
     * to failed, so isReady is false before any status is posted.
     */
    private class CloseDeviceTask extends AsyncTask<Void, Void, Boolean> {
        private String errorMessage = null;

        private CloseDeviceTask(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        protected Boolean doInBackground(Void... params) {
            return closeDeviceInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean deviceStatus) {
            handleCloseResult(deviceStatus);
        }

        /**
         * closeCommDevice runs before the audio resource is freed, while mCommManager is still
         * set; closeAudioJackResource clears the reference itself, and the assignment below covers
         * the other channels.
         */
        protected Boolean closeDeviceInBackground(Void... params) {
            closeCommDevice();
            if (getCommChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                closeAudioJackResource();
            }
            mCommManager = null;
            deviceStatus = OpenDeviceResult.OPEN_DEVICE_FAILED;
            LogUtils.write(logTag, "CloseDeviceTask::doInBackground::deviceStatus::" + deviceStatus);
            return true;
        }

        protected void handleCloseResult(Boolean result) {
            LogUtils.write(logTag, "CloseDeviceTask::onPostExecute::isHeadsetPluggedIn::" + headsetPlugged);
            if (currentDeviceStatusHandler != null) {
                // The error text is forwarded only while a headset is plugged; otherwise the
                // handler is told of the disconnect with no message.
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, headsetPlugged?errorMessage:null);

                // An audio-jack close caused by an error runs initialize again with the current
                // handler.
                if (null != errorMessage && getCommChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                    initialize(context, currentDeviceStatusHandler);
                }
            } else if (fallbackStatusHandler != null) {
                LogUtils.write(logTag, "CloseDeviceTask::onPostExecute::posting status on internal release handler");
                postDeviceStatusOnUiThread(fallbackStatusHandler, false, headsetPlugged?errorMessage:null);
                fallbackStatusHandler = null;
            }
            if (pendingReleaseCallback != null) {
                pendingReleaseCallback.done();
                pendingReleaseCallback = null;
            }
        }

        /**
         * THREAD_POOL_EXECUTOR lets the close run in parallel with other AsyncTasks instead of
         * queueing behind them on the serial executor.
         */
        @SuppressLint("NewApi")
        public void startTask() {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * The Open service task
     *
     */
    private class OpenDeviceTask extends AsyncTask<Void, Void, Integer> {

        private final OpenDeviceListener listener;
        private boolean switchUsbMode;

        private OpenDeviceTask(OpenDeviceListener listener, boolean switchUsbMode) {
            this.listener = listener;
            this.switchUsbMode = switchUsbMode;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return openInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer deviceStatus) {
            handleOpenResult(deviceStatus);
        }


        /**
         * When switching, the current link is closed, the channel flipped between USB_HID and
         * USB_TLV, and a new manager fetched for that channel before opening. Without switching,
         * the existing mCommManager is opened as it is, and a missing manager returns -1.
         */
        protected Integer openInBackground(Void... params) {
            if (switchUsbMode) {

                closeCommDevice();

                if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                    LogUtils.write(logTag, "Close device in HID mode");
                    commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
                } else {
                    LogUtils.write(logTag, "Close device in TLV mode");
                    commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_HID;
                }

                mCommManager = CommunicationManagerBase.getInstance(commChannel, context);
            }
            return openActivatedDevice();
        }

        /**
         * Stores the mapped result so isReady reflects it. A listener, when present, gets the raw
         * result. Otherwise failures and success are posted to currentDeviceStatusHandler, and
         * results not listed post false with no message.
         */
        protected void handleOpenResult(Integer result) {
            deviceStatus = OpenDeviceResult.fromValue(result);
            LogUtils.write(logTag, "OpenDeviceTask:onPostExecute::deviceStatus::" + deviceStatus.toString());
            if (null != listener) {
                listener.onOpenResult(deviceStatus);
            } else {

                boolean readerStatus = false;
                String message = null;
                switch (deviceStatus) {
                    case OPEN_DEVICE_AUDIO_TRACK_FAILED:
                    case OPEN_DEVICE_AUDIO_RECORDFAILED:
                    case OPEN_DEVICE_FAILED:
                    case OPEN_DEVICE_FAILED_2:
                    case OPEN_DEVICE_FAILED_3:
                    case OPEN_DEVICE_SHAKE_FAILED:
                        readerStatus = false;
                        message = "Landi OpenDevice Error::" + deviceStatus.toString();
                        break;
                    case OPEN_DEVICE_SUCCESS:
                        setLastSuccessfulInteractionTimestamp();
                        readerStatus = true;
                        LogUtils.write(logTag, "Open device in " + commChannel.toString() + " success");
                        break;
                    default:
                        break;
                }
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, readerStatus, message);
            }
        }

        @SuppressLint("NewApi")
        public void startTask() {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Runs RKMSInjection.InjectionJob over the current comm manager on a pool thread. A result of
     * 0 is success; any other value is reported as TriggerRkiFailed with the code in hex, so 5
     * gives "0x05 ". The handler is called directly from onPostExecute, not through
     * postResponseOnUiThread.
     */
    private class RkiTask extends AsyncTask<Void,Void,Byte> {
        DeviceResponseHandler handler;
        String deviceGroup;
        RKMSInjection injection = new RKMSInjection();

        RkiTask(String deviceGroupName, DeviceResponseHandler responseHandler) {
            this.handler = responseHandler;
            this.deviceGroup = deviceGroupName;
        }

        @Override
        protected Byte doInBackground(Void... params) {
            return runInjection(params);
        }

        @Override
        protected void onPostExecute(Byte result) {
            handleRkiResult(result);
        }

        protected Byte runInjection(Void... params) {
            return injection.InjectionJob(getCommManager(), deviceGroup, null);
        }

        protected void handleRkiResult(Byte result) {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.TriggerRki);
            if (result == 0) {
                responseParams.put(Parameter.ResponseCode, ResponseCode.Success);
            } else {
                responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
                responseParams.put(Parameter.ErrorCode, ErrorCode.TriggerRkiFailed);
                responseParams.put(Parameter.ErrorDetails, String.format("0x%02X ", result));
                LogUtils.write(logTag, "RKI failed with error::"+String.format("0x%02X ", result));
            }
            // RKI mode is cleared whatever the outcome, so triggerRki needs a fresh enableRkiMode
            // each time.
            isRkiModeEnabled = false;
            handler.onResponse(responseParams);
        }

        @SuppressLint("NewApi")
        public void startTask() {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }


    /**
     * Not supported by these readers: the handler is answered synchronously on the caller's thread
     * with NOT_SUPPORTED_BY_READER.
     */
    @Override
    public void updateFirmware(String fileURL, DeviceResponseHandler deviceResponseHandler) {
        EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
        responseParams.put(Parameter.Command, Command.UpdateFirmware);
        responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
        responseParams.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceResponseHandler.onResponse(responseParams);
    }

    /**
     * The reply is handled by onData's BatteryInfo case, which continues into the charging-status
     * case.
     */
    @Override
    public void getBatteryStatus(DeviceResponseHandler deviceResponseHandler) {
        CommandSender sender = new CommandSender(Command.BatteryInfo, getBatteryStatusCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void getBatteryLevelWithChargingStatus(DeviceResponseHandler deviceResponseHandler) {
        CommandSender sender = new CommandSender(Command.BatteryInfoWithChargingStatus, getBatteryLevelWithChargingStatusCommand(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * Answers NOT_SUPPORTED_BY_READER synchronously on the caller's thread without contacting the
     * reader.
     */
    @Override
    public void getDeviceStatistics(DeviceResponseHandler deviceResponseHandler) {
        EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
        responseParams.put(Parameter.Command, Command.DeviceStatistics);
        responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
        responseParams.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceResponseHandler.onResponse(responseParams);
    }


    /**
     * The first byte is the text length and the string follows; 03 41 42 43 gives ABC.
     */
    private EnumMap<Parameter, Object> parseVasString(byte[] response, Parameter param) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        int currIndex = 0;
        int length = response[currIndex++];
        String stringValue = getStringFromByteArrayFromIndexWithLength(response, currIndex, length);
        resultMap.put(param, stringValue);
        return resultMap;
    }

    /**
     * Reads 18 consecutive four-byte counters in a fixed order, 72 bytes in all, converting each
     * with HexUtils.byteArrayToInt. A shorter reply stops at the first missing counter, keeps the
     * counters already read and marks InvalidCommandResponse.
     */
    private EnumMap<Parameter, Object> parseDeviceStatistics(byte[] response) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
        int currIndex = 0;
        byte[] data = new byte[4];
        try {
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountPowerON, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountKeyHit, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountTotalSwipes, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountAudioJackInsertions, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountUSBEvent, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountBadSwipes, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountFallbackSwipes, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountChipInsertions, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountPowerOnFailForChipCards, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountAPDUFailForChipCards, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountRFWupa, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountClessActivateFail, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountClessAPDUFail, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountCharges, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountBluetoothConnectionsLost, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountOutOfBattery, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            currIndex += 4;
            resultMap.put(Parameter.SystemCountCompleteCharge, HexUtils.byteArrayToInt(data));
            System.arraycopy(response, currIndex, data, 0, data.length);
            resultMap.put(Parameter.SystemCountCommands, HexUtils.byteArrayToInt(data));
        } catch (Exception e) {
            LogUtils.write("parseDeviceStatistics", e);
            resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
            resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        return resultMap;
    }


    /**
     * Answers NOT_SUPPORTED_BY_READER synchronously, without any device traffic.
     */
    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler deviceResponseHandler) {
        EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
        responseParams.put(Parameter.Command, Command.EnableFirmwareUpdateMode);
        responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
        responseParams.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceResponseHandler.onResponse(responseParams);
    }

    /**
     * System.nanoTime is used only for differences, so the stored value is not wall-clock time.
     */
    protected void setLastSuccessfulInteractionTimestamp() {
        lastInteractionNanos = System.nanoTime();
    }

    /**
     * True when more than 170,000,000,000 ns (170 s) have passed since the last recorded
     * interaction.
     */
    protected boolean shouldSetupConnection() {
        return System.nanoTime() - lastInteractionNanos > 170000000000L;
    }

    /**
     * Calibrates on an audio-jack manager obtained for the application context, separate from
     * mCommManager. Results arrive through CalibrationCallbackAdapter and can be passed back
     * through initialize(Context, DeviceStatusHandler, CalibrationParameters).
     */
    @Override
    public void startCalibration(Context context, CalibrationListener listener) {
        CommunicationManagerBase audioJackManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context.getApplicationContext());
        CalibrateParamCallback callback = new CalibrationCallbackAdapter(listener);
        audioJackManager.calibrateCommParameter("", callback);
    }

    /**
     * Obtains the audio-jack manager the same way startCalibration does before stopping it.
     */
    @Override
    public void stopCalibration(Context context) {
        CommunicationManagerBase audioJackManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context.getApplicationContext());
        audioJackManager.stopCalibrate();
    }

    /**
     * Forwards SDK calibration callbacks to the API listener, wrapping the resulting CommParameter
     * in CalibrationParameters.
     */
    private static class CalibrationCallbackAdapter implements CalibrateParamCallback {

        private final CalibrationListener listener;

        CalibrationCallbackAdapter(CalibrationListener listener) {
            this.listener = listener;
        }

        /**
         * 0 is success and -2 is interrupted; -1 and every other code count as failed.
         */
        private CalibrationResult toCalibrationResult(int result) {
            switch (result) {
                case 0:
                    return CalibrationResult.Succeeded;
                case -1:
                    return CalibrationResult.Failed;
                case -2:
                    return CalibrationResult.Interrupted;
                default:
                    return CalibrationResult.Failed;
            }
        }

        @Override
        public void onComplete(int i, CommParameter commParameter) {
            listener.onComplete(toCalibrationResult(i), new CalibrationParameters(commParameter));
        }

        @Override
        public void onInformation(String s) {
            listener.onInformation(s);
        }

        @Override
        public void onProgress(double v) {
            listener.onProgress(v);
        }
    }

    /**
     * A display time of -1 selects the short command with no display time.
     */
    @Override
    public void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17, Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC, Boolean enableMSD, DeviceResponseHandler deviceResponseHandler) {
        configureContactlessTransactionOptions(isCVMSupported, isAMEXSupported, enableCryptogram17, enableOnlineCryptogram, enableOnline, enableMagStripe, enableMagChip, enableQVSDC, enableMSD, -1, deviceResponseHandler);
    }

    /**
     * DPAS EMV and DPAS MSR support default to off.
     */
    @Override
    public void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17, Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC, Boolean enableMSD, Integer contactlessOutcomeDisplayTime, DeviceResponseHandler deviceResponseHandler) {
        configureContactlessTransactionOptions(isCVMSupported, isAMEXSupported, enableCryptogram17, enableOnlineCryptogram, enableOnline, enableMagStripe, enableMagChip, enableQVSDC, enableMSD, false, false, contactlessOutcomeDisplayTime, deviceResponseHandler);
    }

    /**
     * Packs the flags into two bytes, optionally followed by a two-byte display time. With only
     * CVM and online enabled, the bytes are 40 and 80. A display time of -1 then sends
     * FF8124000002408000, and 3000 sends FF812400000440800BB800. None of the Boolean flags may be
     * null.
     */
    @Override
    public void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17, Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC, Boolean enableMSD, Boolean isDPASEmvSupported, Boolean isDPASMsrSupported, Integer contactlessOutcomeDisplayTime, DeviceResponseHandler deviceResponseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, deviceResponseHandler);
            return;
        }
        // Only the upper bound is checked. Any value from 0 upward selects the long form, and -1
        // or below the short one.
        if (contactlessOutcomeDisplayTime > 0xFFFF) {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.ConfigureContactlessTransaction);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceResponseHandler, responseParams);
            return;
        }
        int configPlbyte1 = 0;
        if (isDPASEmvSupported) configPlbyte1 |= 0x10;
        if (isDPASMsrSupported) configPlbyte1 |= 0x08;
        if (isCVMSupported) configPlbyte1 |= 0x40;
        if (isAMEXSupported) configPlbyte1 |= 0x04;
        if (enableCryptogram17) configPlbyte1 |= 0x02;
        if (enableOnlineCryptogram) configPlbyte1 |= 0x01;

        int configPlbyte2 = 0;
        if (enableOnline) configPlbyte2 |= 0x80;
        if (enableMagStripe) configPlbyte2 |= 0x10;
        if (enableMagChip) configPlbyte2 |= 0x08;
        if (enableQVSDC) configPlbyte2 |= 0x04;
        if (enableMSD) configPlbyte2 |= 0x01;

        String enableContactlessTransactionCommand;
        if (-1 < contactlessOutcomeDisplayTime) {
            enableContactlessTransactionCommand= String.format("FF8124000004%02X%02X%04X00", configPlbyte1 & 0xff, configPlbyte2 & 0xff, contactlessOutcomeDisplayTime);
        } else {
            enableContactlessTransactionCommand= String.format("FF8124000002%02X%02X00", configPlbyte1 & 0xff, configPlbyte2 & 0xff);
        }


        CommandSender sender = new CommandSender(Command.ConfigureContactlessTransaction, enableContactlessTransactionCommand, mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * Unlike the contact online and response lists, KSN and EncryptedTrack are never added back
     * here, on any reader.
     */
    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> dolList) {
        contactlessOnlineDOL = dolList;
        contactlessOnlineDOL.remove(Parameter.KSN);
        contactlessOnlineDOL.remove(Parameter.EncryptedTrack);
    }

    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> dolList) {
        contactlessResponseDOL = dolList;
        contactlessResponseDOL.remove(Parameter.KSN);
        contactlessResponseDOL.remove(Parameter.EncryptedTrack);
    }

    /**
     * As with the contact DOLs, the expected list is updated before the command is built from the
     * same list object.
     */
    @Override
    public void setContactlessOnlineDOL(List<Parameter> dolList, DeviceResponseHandler deviceResponseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessOnlineDOLData, deviceResponseHandler);
            return;
        }
        setExpectedContactlessOnlineDOL(dolList);
        String command = getConfigureDOLListCommand(Command.ConfigureContactlessOnlineDOLData, dolList);
        CommandSender sender = new CommandSender(Command.ConfigureContactlessOnlineDOLData, command, mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void setContactlessResponseDOL(List<Parameter> dolList, DeviceResponseHandler deviceResponseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessResponseDOLData, deviceResponseHandler);
            return;
        }
        setExpectedContactlessResponseDOL(dolList);
        String command = getConfigureDOLListCommand(Command.ConfigureContactlessResponseDOLData, dolList);
        CommandSender sender = new CommandSender(Command.ConfigureContactlessResponseDOLData, command, mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void enableContactless(DeviceResponseHandler deviceResponseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.EnableContactless, deviceResponseHandler);
            return;
        }
        CommandSender sender = new CommandSender(Command.EnableContactless, getEnableContactlessCommand(true), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(deviceResponseHandler));
    }

    @Override
    public void disableContactless(DeviceResponseHandler deviceResponseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.DisableContactless, deviceResponseHandler);
            return;
        }
        CommandSender sender = new CommandSender(Command.DisableContactless, getEnableContactlessCommand(false), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * Accepts timeouts whose milliseconds fit in two bytes (up to 65 s), a non-null language and a
     * backlight of 0 or 1. The body is the millisecond timeout, the language's hex code, the
     * keypad option byte and the backlight byte, prefixed by the body's byte length; 30 s starts
     * the body with 7530.
     */
    @Override
    public void setUserInterfaceOptions(Integer timeoutInSeconds, LanguageCode language, Byte pinPadOptions, Byte backlightPinPad, DeviceResponseHandler deviceResponseHandler) {
        if (!(timeoutInSeconds * 1000 <= 0xFFFF) || null == language || !(backlightPinPad == 0 || backlightPinPad == 1)) {
            EnumMap<Parameter, Object> responseParams = new EnumMap<>(Parameter.class);
            responseParams.put(Parameter.Command, Command.DisplayControl);
            responseParams.put(Parameter.ResponseCode, ResponseCode.Error);
            responseParams.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceResponseHandler, responseParams);
            return;
        }
        StringBuilder enableContactlessTransactionCommandBuilder = new StringBuilder("FF810600");
        String addition = String.format("%04X%s%02X%02X", timeoutInSeconds * 1000, language.getISO689CodeInHex(), pinPadOptions, backlightPinPad);

        enableContactlessTransactionCommandBuilder.append(String.format("%04X%s00", addition.length() / 2, addition));
        CommandSender sender = new CommandSender(Command.ConfigureUserInterfaceOptions, enableContactlessTransactionCommandBuilder.toString(), mTimeout);
        sender.execute(shouldSetupConnection(), this, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * Reports a type only while the device is open, chosen by the manager's class. Any other
     * manager class, or no open device, gives UNKNOWN.
     */
    @Override
    public CommunicationType getActiveCommunicationType() {
        if (null != getCommManager() && isReady()) {
            if (getCommManager() instanceof BluetoothManager) {
                return CommunicationType.Bluetooth;
            } else if (getCommManager() instanceof AudioJackManager) {
                return CommunicationType.AudioJack;
            } else if (getCommManager() instanceof UsbManager_TLV) {
                return CommunicationType.Usb;
            }
        }
        return CommunicationType.UNKNOWN;
    }

    boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    /**
     * A null context or a missing AudioManager counts as no headset.
     */
    boolean isWiredHeadsetOn(Context context) {
        AudioManager audioManager = null;
        if (null != context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (null != audioManager) {
            return audioManager.isWiredHeadsetOn();
        }
        return false;
    }

    /**
     * Only DeviceType.RP450c can be turned on over the jack; other types get notSupported, and a
     * missing wired headset gets failed without touching the jack. Otherwise a separate audio-jack
     * manager is opened. Whichever is posted first — the open result, or TurnOnCommCallback's
     * reply or error — decides the outcome.
     */
    @Override
    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback) {
        turnOnCallback = turnOnDeviceCallback;
        DeviceType type = getType();
        if (DeviceType.RP450c != type) {
            postTurnOnDeviceStatusOnUiThread(false, false, null);
        } else if (!isWiredHeadsetOn(context)) {
            postTurnOnDeviceStatusOnUiThread(true, false, "No audiojack device detected");
        } else {
            calibrationCommManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
            CommunicationCallBack audioJackCallback = new TurnOnCommCallback();
            new OpenAudioJackTask(calibrationCommManager, audioJackCallback).startTask();
        }
    }

    /**
     * Opens the turn-on manager with TurnOnCommCallback on a pool thread and posts whether the
     * open itself succeeded.
     */
    private class OpenAudioJackTask extends AsyncTask<Void, Void, Integer> {

        final CommunicationManagerBase commManager;
        final CommunicationCallBack callback;
        public OpenAudioJackTask(CommunicationManagerBase commManager, CommunicationCallBack callback) {
            this.commManager = commManager;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return openAudioJack(voids);
        }

        @Override
        protected void onPostExecute(Integer deviceStatus) {
            handleAudioJackResult(deviceStatus);
        }


        /**
         * Uses the calibrationCommManager field, set just before this task was created, with no
         * CommParameter.
         */
        protected Integer openAudioJack(Void... params) {
            return openDeviceWithParam(calibrationCommManager, callback, null);
        }

        protected void handleAudioJackResult(Integer result) {
            OpenDeviceResult deviceStatus = OpenDeviceResult.fromValue(result);
            LogUtils.write(logTag, "OpenDeviceTask:onPostExecute::deviceStatus::" + deviceStatus.toString());

            boolean readerStatus = false;
            String message = null;
            switch (deviceStatus) {
                case OPEN_DEVICE_AUDIO_TRACK_FAILED:
                case OPEN_DEVICE_AUDIO_RECORDFAILED:
                case OPEN_DEVICE_FAILED:
                case OPEN_DEVICE_FAILED_2:
                case OPEN_DEVICE_FAILED_3:
                case OPEN_DEVICE_SHAKE_FAILED:
                    readerStatus = false;
                    message = "Landi OpenDevice Error::" + deviceStatus.toString();
                    break;
                case OPEN_DEVICE_SUCCESS:
                    readerStatus = true;
                    break;
                default:
                    break;
            }
            postTurnOnDeviceStatusOnUiThread(true, readerStatus, message);
        }

        @SuppressLint("NewApi")
        public void startTask() {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Link callback for the turn-on open. Errors and parsed replies post a turn-on result;
     * progress, send and timeout events are only logged.
     */
    private class TurnOnCommCallback implements CommunicationCallBack {

        @Override
        public void onError(int i, String s) {
            LogUtils.write(logTag, "TurnOnDeviceCommunicationCallback::onError::" + ErrorCode.getEnum(i) + "::message::" + s);
            postTurnOnDeviceStatusOnUiThread(true, false, s);
        }

        @Override
        public void onProgress(byte[] bytes) {
            String progressInHex = ByteUtil.bytesToHex(bytes);
            LogUtils.write(logTag, "TurnOnDeviceCommunicationCallback::onProgress::" + progressInHex);
        }

        @Override
        public void onReceive(byte[] bytes) {
            LogUtils.write(logTag, "TurnOnDeviceCommunicationCallback::onReceive::");

            try {
                ResponseParser parser = new ResponseParser(bytes);
                if (parser.isSuccess()) {
                    postTurnOnDeviceStatusOnUiThread(true, true, null);
                    LogUtils.write(logTag, "TurnOnDeviceCommunicationCallback::onReceive::" + parser.getBodyHex());
                } else {
                    postTurnOnDeviceStatusOnUiThread(true, false, parser.getStatusWord());
                    LogUtils.write(logTag, "TurnOnDeviceCommunicationCallback::onReceive::" + parser.getStatusWord());
                }
            } catch (Exception ex) {
                LogUtils.write(logTag, ex);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(logTag, "TurnOnDeviceCommunicationCallback::onSendOK::");
        }

        @Override
        public void onTimeout() {
            LogUtils.write(logTag, "TurnOnDeviceCommunicationCallback::onTimeout::");
        }
    }

    /**
     * Delivers at most one outcome per request: notSupported for readers without audio-jack
     * turn-on, otherwise success or failed with the message. It then clears turnOnCallback, so
     * later results are only logged.
     */
    protected void postTurnOnDeviceStatus(boolean audioJackDevice, boolean success, String message) {
        if (null == turnOnCallback) {
            LogUtils.write(logTag, "null turnOnDeviceCallback cannot post status::" + turnOnCallback + "::error::" + message);
            return;
        }
        if (!audioJackDevice) {
            turnOnCallback.notSupported();
        } else {
            if (success) {
                turnOnCallback.success();
            } else {
                turnOnCallback.failed(message);
            }
        }
        turnOnCallback = null;
    }

    /**
     * Hops to the UI thread when the API is set to post responses there and the caller is not
     * already on it. turnOnCallback is checked again when the runnable runs, so a result that
     * loses the race is dropped.
     */
    protected void postTurnOnDeviceStatusOnUiThread(final boolean audioJackDevice, final boolean success, final String message) {
        if (null == turnOnCallback) {
            LogUtils.write(logTag, "null turnOnDeviceCallback cannot post status::" + turnOnCallback + "::error::" + message);
            return;
        }
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            Runnable statusUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    postTurnOnDeviceStatus(audioJackDevice, success, message);
                }
            };
            postRunnableOnUiThread(statusUpdateRunnable);
        } else {
            postTurnOnDeviceStatus(audioJackDevice, success, message);
        }
    }

    /**
     * Interrupts an open in progress on the current manager; does nothing when there is no
     * manager.
     */
    @Override
    public void stopInitialization() {
        if (mCommManager != null) {
            mCommManager.breakOpenProcess();
        }
    }

    /**
     * Delegates to the manager's cancelDownload; does nothing without a manager.
     */
    @Override
    public void cancelFirmwareUpdate() {
        if (mCommManager != null) {
            mCommManager.cancelDownload();
        }
    }

    /**
     * Receives the mapped open result from OpenDeviceTask when a caller supplies a listener,
     * instead of the result going to currentDeviceStatusHandler.
     */
    interface OpenDeviceListener {
        void onOpenResult(OpenDeviceResult result);
    }
}
