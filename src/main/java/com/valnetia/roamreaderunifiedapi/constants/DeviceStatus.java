package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Status of a reader.
 */
public enum DeviceStatus {
    STATE_IDLE,
}
