/*
 * Singleton manager for the RP750x reader. It takes working display and keypad controls from
 * BaseBluetoothDeviceManagerWithKeypadAndDisplay and declares audio jack, USB, Bluetooth and NFC
 * support.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public final class RP750XDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    private static DeviceManager instance;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP750XDeviceManager();
        }
        return instance;
    }

    private RP750XDeviceManager() {
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP750x;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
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
        // Although the audio jack is supported, this returns false whenever the inherited
        // commChannel is AUDIOJACK, so the answer changes with the active connection.
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }
}
