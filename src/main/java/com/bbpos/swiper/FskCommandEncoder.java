package com.bbpos.swiper;

/**
 * Builds the phone-to-swiper tones: unsigned 8-bit PCM, stereo interleaved (left, right), 44100 Hz,
 * silence at 0x80. The carrier is played in opposite phase on the two channels, which both powers
 * the swiper and carries the command. With the filter on, the square carrier is replaced by a sine,
 * which some phones' outputs pass more cleanly.
 */
final class FskCommandEncoder {

    enum SwipeMode {
        SWIPE,
        STOP_FSK
    }

    enum SwiperCommand {
        GET_KSN,
        ENABLE_SWIPE,
        IS_SWIPER_HERE,
        GET_FIRMWARE_VERSION,
        GET_BATTERY_VOLTAGE,
        SET_FORMAT_ID
    }

    private static final int SAMPLE_RATE = 44100;
    /**
     * Carrier periods in samples: 2205 Hz for a 0 (and the plain carrier), 4410 Hz for a 1.
     */
    private static final int PERIOD_ZERO = 20;
    private static final int PERIOD_ONE = 10;
    /**
     * Samples per bit of a command frame: 100 bit/s.
     */
    private static final int SAMPLES_PER_BIT = 441;
    private static final int AMPLITUDE = 127;

    /**
     * The tone of the information commands: the carrier for seconds, followed by tailSeconds of
     * the carrier in reversed phase, which marks the end of the command.
     */
    static byte[] buildPhaseTone(double seconds, double tailSeconds, boolean filter) {
        // Rounded to whole frames: 0.5 s gives 22050 frames. Each frame is two bytes, left then
        // right, hence the doubling below.
        int frames = (int) Math.round(seconds * SAMPLE_RATE);
        int tailFrames = (int) Math.round(tailSeconds * SAMPLE_RATE);
        byte[] tone = new byte[(frames + tailFrames) * 2];
        carrier(tone, 0, frames, PERIOD_ZERO, filter, false);
        // The tail restarts its own period count at 0, so the phase reversal falls exactly on the
        // frame boundary.
        carrier(tone, frames, tailFrames, PERIOD_ZERO, filter, true);
        return tone;
    }

    /**
     * The SET_FORMAT_ID tone: the format id, most significant bit first, as frequency-shifted
     * bits, then the carrier for the rest of seconds.
     */
    static byte[] buildCommandFrame(int formatId, double seconds) {
        // Never shorter than the 8 id bits, 3528 frames (0.08 s). For example, 0.05 s (2205
        // frames) still yields 3528.
        int frames = Math.max((int) Math.round(seconds * SAMPLE_RATE), 8 * SAMPLES_PER_BIT);
        byte[] tone = new byte[frames * 2];
        for (int bit = 0; bit < 8; bit++) {
            // Only the low 8 bits of formatId are sent. 0x35 goes out as 0,0,1,1,0,1,0,1.
            int period = ((formatId >> (7 - bit)) & 1) == 1 ? PERIOD_ONE : PERIOD_ZERO;
            // Each bit starts its carrier at phase 0, because carrier counts i from 0 on every
            // call.
            carrier(tone, bit * SAMPLES_PER_BIT, SAMPLES_PER_BIT, period, false, false);
        }
        carrier(tone, 8 * SAMPLES_PER_BIT, frames - 8 * SAMPLES_PER_BIT, PERIOD_ZERO, false, false);
        return tone;
    }

    /**
     * The swipe tone, looped while waiting for a card: 0.1 s of carrier, a whole number of periods,
     * so the loop has no seam.
     */
    static byte[] buildBitWave(boolean filter) {
        // 4410 frames.
        int frames = SAMPLE_RATE / 10;
        byte[] tone = new byte[frames * 2];
        carrier(tone, 0, frames, PERIOD_ZERO, filter, false);
        return tone;
    }

    /**
     * The stop tone: 0.05 s of the 1 frequency.
     */
    static byte[] buildPreamble() {
        // 2205 frames.
        int frames = SAMPLE_RATE / 20;
        byte[] tone = new byte[frames * 2];
        carrier(tone, 0, frames, PERIOD_ONE, false, false);
        return tone;
    }

    /**
     * Writes frameCount frames of carrier from frame firstFrame: left and right in opposite phase,
     * swapped when inverted.
     */
    private static void carrier(byte[] tone, int firstFrame, int frameCount, int period, boolean filter, boolean inverted) {
        for (int i = 0; i < frameCount; i++) {
            double value;
            if (filter) {
                value = Math.sin(2 * Math.PI * i / period);
            } else {
                // The first half of each period is high: with a period of 20, 10 samples are +1
                // and 10 are -1.
                value = (i % period) < period / 2 ? 1 : -1;
            }
            // With an amplitude of 127 the bytes stay within 1..255 (0x80 ± 127), so the unsigned
            // value never wraps. Rounding keeps the sine within ±127.
            int left = (int) Math.round((inverted ? -value : value) * AMPLITUDE);
            tone[(firstFrame + i) * 2] = (byte) (0x80 + left);
            // Right mirrors left around 0x80, so the two channels are always in opposite phase.
            tone[(firstFrame + i) * 2 + 1] = (byte) (0x80 - left);
        }
    }
}
