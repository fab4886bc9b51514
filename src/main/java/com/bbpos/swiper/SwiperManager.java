/*
 * Drives audio-jack card reader sessions on Android and turns their results into listener
 * callbacks. Each public request checks the controller state, moves it to waiting, checks for a
 * jack with a microphone, then executeCommand builds a SwipeAudioWorker with the chosen gain,
 * timeout and settings and runs it on a new thread, or on the caller's thread for commands that
 * return a value. The worker reports back through EventHandler on the main looper, which maps each
 * status to a callback and usually returns the state to idle. HeadsetReceiver watches jack and
 * audio-noisy broadcasts and stops a running worker. The state field is shared by all these paths
 * and gates every new request.
 */
package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;

final class SwiperManager {
    /**
     * Controller phase; requests only proceed from IDLE or WAITING_FOR_DEVICE, and each terminal
     * result or stop sets it back to IDLE.
     */
    private SwiperController.SwiperControllerState state;
    private Context context;
    private boolean devicePlugged;
    private boolean headsetConnected;
    private boolean audioNoisy;
    private double recordingGain;
    private double fallbackGain;
    private double timeout;
    private boolean detectionEnabled;
    /**
     * Null until registered and again after release; executeCommand re-registers it if needed.
     */
    private HeadsetReceiver headsetReceiver;
    /**
     * Thread running the current worker for asynchronous commands; stopTask joins it.
     */
    private Thread workerThread;
    /**
     * Most recently created worker; kept after it finishes, so stopTask may interrupt a worker
     * that is already done.
     */
    private SwipeAudioWorker recordingTask;
    private SwiperController.SwiperStateChangedListener listener;
    private SwiperSettings recorder;
    /**
     * Static, so it applies to all instances; defaults to on.
     */
    private static boolean debugLogging = true;
    /**
     * Created with the manager and passed to every worker so results arrive on the main thread.
     */
    private EventHandler eventHandler = new EventHandler(this);

    private static void log(String message) {
        if (debugLogging) {
            Log.d("com.bbpos.swiper.SwiperAPI", "[Listener] " + message);
        }
    }

    /**
     * Holds the manager only weakly, so a pending message does not keep it alive; once the manager
     * is collected, messages are dropped.
     */
    static final class EventHandler extends Handler {
        private WeakReference<SwiperManager> ownerRef;

        EventHandler(SwiperManager owner) {
            // Bound to the main looper, so callbacks run on the main thread whichever thread sends
            // the message.
            super(Looper.getMainLooper());
            ownerRef = new WeakReference<SwiperManager>(owner);
        }

