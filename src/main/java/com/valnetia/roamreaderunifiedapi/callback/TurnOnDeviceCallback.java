package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Receives the one result of turning a reader on through the audio jack.
 */
public interface TurnOnDeviceCallback
{
    /**
     * Exactly one of these three is called per attempt.
     */
    void success();

    void failed(String message);

    void notSupported();
}
