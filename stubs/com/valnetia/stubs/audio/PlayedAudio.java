// Stand-in support (test side): one piece of audio the host played through an AudioTrack, as
// ShadowCapturingAudioTrack hands it to its listeners. Generic: used by any stand-in on the audio jack.
package com.valnetia.stubs.audio;

import android.media.AudioTrack;

/**
 * The samples of one AudioTrack write, as signed 16-bit values whatever the track's encoding
 * (8-bit PCM is re-centred and scaled, float is scaled), channels interleaved, together with the
 * wall-clock time (System.nanoTime) at which they start to sound.
 */
public final class PlayedAudio {
    public final AudioTrack track;
    /** True for a MODE_STATIC track: the whole clip, starting when the host calls play(). */
    public final boolean staticMode;
    public final int sampleRate;
    public final int channelCount;
    /** Interleaved samples, frames() * channelCount of them. */
    public final short[] samples;
    public final long startNanos;

    PlayedAudio(AudioTrack track, boolean staticMode, int sampleRate, int channelCount, short[] samples, long startNanos) {
        this.track = track;
        this.staticMode = staticMode;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.samples = samples;
        this.startNanos = startNanos;
    }

    public int frames() {
        return samples.length / channelCount;
    }

    public long durationNanos() {
        return frames() * 1_000_000_000L / sampleRate;
    }

    /** When the last frame has sounded. */
    public long endNanos() {
        return startNanos + durationNanos();
    }

    /** The samples of one channel (0 = left or mono). */
    public short[] channel(int index) {
        short[] out = new short[frames()];
        for (int i = 0; i < out.length; i++) {
            out[i] = samples[i * channelCount + index];
        }
        return out;
    }
}
