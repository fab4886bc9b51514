/*
 * Assigns each PIN block format option a fixed integer code, returned by getCode.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum PinBlockFormat {
    ISO_FORMAT_0(0),
    ISO_FORMAT_3(1),
    BYPASS_ONLINE_PIN(0xFF),
    ;

    private int code;

    PinBlockFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
