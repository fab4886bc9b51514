/*
 * Maps integer results of opening the reader to constants. fromValue scans values and returns
 * UNKNOWN for any unlisted code, so 5 and 99 both give UNKNOWN. CommandSender sends only on
 * OPEN_DEVICE_SUCCESS.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

enum OpenDeviceResult {
    OPEN_DEVICE_AUDIO_RECORDFAILED(2),
    OPEN_DEVICE_AUDIO_TRACK_FAILED(1),
    OPEN_DEVICE_FAILED(-1),
    OPEN_DEVICE_FAILED_2(-2),
    OPEN_DEVICE_FAILED_3(-3),
    OPEN_DEVICE_SHAKE_FAILED(3),
    OPEN_DEVICE_SUCCESS(0),
    UNKNOWN(99);

    private final int value;

    OpenDeviceResult(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    static OpenDeviceResult fromValue(int i) {
        OpenDeviceResult[] values = values();

        for (OpenDeviceResult result : values) {
            if (i == result.getValue()) {
                return result;
            }
        }

        return UNKNOWN;
    }
}
