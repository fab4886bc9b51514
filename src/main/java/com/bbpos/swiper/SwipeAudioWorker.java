/*
 * Runs one command exchange with an audio-jack card swiper: it plays a generated tone through an
 * AudioTrack while recording the microphone through an AudioRecord, then turns the recorded
 * samples into a packet and a result status. runCommand sets the volume and creates the recorder,
 * builds and plays the tone for the command, discards a fixed number of read chunks, then hands
 * over to recordAndDecode, which reads until a packet, a timeout, an error or an interrupt. Each
 * outcome goes through finish, which stops playback, releases the recorder, restores the volume
 * and posts the status to the Handler. For ENABLE_SWIPE, the inner FskPlayer streams the tone on
 * its own thread and shares the audioTrack field with the worker thread.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.bbpos.swiper.FskCommandEncoder.SwipeMode;
import com.bbpos.swiper.FskCommandEncoder.SwiperCommand;
import com.bbpos.swiper.SignalDetector.DetectionMode;
import com.bbpos.swiper.SignalDetector.DetectionSensitivity;
import com.bbpos.swiper.SignalState.SignalStatus;
import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperPacketDecoder.PacketFormat;

import java.util.HashMap;
import java.util.Locale;

/**
 * Built for a single command; the constructor sets running to true and nothing sets it back, so a
 * finished worker cannot be run again.
 */
final class SwipeAudioWorker implements Runnable {
    // Number of audio read chunks per second; some older devices need fewer, larger chunks.
    private static final int FRAMES_PER_TICK = Build.VERSION.SDK_INT != 7 && !Build.MODEL.equalsIgnoreCase("XT702") && !Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson") ? 50 : 10;
    /**
     * Samples per read chunk: 44100 / 50 = 882 (20 ms), or 44100 / 10 = 4410 (100 ms) on the
     * slower setting.
     */
    private static final int BUFFER_SAMPLES;
    /**
     * Extra chunks read after a KSN-style tone: (int)(0.65 * 50) = 32, or (int)(0.65 * 10) = 6.
     */
    private static final int TAIL_OFFSET;
    /**
     * (int)(0.02 * 50) = 1, but (int)(0.02 * 10) = 0, so at 10 chunks per second this adds nothing
     * to the start timeout.
     */
    private static final int SILENCE_PADDING;
    /**
     * Used both as the streaming track's buffer size and as the size of each write in FskPlayer.
     */
    private static int TRACK_MIN_BUFFER;
    private final SignalDetector.DetectionMode detectionMode = DetectionMode.SILENCE;
    /**
     * Overwritten from SwiperSettings in the constructor before the detector is built.
     */
    private SignalDetector.DetectionSensitivity sensitivity;
    private int threshold;
    private SignalDetector signalDetector;
    /**
     * Cleared by interrupt() from another thread and by finish(); the read loops check it after
     * each chunk.
     */
    private boolean running;
    /**
     * Holds the last posted status; interrupt() sets INTERRUPTED, which the read and decode steps
     * test before posting their own result.
     */
    private SwiperStatus status;
    private AudioManager audioManager;
    /**
     * Volume at construction time, restored by finish() whatever the outcome.
     */
    private int savedVolume;
    /**
     * Target volume; the settings offset can push it above the stream maximum, and then the
     * platform cannot reach it and the command fails to start.
     */
    private int maxVolume;
    private boolean useFilter;
    private Context context;
    private Handler handler;
    private FskCommandEncoder.SwiperCommand command;
    private boolean continuous;
    /**
     * Counted in read chunks, not audio samples.
     */
    private int recordSamples;
    /**
     * Counted in read chunks; used as the start timeout only for ENABLE_SWIPE, and a value of zero
     * or less disables it.
     */
    private int timeoutSamples;
    private int formatId;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    /**
     * Tones are built in runCommand for the command in hand, so only the ones that command needs
     * are non-null.
     */
    private byte[] formatIdTone;
    private byte[] ksnTone;
    private byte[] swipeTone;
    private byte[] stopTone;
    /**
     * Set once the detector first reports a signal; it switches the loop from the start timeout to
     * the end-of-signal check.
     */
    private boolean cardDetectedFlag;
    private Thread playbackThread;
    private FskPlayer playbackTask;
    private String firmwareVersion;
    private double batteryVoltage;
    /**
     * Result fields filled by recordAndDecode and read back through the getters after the final
     * status is posted.
     */
    private String formatIdResult;
    private String ksn;
    private HashMap<String, String> cardData;
    private SwiperController.DecodeResult decodeResult;
    private String decodeMessage;
    private static final String DEVICE_MODEL;

