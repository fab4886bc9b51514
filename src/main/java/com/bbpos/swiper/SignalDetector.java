package com.bbpos.swiper;

/**
 * Demodulates the swiper's reply from microphone samples. The reply is F2F (biphase mark) coded:
 * the level flips at every bit boundary, and a 1 has an extra flip in mid-bit. A lead-in of zeros
 * ends in a single 1, the start bit; the bytes follow most significant bit first; a silence of more
 * than six bit times closes the frame. SignalState collects the bits and publishes the frame.
 */
final class SignalDetector {

    enum SegmentType {
        SILENCE,
        LENGTH
    }

    enum DetectionMode {
        SILENCE
    }

    /**
     * Each sensitivity carries its amplitude threshold in 16-bit sample units.
     */
    enum DetectionSensitivity {
        NORMAL(3000);

        private final int threshold;

        DetectionSensitivity(int threshold) {
            this.threshold = threshold;
        }
    }

    /**
     * Lead-in zeros needed before the start bit is taken.
     */
    private static final int MIN_LEAD_IN_ZEROS = 16;

    private final SignalState signalState;
    private final int threshold;
    /**
     * +1 above the threshold, -1 below its negative, 0 not known yet (after a silence).
     */
    private int level = 0;
    private int samplesSinceEdge = 0;
    private int leadInZeros = 0;
    private boolean halfBitSeen = false;

    SignalDetector(DetectionMode mode, int bitRate, int sampleRate, DetectionSensitivity sensitivity, Segment[] segments, int threshold) {
        // Every DetectionMode name must also exist in SegmentType; otherwise valueOf throws
        // IllegalArgumentException.
        this.signalState = new SignalState(SegmentType.valueOf(mode.name()), bitRate, sampleRate, segments);
        // A threshold above 0 overrides the sensitivity's own; 0 or less falls back to it (3000
        // for NORMAL).
        this.threshold = threshold > 0 ? threshold : sensitivity.threshold;
    }

    /**
     * Returns true on the sample that completes a frame; getPacket then hands it out.
     */
    boolean addSample(short sample) {
        samplesSinceEdge++;
        int newLevel = level;
        // Samples between -threshold and threshold keep the last level, so low noise is never
        // taken as an edge.
        if (sample > threshold) {
            newLevel = 1;
        } else if (sample < -threshold) {
            newLevel = -1;
        }

        if (newLevel != level) {
            level = newLevel;
            int interval = samplesSinceEdge;
            samplesSinceEdge = 0;
            // The interval is the number of samples since the previous level change, this sample
            // included.
            onEdge(interval);
        } else if (signalState.getState() != SignalState.SignalStatus.IDLE && samplesSinceEdge > signalState.getSixBitSamples()) {
            // A silence closes the frame (DATA) or drops a lead-in that never started (PREAMBLE).
            signalState.setState(SignalState.SignalStatus.IDLE);
            // Reset to 0 so that the first crossing after the silence counts as an edge and starts
            // a new PREAMBLE.
            level = 0;
        }
        return signalState.isFrameReady();
    }

    private void onEdge(int interval) {
        // Full means 3/4 to 5/4 of a bit time and half means 1/4 up to 3/4. Anything outside both
        // ranges reaches the else branches.
        boolean full = interval >= signalState.getThreeQuarterBitSamples() && interval <= signalState.getFiveQuarterBitSamples();
        boolean half = interval >= signalState.getQuarterBitSamples() && interval < signalState.getThreeQuarterBitSamples();

        switch (signalState.getState()) {
            case IDLE:
                // The first edge only fixes the level; its interval is the preceding silence and
                // is ignored.
                signalState.setState(SignalState.SignalStatus.PREAMBLE);
                leadInZeros = 0;
                halfBitSeen = false;
                break;
            case PREAMBLE:
                if (full && !halfBitSeen) {
                    leadInZeros++;
                } else if (half && !halfBitSeen) {
                    // The first half of a 1; the next half interval completes it.
                    halfBitSeen = true;
                } else if (half && leadInZeros >= MIN_LEAD_IN_ZEROS) {
                    // The start bit is not stored.
                    halfBitSeen = false;
                    signalState.setState(SignalState.SignalStatus.DATA);
                } else {
                    // A 1 that comes too soon or an out-of-range interval restarts the lead-in
                    // count, and the state stays PREAMBLE.
                    leadInZeros = 0;
                    halfBitSeen = false;
                }
                break;
            case DATA:
                if (full && !halfBitSeen) {
                    signalState.processBit((byte) 0);
                } else if (half && !halfBitSeen) {
                    halfBitSeen = true;
                } else if (half) {
                    halfBitSeen = false;
                    signalState.processBit((byte) 1);
                } else {
                    // A full interval while a half is pending, or any interval out of range, ends
                    // the frame.
                    signalState.setState(SignalState.SignalStatus.IDLE);
                }
                break;
        }
    }

    byte[] getPacket() {
        return signalState.extractFrame();
    }

    /**
     * True while a transmission is under way.
     */
    boolean isSignalDetected() {
        return signalState.getState() != SignalState.SignalStatus.IDLE;
    }

    SignalState.SignalStatus getStatus() {
        return signalState.getState();
    }
}
