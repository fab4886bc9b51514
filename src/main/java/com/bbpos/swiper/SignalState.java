/*
 * Assembles demodulated bits into frame bytes for a swiper signal decoder and hands finished
 * frames to a reader through two swapped buffers. A caller moves the state between IDLE, PREAMBLE
 * and DATA with setState, feeds bits one at a time to processBit, polls isFrameReady and then
 * calls extractFrame. Bits fill writeBuffer most significant bit first. When a frame ends, by byte
 * count for LENGTH segments or by a DATA to IDLE move for SILENCE segments, the two buffers swap
 * roles and frameReady holds the frame until it is extracted. The constructor derives samples per
 * bit from the sample and bit rates, and the fractional thresholds from that.
 */
package com.bbpos.swiper;

final class SignalState {
    /**
     * Receive phase: IDLE between frames, PREAMBLE while syncing, DATA while bits are stored; only
     * setState changes it.
     */
    enum SignalStatus {
        IDLE,
        PREAMBLE,
        DATA
    }

    // Constants
    private static final int BUFFER_CAPACITY = 2048;
    /**
     * Highest index byteIndex may reach, so writes stay within BUFFER_CAPACITY; any byte past it
     * overwrites the last slot.
     */
    private static final int INDEX_LIMIT = 2047;
    /**
     * Mask for the first bit of each byte; as a byte this is -128, which matters for the shift in
     * processBit.
     */
    private static final byte INITIAL_MASK = (byte) 0x80;

    // GETTER-ACCESSED fields (private)
    private SignalStatus state = SignalStatus.IDLE;
    /**
     * Audio samples per data bit, for example 44100 / 4410 = 10.0; the threshold fields are fixed
     * fractions of it.
     */
    private double samplesPerBit;
    private boolean frameReady = false;
    private int bitRate;
    private boolean bitHigh;
    private double quarterBitSamples;
    private double twoFifthsBitSamples;
    private double threeFifthsBitSamples;
    private double threeQuarterBitSamples;
    private double fiveQuarterBitSamples;
    private double sevenQuarterBitSamples;
    private double nineQuarterBitSamples;
    private double sixBitSamples;
    private SignalDetector.SegmentType segmentType;

    // Getters for properties used by other classes in this package
    final SignalStatus getState() { return state; }
    final SignalDetector.SegmentType getSegmentType() { return segmentType; }
    final double getSamplesPerBit() { return samplesPerBit; }
    final boolean isFrameReady() { return frameReady; }
    final int getBitRate() { return bitRate; }
    final boolean isBitHigh() { return bitHigh; }
    final double getQuarterBitSamples() { return quarterBitSamples; }
    final double getTwoFifthsBitSamples() { return twoFifthsBitSamples; }
    final double getThreeFifthsBitSamples() { return threeFifthsBitSamples; }
    final double getThreeQuarterBitSamples() { return threeQuarterBitSamples; }
    final double getFiveQuarterBitSamples() { return fiveQuarterBitSamples; }
    final double getSevenQuarterBitSamples() { return sevenQuarterBitSamples; }
    final double getNineQuarterBitSamples() { return nineQuarterBitSamples; }
    final double getSixBitSamples() { return sixBitSamples; }

    /**
     * Only checked for null or emptiness in processBit; its elements are not read.
     */
    private Segment[] segments;
    private byte[] primaryBuffer = new byte[BUFFER_CAPACITY];
    private byte[] secondaryBuffer = new byte[BUFFER_CAPACITY];
    /**
     * Buffer currently receiving bits; it and readBuffer always point to different arrays once a
     * frame has been swapped out.
     */
    private byte[] writeBuffer = primaryBuffer;
    /**
     * Holds the last completed frame; stays null until the first swap, so extractFrame needs a
     * prior frame.
     */
    private byte[] readBuffer = null;
    /**
     * Index of the byte being filled; it advances only after all eight bits of a byte are written.
     */
    private int byteIndex = 0;
    /**
     * Number of bytes extractFrame copies; set at each swap and otherwise kept.
     */
    private int frameSize = 0;
    private int trailerCount = 0;
    private int headerCount = 0;
    private byte bitMask = INITIAL_MASK;
    private int sampleRate;

