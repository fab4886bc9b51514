package com.bbpos.swiper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio tuning for one phone model: the volume offset from the stream maximum, the smoothed
 * command tone, and the detector's sensitivity and amplitude threshold.
 */
final class SwiperSettings {
    private int volumeOffset;
    private boolean filterEnabled;
    private SignalDetector.DetectionSensitivity sensitivity;
    private int threshold;

    SwiperSettings() {
        loadDefaultSettings();
    }

    /**
     * Full volume, square tones, normal sensitivity, and the sensitivity's own threshold (0).
     */
    void loadDefaultSettings() {
        volumeOffset = 0;
        filterEnabled = false;
        sensitivity = SignalDetector.DetectionSensitivity.NORMAL;
        // 0 makes SignalDetector use the sensitivity's threshold, since it takes only values above
        // 0.
        threshold = 0;
    }

    /**
     * Reads {"volumeOffset":int, "filter":boolean, "sensitivity":name, "threshold":int}. A
     * missing key keeps its default; malformed JSON or an unknown sensitivity throws.
     */
    void parseSettings(String json) throws IllegalArgumentException {
        try {
            JSONObject settings = new JSONObject(json);
            // Defaults are reloaded only after the JSON has parsed. Malformed input therefore
            // throws before anything changes, and keys from an earlier call never carry over.
            loadDefaultSettings();
            volumeOffset = settings.optInt("volumeOffset", volumeOffset);
            filterEnabled = settings.optBoolean("filter", filterEnabled);
            // valueOf is case-sensitive: only an exact enum name such as NORMAL is accepted.
            sensitivity = SignalDetector.DetectionSensitivity.valueOf(settings.optString("sensitivity", sensitivity.name()));
            threshold = settings.optInt("threshold", threshold);
        } catch (JSONException e) {
            // Callers see only IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    int getVolumeOffset() {
        return volumeOffset;
    }

    boolean isFilterEnabled() {
        return filterEnabled;
    }

    SignalDetector.DetectionSensitivity getSensitivity() {
        return sensitivity;
    }

    int getThreshold() {
        return threshold;
    }
}
