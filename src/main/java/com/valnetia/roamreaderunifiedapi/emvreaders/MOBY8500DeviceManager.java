/*
 * Singleton manager for the MOBY8500 reader. It takes working display and keypad controls from
 * BaseBluetoothDeviceManagerWithKeypadAndDisplay and declares USB, Bluetooth and NFC support, but
 * not the audio jack.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public final class MOBY8500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    private static DeviceManager instance;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY8500DeviceManager();
        }
        return instance;
    }

    private MOBY8500DeviceManager() {
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY8500;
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
        // Reads the inherited commChannel at call time and returns true for any channel except
        // AUDIOJACK.
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }
}
