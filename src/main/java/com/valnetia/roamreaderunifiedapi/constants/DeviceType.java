package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Reader models, one per manager class.
 */
public enum DeviceType {
    RP350x,
    RP450c,
    RP45BT,
    RP45USB,
    RP750x,
    MOBY3000,
    MOBY8500,
}
