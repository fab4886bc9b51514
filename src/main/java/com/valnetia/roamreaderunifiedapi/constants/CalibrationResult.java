package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of an audio-jack calibration.
 */
public enum CalibrationResult {
    Succeeded,
    Failed,
    Interrupted,
}
