package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * Receives the progress and the result of an audio-jack calibration.
 */
public interface CalibrationListener
{
    /**
     * onProgress and onInformation come while calibration runs; this one ends it.
     */
    void onComplete(CalibrationResult result, CalibrationParameters params);

    void onInformation(String info);

    void onProgress(double progress);
}
