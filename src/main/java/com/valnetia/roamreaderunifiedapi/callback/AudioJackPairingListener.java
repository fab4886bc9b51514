package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Receives the steps of a Bluetooth pairing made through the audio jack.
 */
public interface AudioJackPairingListener
{
    void onPairNotSupported();

    void onPairSucceeded();

    void onPairFailed();

    /**
     * Carries the passkeys shown by the reader and by the phone.
     */
    void onPairConfirmation(String readerPasskey, String mobilePasskey);
}
