/*
 * Singleton manager for the RP45BT reader. It declares USB, Bluetooth and NFC support without the
 * audio jack, and offers no display or keypad control.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public final class RP45BTDeviceManager extends AbstractEmvReader {

    private static DeviceManager instance;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP45BTDeviceManager();
        }
        return instance;
    }

    private RP45BTDeviceManager() {
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP45BT;
    }
    /**
     * Returns null rather than the not-supported controls other managers use, so callers must
     * check for null before using either control.
     */
    @Override
    public DisplayControl getDisplayControl(){
        return null;
    }


    @Override
    public KeyPadControl getKeypadControl(){
        return null;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        // Evaluated against the inherited commChannel on each call; returns true unless the
        // channel is AUDIOJACK.
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }


}