        @Override
        public final void handleMessage(Message msg) {
            // The manager may have been collected before the message is handled.
            SwiperManager manager = ownerRef.get();
            if (manager == null) {
                return;
            }

            // What 1 is ignored; what 2 carries a worker status as its enum ordinal in arg1, so
            // the sender and this switch must use the same enum order.
            switch (msg.what) {
                case 1: {
                    break;
                }
                case 2: {
                    // An arg1 outside the ordinal range throws ArrayIndexOutOfBoundsException.
                    SwipeAudioWorker.SwiperStatus status = SwipeAudioWorker.SwiperStatus.values()[msg.arg1];
                    switch (status) {
                        // Progress statuses such as this one and RECORDING_CARD leave the state as
                        // RECORDING, since the session is still running.
                        case CARD_SWIPE_DETECTED: {
                            manager.log("onCardSwipeDetected()");
                            if (manager.listener != null) {
                                manager.listener.onCardSwipeDetected();
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        case RECORDING_CARD: {
                            manager.log("onWaitingForCardSwipe()...");
                            if (manager.listener != null) {
                                manager.listener.onWaitingForCardSwipe();
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        // Every outcome from here on is terminal and resets the state before any
                        // callback, so the listener may start a new request from within it.
                        case INTERRUPTED: {
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            if (manager.listener != null) {
                                manager.log("onInterrupted()");
                                manager.listener.onInterrupted();
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        case TIMEOUT: {
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onTimeout()");
                            if (manager.listener != null) {
                                manager.listener.onTimeout();
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        case DECODE_KSN_FAIL: {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> errorData = (HashMap<String, Object>) msg.obj;
                            // For failures msg.obj is a map whose "decoderResult" entry holds the
                            // result; a missing entry makes name() throw.
                            SwiperController.DecodeResult decoderResult = (SwiperController.DecodeResult) errorData.get("decoderResult");
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onDecodeError() decoderResult=" + decoderResult.name());
                            if (manager.listener != null) {
                                manager.listener.onDecodeError(decoderResult);
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        case DECODE_CARD_FAIL: {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> errorData = (HashMap<String, Object>) msg.obj;
                            SwiperController.DecodeResult decoderResult = (SwiperController.DecodeResult) errorData.get("decoderResult");
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onDecodeError() decoderResult=" + decoderResult.name());
                            if (manager.listener != null) {
                                manager.listener.onDecodeError(decoderResult);
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        case DECODE_KSN_SUCCESS: {
                            // For a successful KSN read msg.obj is the KSN string itself.
                            String ksn = (String) msg.obj;
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onGetKsnCompleted()");
                            if (manager.listener != null) {
                                manager.listener.onGetKsnCompleted(ksn);
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        // The decoded map is passed to the listener as received.
                        case DECODE_CARD_SUCCESS: {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> swiperData = (HashMap<String, Object>) msg.obj;
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onDecodeCardCompleted()");
                            if (manager.listener != null) {
                                manager.listener.onDecodeCompleted(swiperData);
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        // These outcomes only reset the state; no listener callback is made.
                        case DECODE_SET_FID_ACK_SUCCESS:
                        case DECODE_FIRMWARE_VERSION_SUCCESS:
                        case DECODE_SET_FID_ACK_FAIL:
                        case DECODE_FIRMWARE_VERSION_FAIL: {
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onGetInfoCompleted()");
                            break;
                        }
                        case SWIPER_OUTPUT_DETECTED: {
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onSwiperHere(): output=" + true);
                            if (manager.listener != null) {
                                manager.listener.onSwiperHere(true);
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        // notifyNoDeviceDetected also sets the state to IDLE.
                        case NO_DEVICES_DETECTED: {
                            manager.notifyNoDeviceDetected();
                            break;
                        }
                        case NO_SWIPER_DETECTED: {
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onSwiperHere(): output=" + false);
                            if (manager.listener != null) {
                                manager.listener.onSwiperHere(false);
                                break;
                            }
                            manager.log("SwiperStateChangedListener is null, failed to invoke callback!");
                            break;
                        }
                        case SET_FID_FAILED:
                        case NO_FIRMWARE_VERSION_DETECTED: {
                            manager.state = SwiperController.SwiperControllerState.STATE_IDLE;
                            manager.log("onGetInfoCompleted()");
                            break;
                        }
                        // notifyError sets IDLE and reports a fixed message.
                        case NO_KSN_DETECTED: {
                            manager.notifyError("Failed to get KSN");
                            break;
                        }
                        // For these statuses msg.obj must be the error message string.
                        case FAIL_TO_START:
                        case ERROR: {
                            manager.notifyError((String) msg.obj);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    /**
     * Starts idle with gain 0.6 for both paths and a timeout of 120, passed unchanged to each
     * worker.
     */
    public SwiperManager(Context context, SwiperController.SwiperStateChangedListener listener) {
        this.state = SwiperController.SwiperControllerState.STATE_IDLE;
        this.context = context;
        this.listener = listener;
        this.devicePlugged = false;
        this.headsetConnected = false;
        this.audioNoisy = false;
        this.recordingGain = 0.6;
        this.fallbackGain = 0.6;
        this.timeout = 120;
        this.detectionEnabled = true;

        // Registering here means plug changes are tracked from construction on, before any
        // request.
        registerHeadsetReceiver();
        // Called for its side effect: it briefly sets the music stream to maximum and then
        // restores it; the result is not kept.
        isVolumeControllable();

        recorder = new SwiperSettings();
        try {

            // A failure here is only logged; recorder stays non-null, so executeCommand does not
            // reload defaults later.
            recorder.loadDefaultSettings();

        } catch (Exception e) {
            log("error at setting phone settings");
        }

    }

    final void setListener(SwiperController.SwiperStateChangedListener listener) {
        this.listener = listener;
    }

    final double getRecordingGain() {
        return recordingGain;
    }

    /**
     * New gain values take effect at the next executeCommand, which copies them into the worker.
     */
    final void setRecordingGain(double gain) {
        this.recordingGain = gain;
    }

    final double getFallbackGain() {
        return fallbackGain;
    }

    final void setFallbackGain(double gain) {
        this.fallbackGain = gain;
    }

    final double getTimeout() {
        return timeout;
    }

    final void setTimeout(double timeoutSeconds) {
        this.timeout = timeoutSeconds;
    }

    final boolean isDetectionEnabled() {
        return detectionEnabled;
    }

    final void setDetectionEnabled(boolean enabled) {
        this.detectionEnabled = enabled;
    }

    /**
     * Only starts from IDLE, unlike requestKsn and enableSwipe, which also accept
     * WAITING_FOR_DEVICE.
     */
    final void detectSwiper() {
        if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
            // Sets WAITING_FOR_DEVICE before the jack check; executeCommand only runs in that
            // state.
            notifyWaitingForDevice();

            // Without a jack that has a microphone, the request ends with onNoDeviceDetected and
            // the state returns to IDLE.
            if (!isHeadsetPlugged()) {
                notifyNoDeviceDetected();
                return;
            }

            // Starts the worker on its own thread; the answer arrives later as
            // SWIPER_OUTPUT_DETECTED or NO_SWIPER_DETECTED.
            executeCommand(FskCommandEncoder.SwiperCommand.IS_SWIPER_HERE, "");
        }
    }

    final void requestKsn() {
        // Any other state, such as RECORDING, ignores the request silently.
        if (state == SwiperController.SwiperControllerState.STATE_IDLE || state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            notifyWaitingForDevice();

            if (!isHeadsetPlugged()) {
                notifyNoDeviceDetected();
                return;
            }

            executeCommand(FskCommandEncoder.SwiperCommand.GET_KSN, "");
        }
    }

    /**
     * Uses fallbackGain rather than recordingGain when the worker is built.
     */
    final void enableSwipe() {
        if (state == SwiperController.SwiperControllerState.STATE_IDLE || state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            notifyWaitingForDevice();

            if (!isHeadsetPlugged()) {
                notifyNoDeviceDetected();
                return;
            }

            executeCommand(FskCommandEncoder.SwiperCommand.ENABLE_SWIPE, "");
        }
    }

    /**
     * Blocks the caller until the worker thread ends, then sets IDLE.
     */
    final void stop() {
        stopTask();
    }

    final SwiperController.SwiperControllerState getState() {
        return state;
    }

    /**
     * Reads the jack state without registering a listener and reports true only for a plugged jack
     * with a microphone.
     */
    final boolean isHeadsetPlugged() {
        // After an audio-noisy broadcast this stays false until the next plug broadcast clears the
        // flag.
        if (audioNoisy)
            return false;

        Intent intent;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registering a null receiver returns the last sticky plug broadcast, or null if none has
        // been sent.
        if ((intent = context.registerReceiver(null, filter)) == null) {
            return false;
        }
        int state = intent.getExtras().getInt("state");
        int microphone = intent.getExtras().getInt("microphone");

        // Headphones without a microphone report microphone 0 and do not count.
        return state == 1 && microphone == 1;
    }

    final boolean isDevicePlugged() {
        return devicePlugged;
    }

    /**
     * Plug callbacks fire only while this flag is true.
     */
    final void setDevicePlugged(boolean plugged) {
        // On a false to true change, headsetConnected is refreshed so HeadsetReceiver compares
        // later broadcasts against the current jack state.
        if (devicePlugged != plugged) {
            if (plugged) {
                headsetConnected = isHeadsetPlugged();
            }
        }

        devicePlugged = plugged;
    }

    /**
     * Runs on the main thread; it stops workers on noisy audio or unplug and reports plug changes
     * to the listener.
     */
    final class HeadsetReceiver extends BroadcastReceiver {

        /**
         * Explicit reference to the enclosing manager, used for its fields and logging.
         */
        private SwiperManager outer = SwiperManager.this;

        public final void onReceive(Context context, Intent intent) {
            // The system sends this when audio output is about to switch away from the jack; the
            // worker is stopped and isHeadsetPlugged reports false.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                audioNoisy = true;
                stopTask();
            }

            // getAction() is called again, so a broadcast with no action would throw here.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Any plug broadcast clears the noisy flag, even when the jack state is unchanged.
                audioNoisy = false;
                int state = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");
                // Same rule as isHeadsetPlugged: plugged and with a microphone.
                boolean inputExist = state == 1 && microphone == 1;
                // Duplicate broadcasts, such as the sticky one delivered on registration, do
                // nothing when the state has not changed.
                if (inputExist == headsetConnected) {
                    // plug state unchanged
                    return;
                }
                headsetConnected = inputExist;
                if (headsetConnected) {
                    outer.log("onDevicePlugged()");
                    // Listener callbacks depend on setDevicePlugged(true) having been called
                    // first; headsetConnected is updated either way.
                    if (outer.devicePlugged) {
                        if (outer.listener != null) {
                            outer.listener.onDevicePlugged();
                        } else {
                            outer.log("SwiperStateChangedListener is null, failed to invoke callback!");
                        }
                    }
                } else {
                    outer.log("onDeviceUnplugged()");
                    if (outer.devicePlugged) {
                        if (outer.listener != null) {
                            outer.listener.onDeviceUnplugged();
                        } else {
                            outer.log("SwiperStateChangedListener is null, failed to invoke callback!");
                        }
                    }
                    // Any running worker is stopped on unplug, even when no callback was made.
                    stopTask();
                }
            }
        }
    }

    /**
     * Unregisters the receiver, stops any worker and requests garbage collection; executeCommand
     * registers the receiver again if used afterwards.
     */
    final void release() {
        if (headsetReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here.
                context.unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException ignored) {
                // BroadcastReceiver not registered
            }

            headsetReceiver = null;
        }

        // Blocks until any worker thread has ended.
        stopTask();
        System.gc();
    }

    /**
     * Registers at most once; the null check makes repeated calls cheap.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    /**
     * Runs the query on the calling thread and blocks until the worker finishes; returns "" when
     * not idle or no jack is present.
     */
    final String getFirmwareVersion() {
        if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
            if (!isHeadsetPlugged()) {
                return "";
            }

            // executeCommand only runs in WAITING_FOR_DEVICE, so the state is set directly,
            // without the waiting callback.
            state = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
            // May be null when the recorder settings fail to load in executeCommand.
            String firmwareVersion = (String) executeCommand(FskCommandEncoder.SwiperCommand.GET_FIRMWARE_VERSION, "");
            // Restores IDLE, because synchronous commands leave the state at RECORDING.
            state = SwiperController.SwiperControllerState.STATE_IDLE;

            return firmwareVersion;
        }
        return "";
    }

    /**
     * Null arguments count as empty strings, and any parse or decode error yields "" instead of
     * throwing.
     */
    static String formatPayload(String tagCode, String tagBytes, String command) {
        tagCode = tagCode == null ? "" : tagCode;
        tagBytes = tagBytes == null ? "" : tagBytes;
        command = command == null ? "" : command;

        String audioSend = "";
        try {
            int tag = Integer.parseInt(tagCode);
            // Tag 1, written as "1" or "01", sends tagBytes as plain text, giving "$01$" followed
            // by the text.
            if (tag == 1) { // text
                audioSend = "$01$" + tagBytes;
            } else {
                // Other tags are padded to two digits, e.g. "2" becomes "02", so tag 2, command
                // "A" and bytes "0A0B" give "$02A$" followed by the Base64 text of the bytes 0x0A
                // and 0x0B.
                String tagHex = new DecimalFormat("00").format(Integer.parseInt(tagCode));
                audioSend = "$" + tagHex + command + "$" + new String(Base64Coder.encode(hexToBytes(tagBytes)));
            }
            return audioSend;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes pairs of hex digits, e.g. "0A" gives 10 and "FF" gives 255, stored as byte -1; the
     * length must be even.
     */
    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * null restores default settings; other input is passed to parseSettings, whose
     * IllegalArgumentException reaches the caller.
     */
    final void setInputDevice(String jsonSettings) throws IllegalArgumentException {
        if (recorder == null) recorder = new SwiperSettings();
        if (jsonSettings == null) {
            recorder.loadDefaultSettings();
        } else {
            recorder.parseSettings(jsonSettings);
        }
    }

    /**
     * Builds and starts a worker only in WAITING_FOR_DEVICE; in any other state it does nothing
     * and returns null.
     */
    private Object executeCommand(FskCommandEncoder.SwiperCommand command, String signData) {
        // Re-registers the receiver after release so plug events can still stop this worker.
        registerHeadsetReceiver();

        if (state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            int commandDetectEnabled;
            double gain;

            if (recorder == null) {
                recorder = new SwiperSettings();
                try {
                    recorder.loadDefaultSettings();
                } catch (Exception e) {
                    notifyError("Failed to start recorder.");
                    return null;
                }
            }

            // ENABLE_SWIPE uses the fallback gain; every other command uses the recording gain.
            commandDetectEnabled = (command != FskCommandEncoder.SwiperCommand.ENABLE_SWIPE) ? 1 : 0;

            // On one device model, matched through Build.MODEL, the recording gain is doubled,
            // e.g. 0.6 becomes 1.2.
            if (commandDetectEnabled != 0) {
                if (Build.MODEL.contains("Nexus 9")) {
                    gain = recordingGain * 2;
                } else {
                    gain = recordingGain;
                }
            } else {
                gain = fallbackGain;
            }

            // The worker gets the handler, so it reports results as messages instead of direct
            // calls.
            recordingTask = new SwipeAudioWorker(context, eventHandler, command, detectionEnabled, gain, timeout, signData, recorder);

            if (recordingTask == null) {
                notifyError("Failed to start recorder.");
                return null;
            }

            // Set before the worker runs, so further requests are ignored until a terminal message
            // or stopTask resets it.
            state = SwiperController.SwiperControllerState.STATE_RECORDING;

            // These three commands run on the caller's thread and return the worker's result
            // directly; the state is left at RECORDING.
            if (command == FskCommandEncoder.SwiperCommand.GET_FIRMWARE_VERSION) {
                recordingTask.runCommand();
                return recordingTask.getFirmwareVersion();
            } else if (command == FskCommandEncoder.SwiperCommand.GET_BATTERY_VOLTAGE) {
                recordingTask.runCommand();
                return recordingTask.getBatteryVoltage();
            } else if (command == FskCommandEncoder.SwiperCommand.SET_FORMAT_ID) {
                recordingTask.runCommand();
                return recordingTask.getFormatIdResult();
            }
            // All other commands run on a new thread, return null, and report results through
            // eventHandler.
            workerThread = new Thread(recordingTask);
            workerThread.start();
        }

        return null;
    }

    /**
     * Interrupts the worker first so that the join can finish.
     */
    private void stopTask() {
        if (recordingTask != null) {
            recordingTask.interrupt();
        }
        // join waits with no time limit, so the calling thread, possibly the main thread, blocks
        // until the worker returns.
        try {
            if (workerThread != null && workerThread.isAlive()) {
                workerThread.join();
            }
        } catch (InterruptedException ignored) {
        }
        // Set even when nothing was running, so stop always leaves the manager idle.
        state = SwiperController.SwiperControllerState.STATE_IDLE;
    }

    /**
     * Checks whether the app may change the music volume by setting the maximum, reading it back,
     * and then restoring the old level.
     */
    final boolean isVolumeControllable() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // FLAG_VIBRATE, with no show-UI flag, keeps the volume panel hidden during the probe.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
        // If the platform rejects or limits the change, the value read back is below the maximum
        // and this is false.
        boolean controllable = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_VIBRATE);
        return controllable;
    }

    /**
     * Sets the state before calling the listener, so getState already reports waiting inside the
     * callback.
     */
    private void notifyWaitingForDevice() {
        state = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
        log("onWaitingForDevice()");
        if (listener != null) {
            listener.onWaitingForDevice();
        } else {
            log("SwiperStateChangedListener is null, failed to invoke callback!");
        }
    }

    /**
     * Resets to IDLE before the callback so the listener can retry at once.
     */
    private void notifyNoDeviceDetected() {
        state = SwiperController.SwiperControllerState.STATE_IDLE;
        log("onNoDeviceDetected()");
        if (listener != null) {
            listener.onNoDeviceDetected();
        } else {
            log("SwiperStateChangedListener is null, failed to invoke callback!");
        }
    }

    /**
     * Shared by every error path: resets to IDLE, logs, then reports the message to the listener.
     */
    private void notifyError(String errorMessage) {
        state = SwiperController.SwiperControllerState.STATE_IDLE;
        log("onError(): " + errorMessage);
        if (listener != null) {
            listener.onError(errorMessage);
        } else {
            log("SwiperStateChangedListener is null, failed to invoke callback!");
        }
    }
}
