/*
 * Singleton manager for the RP350x reader, which works over the audio jack only and has no display
 * or keypad control. initialize swaps in the application context, re-registers a headset-plug
 * receiver and creates the audio-jack communication manager, then defers to the LandiReader setup;
 * release undoes the registration. Device search does no scanning and reports one fixed audio-jack
 * device. Beep, capabilities and user-interface commands are built as hex strings and sent through
 * CommandSender on this reader.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.Context;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;

public final class RP350XDeviceManager extends LandiReader implements TransactionManager {
    private static DeviceManager instance = null;

    private RP350XDeviceManager() {
        // Logs the underlying communication library's version once, when the singleton is created.
        LogUtils.write(getClass().getSimpleName(), "RP350x API version::" + CommunicationManagerBase.getLibVersion());
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP350XDeviceManager();
        }
        return instance;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        // we try to unregister the listener if registration has been done and the context hasn't changed from the intialization
        // as a safe measure to ensure there are no duplicate listeners.
        LogUtils.write(getClass().getSimpleName(), "initialize");
        // The old receiver was registered on the previous context, so it must be removed there
        // before this.context is replaced.
        if (null != this.context && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        // Stores the application context rather than the caller's, so the manager does not keep a
        // short-lived context alive; super.initialize still receives the caller's context.
        this.context = context.getApplicationContext();

        this.currentDeviceStatusHandler = deviceStatusHandler;

        raiseVolume();

        // Each initialize fetches the audio-jack manager for the stored context and replaces
        // mCommManager.
        mCommManager = AudioJackManager.getInstance(this.context);

        // register for plug in events
        registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = true;
        return super.initialize(context, deviceStatusHandler);
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    public boolean release() {
        LogUtils.write(getClass().getSimpleName(), "release");
        // Unregisters only while registered, then clears the flag so a second release does not
        // unregister again. The LandiReader release runs last.
        if(isRegisteredForHeadsetPlugStateUpdates){
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        return super.release();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP350x;
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, Long durationInMilliseconds, SearchListener searchListener) {
        // Every search overload ends in the three-argument form, so the bonded-device, duration
        // and signal-strength arguments have no effect.
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, SearchListener searchListener) {
        // Reports the single audio-jack device and completes at once on the calling thread,
        // without any scan.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "RP350x", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, Long durationInMilliseconds, Short minSignalStrength, Short maxSignalStrength, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void generateBeep(DeviceResponseHandler receiver) {
        final ResponseCallback<EnumMap<Parameter, Object>> callback = new ResponseCallback<>(receiver);
        final String command = getGenerateBeepCommand();
        CommandSender commandSender = new CommandSender(Command.GenerateBeep, command, mTimeout);
        commandSender.execute(shouldSetupConnection(), this, callback);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler receiver) {
        // Despite its name, this variable holds the read-capabilities command to send, not the
        // device's reply.
        String reportedCapabilities = getReadCapabilitiesCommand();

        CommandSender commandSender = new CommandSender(Command.ReadCapabilities, reportedCapabilities,  mTimeout);
        ResponseCallback<EnumMap<Parameter, Object>> completionHandler = new ResponseCallback<EnumMap<Parameter, Object>> (receiver);
        commandSender.execute(shouldSetupConnection(), this, completionHandler);
    }

    @Override
    public DisplayControl getDisplayControl(){
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl(){
        return getNotSupportedKeyPadControl();
    }

    @Override
    public void setUserInterfaceOptions(Integer cardInsertionTimeout, LanguageCode merchantLanguageCode, Byte pinPadOptions, Byte backLightControlOption, DeviceResponseHandler receiver) {
        // The card insertion timeout is given in seconds and sent as two-byte milliseconds, so
        // only values up to 65 pass. The language code must be present and the backlight option
        // must be 0 or 1; pinPadOptions is not checked.
        if (((cardInsertionTimeout * 1000) > 0xFFFF) || (null == merchantLanguageCode) || (backLightControlOption != 0 && backLightControlOption != 1)) {
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.DisplayControl);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(receiver, response);
            return;
        }

        StringBuilder payloadBuilder = new StringBuilder("FF810600");                       // Set User Interface Options
        // Value layout: two-byte timeout in milliseconds, the language code hex, one pinPadOptions
        // byte and one backlight byte. For 30 seconds with both options 1, it is 7530, the
        // language hex, 01, 01.
        String value = String.format("%04X%s%02X%02X",
                (cardInsertionTimeout * 1000),     // card insertion timeout in milliseconds
                merchantLanguageCode.getISO689CodeInHex(),
                pinPadOptions,
                backLightControlOption);
        // Unlike the keypad commands, the length field here is two bytes and counts only the value
        // bytes; a trailing 00 follows the value.
        payloadBuilder.append(String.format("%04X%s%02X", (value.length() / 2), value, 0x00));
        CommandSender commandSender = new CommandSender(Command.ConfigureUserInterfaceOptions, payloadBuilder.toString(),  mTimeout);
        commandSender.execute(shouldSetupConnection(), this, new ResponseCallback<EnumMap<Parameter, Object>>(receiver));
    }
}
