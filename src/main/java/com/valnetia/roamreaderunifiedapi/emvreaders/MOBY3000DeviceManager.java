/*
 * Singleton manager for the MOBY3000 reader. It declares USB and Bluetooth as its transports,
 * reports no NFC, and returns false from supportsRKI. It answers display and keypad requests with
 * the inherited not-supported controls, and takes all other behaviour from AbstractEmvReader.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public class MOBY3000DeviceManager extends AbstractEmvReader implements TransactionManager{

    // This class is a singleton class
    private static DeviceManager instance;

    /**
     * Creates the one instance on the first call; since the constructor is private, this is the
     * only way to obtain it.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY3000DeviceManager();
        }
        return instance;
    }

    private MOBY3000DeviceManager() {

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
    public DeviceType getType() {
        return DeviceType.MOBY3000;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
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
    protected boolean supportsRKI() {
        return false;
    }
}
