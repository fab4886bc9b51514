/*
 * An abstract base for keypad operations, with each operation reporting its outcome through a
 * DeviceResponseHandler. It declares four abstract operations: two PIN prompts, keyed card data
 * collection and ZIP code collection. It also carries a mutable PIN_TYPE tag that subclasses and
 * callers can read and set; nothing shown here reads the tag when an operation runs.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * Represents the service to control keypad capability if any
 *
 */
public abstract class KeyPadControl
{
    /**
     * Names the two PIN schemes matching the two prompt methods below, plus UNKNOWN for a control
     * whose scheme is not set.
     */
    public enum PIN_TYPE
    {
        TDES_BLOCK_PIN,
        MASTER_SESSION_PIN,
        UNKNOWN;
    }

    /**
     * Starts as UNKNOWN until setPinType is called; setPinType stores its argument as given,
     * including null.
     */
    protected PIN_TYPE pinType = PIN_TYPE.UNKNOWN;

    public PIN_TYPE getPinType()
    {
        return pinType;
    }

    public void setPinType(PIN_TYPE pinType)
    {
        this.pinType =  pinType;
    }

    /**
     * Prompt for a PIN under the TDES block scheme; unlike the master-session prompt, it also
     * takes a kSN string.
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(
                                        final LanguageCode languageCode,
                                        String expectedPinLength,
                                        String plainTextLast4PAN,
                                        String encryptedPAN,
                                        String kSN,
                                        Boolean clearOnlyLastDigitEntered,
                                        Integer pinTimeoutInSeconds,
                                        DeviceResponseHandler deviceResponseHandler);


    /**
     * Prompt for a PIN under the master-session scheme, taking the same inputs as the TDES prompt
     * minus the kSN.
     */
    public abstract  void promptPinMasterSessionKeyWithEncryptedPAN(
                                               final LanguageCode languageCode,
                                               String expectedPinLength,
                                               String plainTextLast4PAN,
                                               String encryptedPAN,
                                               Boolean clearOnlyLastDigitEntered,
                                               Integer pinTimeoutInSeconds,
                                               DeviceResponseHandler deviceResponseHandler);


    /**
     * allows collection of keyed card data via keypad
     *
     * @param deviceResponseHandler will get a call back
     */
    public abstract void collectKeyedCardData(DeviceResponseHandler deviceResponseHandler);

    /**
     * collects ZIP from the user
     *
     * @param deviceResponseHandler will get a call back
     */
    public abstract void collectZipCode(DeviceResponseHandler deviceResponseHandler);
}
