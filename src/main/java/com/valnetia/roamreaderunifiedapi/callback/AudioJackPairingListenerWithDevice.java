package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Receives the steps of a Bluetooth pairing made through the audio jack, with the paired reader.
 */
public interface AudioJackPairingListenerWithDevice
{
    void onPairNotSupported();

    /**
     * Same steps as AudioJackPairingListener, with the reader passed on success and confirmation.
     */
    void onPairSucceeded(Device device);

    void onPairFailed();

    void onPairConfirmation(String readerPasskey, String mobilePasskey, Device device);
}
