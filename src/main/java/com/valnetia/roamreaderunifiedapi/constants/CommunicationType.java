package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Channel to a reader.
 */
public enum CommunicationType {
    AudioJack,
    Bluetooth,
    Usb,
    UNKNOWN,
}
