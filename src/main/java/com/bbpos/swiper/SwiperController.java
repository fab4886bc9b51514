package com.bbpos.swiper;

import android.content.Context;

import java.util.HashMap;

/**
 * The swiper's public face. It creates the SwiperManager, which does the work, and hands the
 * caller the manager's operations. Results come back through the SwiperStateChangedListener, on
 * the main thread.
 */
public final class SwiperController {

    /**
     * What getState reports.
     */
    public enum SwiperControllerState {
        STATE_IDLE,
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING
    }

    /**
     * The reason passed to onDecodeError.
     */
    public enum DecodeResult {
        DECODE_SUCCESS,
        DECODE_SWIPE_FAIL,
        DECODE_TAP_FAIL,
        DECODE_CARD_NOT_SUPPORTED,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_UNKNOWN_ERROR
    }

    /**
     * One listener per controller; setListener replaces it.
     */
    public interface SwiperStateChangedListener {
        void onCardSwipeDetected();

        void onWaitingForCardSwipe();

        void onInterrupted();

        void onTimeout();

        void onDecodeError(DecodeResult decodeResult);

        void onGetKsnCompleted(String ksn);

        /**
         * Every value is a String, keyed by field name: formatID, ksn, encTrack, maskedPAN,
         * expiryDate, cardholderName and, depending on the format, partialTrack, cMAC,
         * track1Status, track2Status, tcardPattern and tcardMembershipID.
         */
        void onDecodeCompleted(HashMap<String, Object> decodedData);

        void onSwiperHere(boolean isHere);

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onWaitingForDevice();

        void onNoDeviceDetected();

        void onError(String message);
    }

    /**
     * All state lives in the manager; this class only forwards calls.
     */
    private final SwiperManager manager;

    /**
     * Starts watching the headset jack at once; release() stops it.
     */
    public SwiperController(Context context, SwiperStateChangedListener listener) {
        this.manager = new SwiperManager(context, listener);
    }

    /**
     * Static, so it applies to every controller in the process.
     */
    public static void setDebugLogging(boolean enabled) {
        SwiperManager.setDebugLogging(enabled);
    }

    public void setListener(SwiperStateChangedListener listener) {
        manager.setListener(listener);
    }

    public void detectSwiper() {
        manager.detectSwiper();
    }

    public void requestKsn() {
        manager.requestKsn();
    }

    public void enableSwipe() {
        manager.enableSwipe();
    }

    /**
     * Blocks the calling thread until the swiper answers; "" when it does not.
     */
    public String getFirmwareVersion() {
        return manager.getFirmwareVersion();
    }

    public void stop() {
        manager.stop();
    }

    public void release() {
        // Stops the headset-jack watching that the constructor started.
        manager.release();
    }

    public SwiperControllerState getState() {
        return manager.getState();
    }

    public boolean isHeadsetPlugged() {
        return manager.isHeadsetPlugged();
    }

    public boolean isDevicePlugged() {
        return manager.isDevicePlugged();
    }

    /**
     * onDevicePlugged and onDeviceUnplugged are called only while this is true.
     */
    public void setDevicePlugged(boolean plugged) {
        manager.setDevicePlugged(plugged);
    }

    public boolean isVolumeControllable() {
        return manager.isVolumeControllable();
    }

    public double getRecordingGain() {
        return manager.getRecordingGain();
    }

    public void setRecordingGain(double gain) {
        manager.setRecordingGain(gain);
    }

    public double getFallbackGain() {
        return manager.getFallbackGain();
    }

    public void setFallbackGain(double gain) {
        manager.setFallbackGain(gain);
    }

    /**
     * In seconds, as set by setTimeout.
     */
    public double getTimeout() {
        return manager.getTimeout();
    }

    /**
     * Seconds to wait for a swipe; 0 waits for ever.
     */
    public void setTimeout(double timeoutSeconds) {
        manager.setTimeout(timeoutSeconds);
    }

    public boolean isDetectionEnabled() {
        return manager.isDetectionEnabled();
    }

    public void setDetectionEnabled(boolean enabled) {
        manager.setDetectionEnabled(enabled);
    }

    /**
     * Audio settings of the phone as a JSON object; null restores the defaults.
     */
    public void setInputDevice(String jsonSettings) throws IllegalArgumentException {
        manager.setInputDevice(jsonSettings);
    }
}
