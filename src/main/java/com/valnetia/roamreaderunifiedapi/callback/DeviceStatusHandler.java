package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Receives the connection status of the reader.
 */
public interface DeviceStatusHandler
{
    void onConnected();

    void onDisconnected();

    /**
     * errorMessage is text, not an ErrorCode.
     */
    void onError(String errorMessage);
}
