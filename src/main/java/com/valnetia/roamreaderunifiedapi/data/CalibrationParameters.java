package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

import java.io.Serializable;

/**
 * The audio-jack settings found by a calibration, used by every later open of the reader.
 */
public final class CalibrationParameters implements Serializable {
    private final CommParameter params;

    public CalibrationParameters(CommParameter params) {
        this.params = params;
    }

    public CommParameter getParams() {
        return params;
    }
}