    /**
     * Turns the second counts into chunk counts and reads the current and maximum music volume at
     * once, so construction needs a live AUDIO_SERVICE.
     */
    public SwipeAudioWorker(Context context, Handler handler, FskCommandEncoder.SwiperCommand command, boolean continuous, double recordSeconds, double timeoutSeconds, String fid, SwiperSettings swiperSettings) {

        this.sensitivity = DetectionSensitivity.NORMAL;
        this.threshold = 0;
        this.signalDetector = null;
        this.cardDetectedFlag = false;
        this.firmwareVersion = "";
        this.batteryVoltage = -1.0D;
        this.formatIdResult = "";
        this.ksn = "";
        this.cardData = new HashMap();
        this.context = context;
        this.handler = handler;
        this.command = command;
        this.continuous = continuous;
        // For example, 2.0 seconds at 50 chunks per second gives 100 reads of 882 samples, which
        // is 88200 samples or 2 s at 44100 Hz.
        this.recordSamples = (int) (recordSeconds * (double) FRAMES_PER_TICK);
        this.timeoutSamples = (int) (timeoutSeconds * (double) FRAMES_PER_TICK);
        // An empty fid means 0; a non-numeric or null fid makes Integer.parseInt throw here.
        this.formatId = !"".equals(fid) ? Integer.parseInt(fid) : 0;
        this.running = true;
        this.status = SwiperStatus.IDLE;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + swiperSettings.getVolumeOffset();
        this.useFilter = swiperSettings.isFilterEnabled();
        this.sensitivity = swiperSettings.getSensitivity();
        this.threshold = swiperSettings.getThreshold();
        // The 44100 matches the recorder's sample rate, so every recorded short can be fed to the
        // detector as it is.
        this.signalDetector = new SignalDetector(this.detectionMode, 2000, 44100, this.sensitivity, null, this.threshold);
    }

    /**
     * Only sets flags; the worker thread notices them at its next chunk, and finish() does the
     * cleanup on that thread.
     */
    final void interrupt() {
        this.running = false;
        this.status = SwiperStatus.INTERRUPTED;
    }

    @Override
    public final void run() {
        this.runCommand();
    }