    ////////////////////////////////////////////////////////////

    public SignalState(SignalDetector.SegmentType segmentTypeIn, int recordingRateOut, int recordingRateIn, Segment[] seg) {

        this.segments = seg;
        this.segmentType = segmentTypeIn;
        // Sample rate starts at 44100 and is replaced only when the input rate is exactly 16000;
        // any other input rate is ignored.
        this.sampleRate = 44100;
        this.bitRate = recordingRateOut;
        // Double division, so a bit rate of zero yields Infinity instead of throwing.
        this.samplesPerBit = (double) sampleRate / bitRate;

        this.computeThresholds();

        // With 16000 Hz and, for example, a bit rate of 1000, samples per bit becomes 16.0 and all
        // thresholds are recomputed from it.
        if (recordingRateIn == 16000) {
            this.sampleRate = recordingRateIn;
            this.samplesPerBit = (double) sampleRate / bitRate;
            this.computeThresholds();
        }

        reset();
    }
    ////////////////////////////////////////////////////////////

    final void reset() {
        state = SignalStatus.IDLE;
        // Fresh zeroed buffers so no bits of an earlier session leak into the next frame; any
        // frame not yet extracted is discarded.
        primaryBuffer = new byte[BUFFER_CAPACITY];
        secondaryBuffer = new byte[BUFFER_CAPACITY];
        writeBuffer = primaryBuffer;
        readBuffer = null;
        byteIndex = 0;
        frameSize = 0;
        bitMask = INITIAL_MASK;
        frameReady = false;
        trailerCount = 0;
        headerCount = 0;
        bitHigh = false;
    }

