// Stand-in support (test side): the microphone wire of the audio jack, an AudioRecord source for
// Robolectric's ShadowAudioRecord that feeds what a stand-in plays to the host at the pace of real time.
// Generic: any stand-in on the audio jack answers through it.
package com.valnetia.stubs.audio;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * A signal in wall-clock time (System.nanoTime) at one sample rate: silence, except where a stand-in
 * has put samples with {@link #play}. Every AudioRecord of the host samples it from the moment of
 * its first read: a read of n samples returns when those n samples have arrived in real time, so a
 * host that reads late gets what was said meanwhile, and nothing earlier. Install it with
 * {@link #install}; Robolectric clears the source after each test.
 */
public final class AudioLine {
    private final int sampleRate;
    private final long originNanos = System.nanoTime();
    /** What was played on the line: each burst with the line sample index of its first sample. */
    private final List<Burst> bursts = new ArrayList<>();
    private final Map<AudioRecord, Recorder> recorders = new WeakHashMap<>();

    private AudioLine(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Makes a new line the source of every AudioRecord (16-bit reads, mono, at sampleRate). */
    public static AudioLine install(int sampleRate) {
        AudioLine line = new AudioLine(sampleRate);
        ShadowAudioRecord.setSourceProvider(line::recorder);
        return line;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /** Puts samples on the line, the first one sounding at wall-clock time startNanos. */
    public synchronized void play(short[] samples, long startNanos) {
        long stale = indexAt(System.nanoTime()) - 10L * sampleRate;
        bursts.removeIf(burst -> burst.start + burst.samples.length < stale);
        bursts.add(new Burst(indexAt(startNanos), samples.clone()));
    }

    /** Puts samples on the line, starting delaySeconds from now. */
    public void playIn(double delaySeconds, short[] samples) {
        play(samples, System.nanoTime() + (long) (delaySeconds * 1e9));
    }

    private long indexAt(long nanos) {
        return Math.round((nanos - originNanos) * (double) sampleRate / 1e9);
    }

    private synchronized Recorder recorder(AudioRecord audioRecord) {
        if (audioRecord.getSampleRate() != sampleRate) {
            throw new IllegalStateException("AudioRecord at " + audioRecord.getSampleRate() + " Hz on a " + sampleRate + " Hz line");
        }
        return recorders.computeIfAbsent(audioRecord, ar -> new Recorder());
    }

    /** Line samples from index from on: the sum of the bursts sounding then, clipped to 16 bits. */
    private synchronized void fill(short[] buffer, int offset, int size, long from) {
        int[] sum = new int[size];
        for (Burst burst : bursts) {
            long first = Math.max(from, burst.start);
            long last = Math.min(from + size, burst.start + burst.samples.length);
            for (long i = first; i < last; i++) {
                sum[(int) (i - from)] += burst.samples[(int) (i - burst.start)];
            }
        }
        for (int i = 0; i < size; i++) {
            buffer[offset + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
        }
    }

    private static final class Burst {
        final long start;
        final short[] samples;

        Burst(long start, short[] samples) {
            this.start = start;
            this.samples = samples;
        }
    }

    /** One AudioRecord's position on the line. */
    private final class Recorder implements ShadowAudioRecord.AudioRecordSource {
        private long position = -1;

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            if (position < 0) {
                position = indexAt(System.nanoTime());
            }
            int count = sizeInShorts;
            long due = position + sizeInShorts;
            if (isBlocking) {
                for (long wait; (wait = (long) ((due - indexAt(System.nanoTime())) * 1e9 / sampleRate)) > 0; ) {
                    LockSupport.parkNanos(wait);
                }
            } else {
                count = (int) Math.max(0, Math.min(sizeInShorts, indexAt(System.nanoTime()) - position));
            }
            fill(audioData, offsetInShorts, count, position);
            position += count;
            return count;
        }
    }
}