    /**
     * Steps run in a fixed order: volume, recorder, tone, start recording, start playback, consume
     * the tone's echo, then decode. Any failure posts FAIL_TO_START or the read status and
     * returns.
     */
    public final void runCommand() {
        // Uses a high scheduling priority so microphone reads keep up with the audio stream.
        Process.setThreadPriority(-19);
        int volumeAccepted = 1;
        // If the first set does not take, it retries with FLAG_SHOW_UI, but the check below uses
        // only the result of the first attempt.
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.maxVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.maxVolume, AudioManager.FLAG_VIBRATE);
            volumeAccepted = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == this.maxVolume ? 1 : 0;
            if (volumeAccepted == 0) {
                // Retry showing the volume UI so the user can accept the change
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.maxVolume, AudioManager.FLAG_SHOW_UI);
            }
        }
        if (volumeAccepted == 0) {
            this.finish(SwiperStatus.FAIL_TO_START, "Volume warning not accepted");
            return;
        }
        // Reused first as a success flag for each setup step and later as the number of chunks to
        // read.
        int playSamples;
        // Releases any recorder left from earlier before a new one is made.
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
        }
        // The 220500-byte buffer holds 2.5 s of 16-bit mono audio at 44100 Hz (44100 * 2 * 2.5).
        this.audioRecord = new AudioRecord(AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 220500);
        if (this.audioRecord == null) {
            playSamples = 0;
        } else {
            if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                this.audioRecord.release();
                this.audioRecord = null;
                playSamples = 0;
            } else {
                playSamples = 1;
            }
        }
        if (playSamples == 0) {
            this.finish(SwiperStatus.FAIL_TO_START, "Failed to create audio recorder");
            return;
        }
        // The second argument to each builder is the length in seconds, derived back from the
        // chunk counts, e.g. 100 chunks / 50 = 2.0 s.
        if (this.command == FskCommandEncoder.SwiperCommand.SET_FORMAT_ID) {
            this.formatIdTone = FskCommandEncoder.buildCommandFrame(this.formatId, (double) this.recordSamples / FRAMES_PER_TICK);
        } else if (this.command == FskCommandEncoder.SwiperCommand.GET_KSN || this.command == FskCommandEncoder.SwiperCommand.IS_SWIPER_HERE || this.command == FskCommandEncoder.SwiperCommand.GET_FIRMWARE_VERSION || this.command == FskCommandEncoder.SwiperCommand.GET_BATTERY_VOLTAGE) {
            // The four query commands share the same tone and differ only in how the reply is read
            // later.
            this.ksnTone = FskCommandEncoder.buildPhaseTone((double) this.recordSamples / FRAMES_PER_TICK, (double) TAIL_OFFSET / FRAMES_PER_TICK, this.useFilter);
        } else {
            // ENABLE_SWIPE needs two clips: the looping swipe tone and the stop tone played once a
            // packet arrives.
            this.swipeTone = FskCommandEncoder.buildBitWave(this.useFilter);
            this.stopTone = FskCommandEncoder.buildPreamble();
        }
        // Recording starts only after the tones are built, so the time spent building them does
        // not fill the recorder's buffer.
        if (this.audioRecord == null) {
            playSamples = 0;
        } else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            playSamples = 0;
        } else {
            this.audioRecord.startRecording();
            playSamples = 1;
        }
        if (playSamples == 0) {
            this.finish(SwiperStatus.FAIL_TO_START, "Failed to start audio recorder");
            return;
        }
        // Static tones play once from a track sized to the clip; ENABLE_SWIPE instead streams from
        // FskPlayer on its own thread.
        if (this.command == FskCommandEncoder.SwiperCommand.GET_KSN || this.command == FskCommandEncoder.SwiperCommand.IS_SWIPER_HERE || this.command == FskCommandEncoder.SwiperCommand.GET_FIRMWARE_VERSION || this.command == FskCommandEncoder.SwiperCommand.GET_BATTERY_VOLTAGE) {
            if (!this.playBuffer(this.ksnTone)) {
                this.finish(SwiperStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            // Reads through the tone and then TAIL_OFFSET more chunks, e.g. 100 + 32 at 50 chunks
            // per second.
            playSamples = this.recordSamples + TAIL_OFFSET;
        } else if (this.command == FskCommandEncoder.SwiperCommand.SET_FORMAT_ID) {
            if (!this.playBuffer(this.formatIdTone)) {
                this.finish(SwiperStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            playSamples = this.recordSamples;
        } else if (this.command == FskCommandEncoder.SwiperCommand.ENABLE_SWIPE) {
            // A streaming track of TRACK_MIN_BUFFER bytes; the stream type follows the same
            // device-model choice as playBuffer.
            this.releaseAudioTrack();
            this.audioTrack = new AudioTrack(DEVICE_MODEL.equalsIgnoreCase("SM-T530NU") ? 0 : 3, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, TRACK_MIN_BUFFER, AudioTrack.MODE_STREAM);
            this.audioTrack.setStereoVolume(1.0F, 1.0F);
            if (this.audioTrack == null) {
                playSamples = 0;
            } else if (this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                this.audioTrack.release();
                this.audioTrack = null;
                playSamples = 0;
            } else {
                playSamples = 1;
            }
            if (playSamples == 0) {
                this.finish(SwiperStatus.FAIL_TO_START, "Failed to create audio player");
                return;
            }
            // A repeat count of -1 keeps the swipe tone looping until the player is halted or
            // switched.
            if (!this.startPlayback(SwipeMode.SWIPE, -1)) {
                this.finish(SwiperStatus.FAIL_TO_START, "Failed to start audio track");
                return;
            }
            playSamples = this.recordSamples;
        } else {
            this.finish(SwiperStatus.FAIL_TO_START, "Unknown command");
            return;
        }
        // These chunks still reach the detector, but any packet found while they are read is
        // dropped.
        if (!this.readSamples(playSamples)) {
            if (this.status == SwiperStatus.INTERRUPTED) {
                this.finish(this.status, "Interrupted");
                return;
            }
            this.finish(this.status, "Record failed");
            return;
        }

        // Runs only once the echo of the outgoing tone has been read past.
        recordAndDecode();
    }

    /**
     * Reads sampleCount chunks, feeding each to the detector; on failure it leaves the reason in
     * status (ERROR or INTERRUPTED) for the caller.
     */
    private boolean readSamples(int sampleCount) {
        if (sampleCount == 0) {
            return true;
        } else {
            short[] sampleBuffer = new short[BUFFER_SAMPLES];
            int bufferSize = BUFFER_SAMPLES;
            int samplesRead;
            for (int loop = 0; loop < sampleCount; ++loop) {
                // A read returning zero or less counts as a recorder failure and ends the command.
                if ((samplesRead = this.audioRecord.read(sampleBuffer, 0, bufferSize)) <= 0) {
                    this.status = SwiperStatus.ERROR;
                    return false;
                }
                // The interrupt is seen only after a read returns, so stopping can lag by up to
                // one chunk.
                if (!this.running) {
                    this.status = SwiperStatus.INTERRUPTED;
                    return false;
                }
                // The returned packet is dropped on purpose in this phase.
                this.processSamples(sampleBuffer);
            }
            return true;
        }
    }

    /**
     * Reads chunks until the detector returns a packet, then decodes it for the command and posts
     * one final status through finish.
     */
    private void recordAndDecode() {
        short[] sampleBuffer = new short[BUFFER_SAMPLES];
        int bufferSize = BUFFER_SAMPLES;
        int timeout = 0;
        // ENABLE_SWIPE uses the caller's timeout; the tone commands replace it with the reply
        // delay plus the tone length plus padding.
        int startTimeoutSamples = this.timeoutSamples;
        double playbackLength;
        if (this.command == SwiperCommand.SET_FORMAT_ID) {
            // The static track is 44100 Hz, stereo, 8-bit, which is 88200 bytes per second; a
            // 132300-byte tone is 1.5 s.
            playbackLength = (double) this.formatIdTone.length / 88200.0D;
            // For example, a delay of 1 s, a 1.5 s tone and padding 1 at 50 chunks per second
            // gives (1 + 1.5 + 1) * 50 = 175 reads.
            startTimeoutSamples = (int) (((double) PacketFormat.FORMAT_ID_SET_FID.getDelaySeconds() + playbackLength + (double) SILENCE_PADDING) * (double) FRAMES_PER_TICK);
        } else if (this.command == SwiperCommand.GET_KSN || this.command == SwiperCommand.IS_SWIPER_HERE || this.command == SwiperCommand.GET_FIRMWARE_VERSION || this.command == SwiperCommand.GET_BATTERY_VOLTAGE) {
            playbackLength = (double) this.ksnTone.length / 88200.0D;
            startTimeoutSamples = (int) (((double) PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getDelaySeconds() + playbackLength + (double) SILENCE_PADDING) * (double) FRAMES_PER_TICK);
        }

        // IS_SWIPER_HERE matches neither branch, so it posts no recording status.
        if (this.command != SwiperCommand.SET_FORMAT_ID && this.command != SwiperCommand.GET_FIRMWARE_VERSION && this.command != SwiperCommand.GET_BATTERY_VOLTAGE) {
            if (this.command == SwiperCommand.GET_KSN) {
                this.postResult(SwiperStatus.RECORDING_KSN, "");
            } else if (this.command == SwiperCommand.ENABLE_SWIPE) {
                this.postResult(SwiperStatus.RECORDING_CARD, "");
            }
        } else {
            this.postResult(SwiperStatus.RECORDING_INFO, "");
        }

        // Reset here so only signals heard after the tone echo count toward the end-of-signal
        // check.
        this.cardDetectedFlag = false;
        byte[] packet;
        do {
            if (!this.running) {
                this.finish(SwiperStatus.INTERRUPTED, "Interrupted.");
                return;
            }

            int samplesRead = this.audioRecord.read(sampleBuffer, 0, bufferSize);
            if (samplesRead <= 0) {
                this.finish(SwiperStatus.ERROR, "Record failed.");
                return;
            }

            ++timeout;
            packet = this.processSamples(sampleBuffer);
            boolean detectTimedOut = false;
            // A signal was heard but the detector went back to IDLE with no packet, so the
            // transmission ended without a decodable frame.
            if (this.cardDetectedFlag && packet.length == 0 && this.signalDetector.getStatus() == SignalStatus.IDLE) {
                detectTimedOut = true;
            }

            boolean initialTimedOut = false;
            // Nothing heard within the start window; the counter counts every chunk read in this
            // loop.
            if (!this.cardDetectedFlag && startTimeoutSamples > 0 && timeout >= startTimeoutSamples) {
                initialTimedOut = true;
            }

            // Each command maps a timeout to its own no-reply status; ENABLE_SWIPE falls through
            // to TIMEOUT.
            if (detectTimedOut || initialTimedOut) {
                if (this.command == SwiperCommand.SET_FORMAT_ID) {
                    this.finish(SwiperStatus.SET_FID_FAILED, "");
                    return;
                }

                if (this.command == SwiperCommand.GET_FIRMWARE_VERSION) {
                    this.finish(SwiperStatus.NO_FIRMWARE_VERSION_DETECTED, "");
                    return;
                }

                if (this.command == SwiperCommand.GET_BATTERY_VOLTAGE) {
                    this.finish(SwiperStatus.NO_BATTERY_VOLTAGE_DETECTED, "");
                    return;
                }

                if (this.command == SwiperCommand.IS_SWIPER_HERE) {
                    this.finish(SwiperStatus.NO_SWIPER_DETECTED, "");
                    return;
                }

                if (this.command == SwiperCommand.GET_KSN) {
                    this.finish(SwiperStatus.NO_KSN_DETECTED, "");
                    return;
                }

                this.finish(SwiperStatus.TIMEOUT, "Timeout.");
                return;
            }
        } while (packet.length <= 0);

        // For a swipe, the player either switches to the stop tone, played twice, or, when
        // continuous, keeps looping the swipe tone until finish stops it.
        if (this.command == SwiperCommand.ENABLE_SWIPE) {
            if (Build.MODEL.contains("Nexus 9")) {
                this.postResult(SwiperStatus.CARD_SWIPE_DETECTED, "");
            }

            if (!this.continuous) {
                this.startPlayback(SwipeMode.STOP_FSK, 2);
            }
        } else {
            // The query tones were static and one-shot, so their track is released now.
            this.stopPlayback();
        }

        SwiperStatus decodeStatus;
        // A payload longer than one byte counts as a reply to decode; null, empty or one-byte
        // payloads go to the failure branch.
        byte[] payload = SwiperPacketDecoder.decodePacket(packet);
        this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
        this.decodeMessage = "";
        Object result;
        if (payload != null && payload.length > 1) {
            // A card error frame in swipe mode counts as a decode failure, and the decoder's
            // result and text are kept for the caller.
            if (this.command == SwiperCommand.ENABLE_SWIPE && (SwiperPacketDecoder.isTapError(payload) || SwiperPacketDecoder.isCardNotSupported(payload))) {
                this.decodeResult = SwiperPacketDecoder.getDecodeResult(payload);
                this.decodeMessage = SwiperPacketDecoder.getPayloadString(payload);
                decodeStatus = SwiperStatus.DECODE_CARD_FAIL;
            } else {
                this.decodeResult = DecodeResult.DECODE_SUCCESS;
                if (this.command == SwiperCommand.GET_FIRMWARE_VERSION) {
                    String[] versionParts = SwiperPacketDecoder.getFirmwareVersion(payload);
                    if (versionParts.length == 0) {
                        this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        decodeStatus = SwiperStatus.DECODE_FIRMWARE_VERSION_FAIL;
                    } else {
                        // Joins the first three version parts into a dotted string such as 1.2.3.
                        this.firmwareVersion = versionParts[0] + "." + versionParts[1] + "." + versionParts[2];
                        decodeStatus = SwiperStatus.DECODE_FIRMWARE_VERSION_SUCCESS;
                    }
                } else if (this.command == SwiperCommand.GET_BATTERY_VOLTAGE) {
                    // The decoder reports an unreadable voltage as -1.0, the same value as the
                    // field's initial value.
                    this.batteryVoltage = SwiperPacketDecoder.getBatteryVoltage(payload);
                    if (this.batteryVoltage == -1.0D) {
                        this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        decodeStatus = SwiperStatus.DECODE_BATTERY_VOLTAGE_FAIL;
                    } else {
                        decodeStatus = SwiperStatus.DECODE_BATTERY_VOLTAGE_SUCCESS;
                    }
                } else if (this.command == SwiperCommand.SET_FORMAT_ID) {
                    String fidAck = SwiperPacketDecoder.getPayloadString(payload);
                    if ("".equals(fidAck)) {
                        this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        decodeStatus = SwiperStatus.DECODE_SET_FID_ACK_FAIL;
                    } else {
                        this.formatIdResult = fidAck;
                        decodeStatus = SwiperStatus.DECODE_SET_FID_ACK_SUCCESS;
                    }
                } else if (this.command == SwiperCommand.GET_KSN || this.command == SwiperCommand.IS_SWIPER_HERE) {
                    this.ksn = SwiperPacketDecoder.getKsn(payload);
                    if ("".equals(this.ksn)) {
                        this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        decodeStatus = SwiperStatus.DECODE_KSN_FAIL;
                    } else {
                        decodeStatus = SwiperStatus.DECODE_KSN_SUCCESS;
                    }
                } else if (!SwiperPacketDecoder.isKsnFormat(payload)) {
                    SwiperPacketDecoder.putPacketFields(payload, this.cardData);
                    SwiperPacketDecoder.isSupportedPacket(payload);
                    decodeStatus = SwiperStatus.DECODE_CARD_SUCCESS;
                } else {
                    this.ksn = SwiperPacketDecoder.getKsn(payload);
                    if ("".equals(this.ksn)) {
                        this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        decodeStatus = SwiperStatus.DECODE_KSN_FAIL;
                    } else {
                        decodeStatus = SwiperStatus.DECODE_KSN_SUCCESS;
                    }
                }
            }
        } else {
            // Keeps the decoder's own result and text so failure reports can carry them.
            this.decodeResult = SwiperPacketDecoder.getDecodeResult(payload);
            this.decodeMessage = SwiperPacketDecoder.getPayloadString(payload);
            if (this.command == SwiperCommand.ENABLE_SWIPE) {
                decodeStatus = SwiperStatus.DECODE_CARD_FAIL;
            } else if (payload == null || payload.length == 0) {
                decodeStatus = SwiperStatus.DECODE_CARD_FAIL;
            } else {
                // For a one-byte payload to a query command, any of the card error flags is
                // reported as a communication error.
                if (SwiperPacketDecoder.isTapError(payload) || SwiperPacketDecoder.isCardNotSupported(payload) || SwiperPacketDecoder.isSwipeError(payload)) {
                    this.decodeResult = DecodeResult.DECODE_COMM_ERROR;
                }
                if (this.command == SwiperCommand.GET_FIRMWARE_VERSION) {
                    decodeStatus = SwiperStatus.DECODE_FIRMWARE_VERSION_FAIL;
                } else if (this.command == SwiperCommand.GET_BATTERY_VOLTAGE) {
                    decodeStatus = SwiperStatus.DECODE_BATTERY_VOLTAGE_FAIL;
                } else if (this.command == SwiperCommand.SET_FORMAT_ID) {
                    decodeStatus = SwiperStatus.DECODE_SET_FID_ACK_FAIL;
                } else {
                    decodeStatus = SwiperStatus.DECODE_KSN_FAIL;
                }
            }
        }

        // An interrupt that arrived during decoding takes priority over the decoded result.
        if (this.status == SwiperStatus.INTERRUPTED) {
            this.finish(SwiperStatus.INTERRUPTED, "Interrupted.");
        } else if (this.command == SwiperCommand.IS_SWIPER_HERE) {
            if (decodeStatus == SwiperStatus.DECODE_KSN_SUCCESS) {
                this.finish(SwiperStatus.SWIPER_OUTPUT_DETECTED, "");
            } else {
                this.finish(SwiperStatus.NO_SWIPER_DETECTED, "");
            }
        } else {
            HashMap errorInfo;
            // Swipe, tap and not-supported failures are posted with a map holding the decoder's
            // text and result.
            if (this.command == SwiperCommand.ENABLE_SWIPE && (this.decodeResult == DecodeResult.DECODE_SWIPE_FAIL || this.decodeResult == DecodeResult.DECODE_TAP_FAIL || this.decodeResult == DecodeResult.DECODE_CARD_NOT_SUPPORTED)) {
                errorInfo = new HashMap();
                errorInfo.put("decodeResultString", this.decodeMessage);
                errorInfo.put("decoderResult", this.decodeResult);
                this.finish(decodeStatus, errorInfo);
            } else {
                result = null;
                // Firmware, battery and format ID successes post a null result; the values are
                // read through the getters.
                if (decodeStatus != SwiperStatus.DECODE_FIRMWARE_VERSION_SUCCESS && decodeStatus != SwiperStatus.DECODE_BATTERY_VOLTAGE_SUCCESS && decodeStatus != SwiperStatus.DECODE_SET_FID_ACK_SUCCESS) {
                    if (decodeStatus == SwiperStatus.DECODE_KSN_SUCCESS) {
                        result = this.ksn;
                    } else if (decodeStatus == SwiperStatus.DECODE_CARD_SUCCESS) {
                        result = this.cardData;
                    } else {
                        errorInfo = new HashMap();
                        errorInfo.put("decodeResultString", this.decodeMessage);
                        errorInfo.put("decoderResult", this.decodeResult);
                        result = errorInfo;
                    }
                }

                // Holds the final status until the stop tone has played, so the swiper gets the
                // whole tone before the caller is told.
                if (this.command == SwiperCommand.ENABLE_SWIPE && !this.continuous) {
                    // Wait until the stop tone has finished playing
                    try {
                        int oldPos = 0;

                        // Stops when the playback head does not move between 100 ms polls, or when
                        // FskPlayer has released the track and cleared the field.
                        while (this.audioTrack != null) {
                            int newPos = this.audioTrack.getPlaybackHeadPosition();
                            if (newPos == oldPos) {
                                break;
                            }

                            oldPos = newPos;
                            Thread.sleep(100L);
                        }
                    } catch (Exception ignored) {
                    }
                }
                this.finish(decodeStatus, result);
            }
        }
    }

    /**
     * Feeds a whole chunk to the detector and returns the packet as soon as one completes,
     * dropping the rest of that chunk; returns an empty array if none completes.
     */
    private byte[] processSamples(short[] buffer) {
        short[] samples = buffer;
        int sampleCount = buffer.length;
        for (int index = 0; index < sampleCount; ++index) {
            short sample = samples[index];
            if (this.signalDetector.addSample(sample)) {
                byte[] packet = this.signalDetector.getPacket();
                return packet;
            }
            // Fires once per command: the first detected signal sets the flag and, while recording
            // a card, tells the caller a swipe has started.
            if (!this.cardDetectedFlag && this.signalDetector.isSignalDetected()) {
                if (this.status == SwiperStatus.RECORDING_CARD && !Build.MODEL.contains("Nexus 9")) {
                    this.postResult(SwiperStatus.CARD_SWIPE_DETECTED, "");
                }
                this.cardDetectedFlag = true;
            }
        }

        // An empty array rather than null, so callers can always test length.
        return new byte[0];
    }

    /**
     * Every exit path ends here, so the volume is restored and the recorder released once per
     * command.
     */
    private void finish(SwiperStatus swiperStatus, Object result) {
        this.running = false;
        // Stopping playback first waits for the player thread to exit before the track it writes
        // to is released.
        this.stopPlayback();
        if (this.audioRecord != null) {
            if (this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                this.audioRecord.stop();
            }

            this.audioRecord.release();
            this.audioRecord = null;
        }

        // Restores the volume only if it differs, avoiding a needless volume change.
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.savedVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, AudioManager.FLAG_VIBRATE);
        }

        this.postResult(swiperStatus, result);
    }

    /**
     * Updates status before sending, so later checks on this thread see the latest posted state.
     */
    private void postResult(SwiperStatus status, Object result) {
        this.status = status;
        // Sends the status ordinal in both integer arguments and the result object as the message
        // object.
        Message msg = this.handler.obtainMessage(2, this.status.ordinal(), this.status.ordinal(), result);
        this.handler.sendMessage(msg);
    }

    /**
     * Plays a complete clip once from a static track; returns true only if the track reports it is
     * playing.
     */
    private boolean playBuffer(byte[] buffer) {
        if (buffer == null) {
            return false;
        } else {
            if (this.audioTrack != null) {
                if (this.audioTrack.getState() == 1) {
                    this.audioTrack.stop();
                }

                this.audioTrack.release();
                this.audioTrack = null;
            }

            // A static track sized to the clip must receive its data before play() starts it.
            this.audioTrack = new AudioTrack(DEVICE_MODEL.equalsIgnoreCase("SM-T530NU") ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, buffer.length, AudioTrack.MODE_STATIC);
            this.audioTrack.write(buffer, 0, buffer.length);
            this.audioTrack.setStereoVolume(1.0F, 1.0F);
            if (this.audioTrack == null) {
                return false;
            } else if (this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                this.audioTrack.release();
                this.audioTrack = null;
                return false;
            } else {
                // A play state other than playing after play() is treated as a failure to start.
                this.audioTrack.play();
                return this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            }
        }
    }

    /**
     * Needs an initialized track; reuses the player and its thread if they exist, so a running
     * loop switches tone instead of starting a second writer.
     */
    private boolean startPlayback(SwipeMode tone, int repeatCount) {
        if (this.audioTrack == null) {
            return false;
        } else if (this.audioTrack.getState() != 1) {
            return false;
        } else {
            if (this.playbackTask == null) {
                this.playbackTask = new FskPlayer(tone, repeatCount);
            } else {
                this.playbackTask.update(tone, repeatCount);
            }

            // The thread is created once; later calls only change the tone the running FskPlayer
            // picks up.
            if (this.playbackThread == null) {
                this.playbackThread = new Thread(this.playbackTask);
                this.playbackThread.start();
            }

            return true;
        }
    }

    /**
     * Halts the player, waits for its thread to end, then clears both so the next startPlayback
     * makes fresh ones.
     */
    private void stopPlayback() {
        if (this.playbackTask != null) {
            this.playbackTask.halt();
        }

        if (this.playbackThread != null) {
            try {
                // An interrupted join is ignored, and the fields are cleared as if the thread had
                // ended.
                this.playbackThread.join();
            } catch (InterruptedException ignored) {
            }

            this.playbackTask = null;
            this.playbackThread = null;
        }

        this.releaseAudioTrack();
    }

    /**
     * Shared by both threads; a state of 1 (STATE_INITIALIZED) means the track can be stopped
     * before release.
     */
    private void releaseAudioTrack() {
        if (this.audioTrack != null) {
            if (this.audioTrack.getState() == 1) {
                this.audioTrack.stop();
            }

            this.audioTrack.release();
            this.audioTrack = null;
        }

    }

    /**
     * Results are valid only after the matching success status has been posted.
     */
    final String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    final double getBatteryVoltage() {
        return this.batteryVoltage;
    }

    final String getFormatIdResult() {
        return this.formatIdResult;
    }

    static {
        // Worked values are given at each field declaration above.
        BUFFER_SAMPLES = 44100 / FRAMES_PER_TICK;
        TAIL_OFFSET = (int) (0.65D * (double) FRAMES_PER_TICK);
        SILENCE_PADDING = (int) (0.02D * (double) FRAMES_PER_TICK);
        TRACK_MIN_BUFFER = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
        Build.MANUFACTURER.toUpperCase(Locale.US);
        DEVICE_MODEL = Build.MODEL.toUpperCase(Locale.US);
    }

    /**
     * Posted as ordinals in the Handler message, so reordering these constants changes the numbers
     * the receiver sees.
     */
    enum SwiperStatus {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        NO_FIRMWARE_VERSION_DETECTED,
        NO_BATTERY_VOLTAGE_DETECTED,
        NO_KSN_DETECTED,
        NO_SWIPER_DETECTED,
        SET_FID_FAILED,
        RECORDING_INFO,
        RECORDING_KSN,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        SWIPER_OUTPUT_DETECTED,
        DECODE_SET_FID_ACK_SUCCESS,
        DECODE_FIRMWARE_VERSION_SUCCESS,
        DECODE_BATTERY_VOLTAGE_SUCCESS,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,
        DECODE_SET_FID_ACK_FAIL,
        DECODE_FIRMWARE_VERSION_FAIL,
        DECODE_BATTERY_VOLTAGE_FAIL,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL
    }

    /**
     * Streams the current clip into the shared streaming track, looping it a set number of times
     * or until halted, and picks up tone changes from update().
     */
    final class FskPlayer implements Runnable {
        /**
         * Cleared by halt() from the worker thread; checked after each chunk write.
         */
        private boolean running = false;
        /**
         * Set by update() so the write loop drops the rest of the current clip and flushes queued
         * audio.
         */
        private boolean commandChanged = false;
        private SwipeMode tone;
        private int repeatCount;

        public FskPlayer(SwipeMode tone, int count) {
            this.tone = tone;
            this.repeatCount = count;
        }

        public final void halt() {
            this.running = false;
        }

        /**
         * Sets the flag before the new tone, and the run loop reloads only when the tone differs,
         * so the loop count resets only on an actual tone change.
         */
        public final void update(SwipeMode tone, int count) {
            this.commandChanged = true;
            this.tone = tone;
            this.repeatCount = count;
        }

        @Override
        public final void run() {
            // Starts the streaming track before the first write; writes in stream mode block until
            // the track accepts the data, which paces this loop.
            this.running = true;
            audioTrack.play();
            SwipeMode oldTone = null;
            byte[] clip = null;
            int clipLength = 0;
            int loopCount = this.repeatCount;

            // A repeat count of -1 loops until halted
            while (this.running && (loopCount == -1 || loopCount > 0)) {
                // On a tone change it loads the matching clip and restarts the repeat count from
                // the value in update().
                if (oldTone != this.tone) {
                    if (this.tone == SwipeMode.SWIPE) {
                        clip = swipeTone;
                    } else if (this.tone == SwipeMode.STOP_FSK) {
                        clip = stopTone;
                    }

                    oldTone = this.tone;
                    clipLength = clip.length;
                    loopCount = this.repeatCount;
                    this.commandChanged = false;
                }

                int sampleOffset = 0;

                // Writes in TRACK_MIN_BUFFER pieces, e.g. a 10000-byte clip with a 4000-byte
                // minimum goes as 4000, 4000, then 2000.
                while (sampleOffset < clipLength) {
                    int deltaOffset = sampleOffset + SwipeAudioWorker.TRACK_MIN_BUFFER;
                    int writeAmount;
                    if (deltaOffset >= clipLength) {
                        writeAmount = clipLength - sampleOffset;
                    } else {
                        writeAmount = SwipeAudioWorker.TRACK_MIN_BUFFER;
                    }

                    audioTrack.write(clip, sampleOffset, writeAmount);
                    // The flush discards audio still queued for the old tone so the new one starts
                    // at once.
                    if (this.commandChanged) {
                        audioTrack.flush();
                        break;
                    }

                    // When halted mid-clip, the player releases the track itself and exits.
                    if (!this.running) {
                        releaseAudioTrack();
                        return;
                    }

                    sampleOffset += SwipeAudioWorker.TRACK_MIN_BUFFER;
                }

                // Counts whole passes; -1 never decrements, so the swipe tone loops until halt().
                if (loopCount != -1) {
                    --loopCount;
                }
            }

            // Reached when the repeats run out; releasing the track here lets the worker's wait
            // loop end.
            releaseAudioTrack();
        }
    }
}
