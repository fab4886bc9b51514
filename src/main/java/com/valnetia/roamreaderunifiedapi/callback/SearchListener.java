package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Receives the readers found by a search, then the end of the search.
 */
public interface SearchListener
{
    void onDeviceDiscovered(Device device);

    /**
     * Called last; no onDeviceDiscovered follows it.
     */
    void onDiscoveryComplete();
}
