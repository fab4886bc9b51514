package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Firmware part whose version is set or read.
 */
public enum FirmwareComponentType {
    Overall,
    StaticSoftware,
    DynamicConfiguration,
}