    /**
     * Stores one bit: 0 clears and 1 sets the current bit; any other value leaves that bit as it
     * was but still advances the mask.
     */
    final void processBit(byte bitValue) {
        if (bitValue == 0) {
            writeBuffer[byteIndex] &= ~bitMask;
        } else if (bitValue == 1) {
            writeBuffer[byteIndex] |= bitMask;
        }

        // Shifting a byte promotes it to a sign-extended int: 0x80 is -128, and -128 >> 1 is -64,
        // which is 0xC0 as a byte.
        bitMask >>= 1;
        // Clearing the top bit removes that sign extension, so 0xC0 becomes 0x40; the mask then
        // walks 0x20 down to 0x01 and reaches 0 after the eighth bit.
        bitMask &= 0x7F;

        // bitHigh is false while the first byte is being filled and true during the second; later
        // bytes leave it unchanged.
        if (byteIndex == 0) {
            bitHigh = false;
        } else if (byteIndex == 1) {
            bitHigh = true;
        }

        // A zero mask means eight bits are in; the mask restarts for the next byte.
        if (bitMask == 0) {
            bitMask = INITIAL_MASK;
            if (byteIndex < INDEX_LIMIT) {
                byteIndex++;
            }

            // SILENCE frames only end through setState; in this method only LENGTH segments end a
            // frame by byte count.
            if (segmentType == SignalDetector.SegmentType.SILENCE) {
            } else if (segmentType == SignalDetector.SegmentType.LENGTH) {

                if (segments == null) {

                } else {
                    // First received byte, read as unsigned 0 to 255.
                    int c = writeBuffer[0] & 0xff;
                    // Once the first byte is complete, the frame continues only when segments has
                    // at least one element and that byte is 0; otherwise the state drops to IDLE.
                    if (byteIndex == 1) {
                        Boolean found = false;
                        for (Segment segment : segments) {
                            if (c == 0) {
                                headerCount = 0;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            this.setState(SignalStatus.IDLE);
                        }
                        return;
                    } else if (byteIndex == 4) {
                        for (Segment segment : segments) {
                            if (c == 0) {
                                trailerCount = 0;
                                return;
                            }
                        }
                        return;
                    } else if (byteIndex <= 4) {
                        return;
                    } else if (byteIndex < headerCount + trailerCount) {
                        return;
                    } else {
                        // For LENGTH segments, setState(IDLE) also resets byteIndex and bitMask.
                        this.setState(SignalStatus.IDLE);
                    }

                    // A frame still awaiting extractFrame is never overwritten; the new bytes are
                    // dropped and the pending frame stays in readBuffer.
                    if (!frameReady) {
                        if (writeBuffer == primaryBuffer) {
                            writeBuffer = secondaryBuffer;
                            readBuffer = primaryBuffer;
                        } else {
                            writeBuffer = primaryBuffer;
                            readBuffer = secondaryBuffer;
                        }
                        frameReady = true;
                        byteIndex = 0;
                        bitMask = INITIAL_MASK;
                        // Both counts are zeroed earlier in this method and by PREAMBLE, so on
                        // that path the frame size recorded is 0.
                        frameSize = headerCount + trailerCount;
                    }
                }
            }
        }
    }

    /**
     * Applies a phase change and its side effects; setting the current state again does nothing.
     */
    final void setState(SignalStatus newStatus) {
        SignalStatus previousStatus = state;

        if (newStatus != state) {
            state = newStatus;

            if (state == SignalStatus.IDLE) {
                if (segmentType == SignalDetector.SegmentType.SILENCE) {
                    // A SILENCE frame ends when DATA falls back to IDLE; the swap happens only if
                    // no earlier frame is waiting.
                    if (previousStatus == SignalStatus.DATA && !frameReady) {
                        if (writeBuffer == primaryBuffer) {
                            writeBuffer = secondaryBuffer;
                            readBuffer = primaryBuffer;
                        } else {
                            writeBuffer = primaryBuffer;
                            readBuffer = secondaryBuffer;
                        }
                        frameReady = true;
                        // Counts complete bytes only: after 20 bits byteIndex is 2, so frameSize
                        // is 2 and the four bits of the partial byte are dropped.
                        frameSize = byteIndex;
                        byteIndex = 0;
                        bitMask = INITIAL_MASK;
                    }
                } else if (segmentType == SignalDetector.SegmentType.LENGTH) {

                }
                // Any entry to IDLE restarts bit assembly at the first bit of byte 0.
                byteIndex = 0;
                bitMask = INITIAL_MASK;
            } else if (state == SignalStatus.PREAMBLE) {
                // Entering PREAMBLE discards a frame not yet extracted by clearing frameReady.
                frameReady = false;
                byteIndex = 0;
                bitMask = INITIAL_MASK;
                headerCount = 0;
                trailerCount = 0;
            } else if (state == SignalStatus.DATA) {
                // Restarts the first-byte marker at the start of each DATA phase.
                bitHigh = false;
            }
        }
        // The transition branches below carry no actions.
        if (previousStatus != state) {
            if (previousStatus == SignalStatus.IDLE && state == SignalStatus.PREAMBLE) {
            } else if (previousStatus == SignalStatus.PREAMBLE && state == SignalStatus.DATA) {
            } else if (previousStatus == SignalStatus.DATA && state == SignalStatus.IDLE) {
            } else if (previousStatus == SignalStatus.PREAMBLE && state == SignalStatus.IDLE) {
            }
        }
    }

    /**
     * Call only after isFrameReady returns true: before the first swap readBuffer is null and the
     * copy throws.
     */
    final byte[] extractFrame() {
        // Returns a new array so the caller's copy stays intact when readBuffer is later reused as
        // the write buffer.
        byte[] output_buffer = new byte[frameSize];
        System.arraycopy(readBuffer, 0, output_buffer, 0, frameSize);
        // Clearing frameReady lets the next completed frame swap in.
        frameReady = false;
        bitHigh = false;

        return output_buffer;
    }

    /**
     * With samplesPerBit 10 the values are 2.5, 4, 6, 7.5, 12.5, 17.5, 22.5 and 60 samples.
     */
    private void computeThresholds() {
        quarterBitSamples = samplesPerBit * 0.25;
        twoFifthsBitSamples = samplesPerBit * 0.4;
        threeFifthsBitSamples = samplesPerBit * 0.6;
        threeQuarterBitSamples = samplesPerBit * 0.75;
        fiveQuarterBitSamples = samplesPerBit * 1.25;
        sevenQuarterBitSamples = samplesPerBit * 1.75;
        nineQuarterBitSamples = samplesPerBit * 2.25;
        sixBitSamples = samplesPerBit * 6;
    }
}
