// Stand-in support (test side): a Robolectric shadow of android.media.AudioTrack that captures what the
// host plays and plays it at the pace of real time. Generic: any stand-in on the audio jack listens here.
package com.valnetia.stubs.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * Use with {@code @Config(shadows = ShadowCapturingAudioTrack.class)}; register a stand-in with
 * {@link #addListener}. Every write of byte[], short[] or float[] data reaches the listeners as a
 * {@link PlayedAudio} on the writing thread (the stock shadow passes on byte writes only, and
 * answers write(short[]) with 0). A MODE_STREAM write is queued behind what the track still has to
 * play and blocks while more than one buffer is queued, as a real track does; flush() drops the
 * queue. A MODE_STATIC clip is reported when written and counts as sounding from then on.
 * Listeners last for the test that added them.
 */
@Implements(AudioTrack.class)
public class ShadowCapturingAudioTrack extends ShadowAudioTrack {

    public interface Listener {
        void onPlayed(PlayedAudio audio);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** The test application the listeners were added under: Robolectric runs no resetter of a test's own shadow. */
    private static Object listenersOwner;
    /** Whether writes are paced in real time; set per test, like the listeners. */
    private static volatile boolean realTime = true;

    @RealObject
    private AudioTrack track;
    /** Wall-clock end of the audio queued so far. */
    private long queueEndNanos;

    public static synchronized void addListener(Listener listener) {
        currentListeners().add(listener);
    }

    public static synchronized void removeListener(Listener listener) {
        currentListeners().remove(listener);
    }

    /**
     * Off: a MODE_STREAM write returns at once and sounds from the moment it is made, for a test
     * that needs the data but not the time it takes to play (on for each test until it says so).
     */
    public static synchronized void setRealTime(boolean on) {
        currentListeners();
        realTime = on;
    }

    /** The listeners of the running test; those of an earlier test are dropped. */
    private static synchronized List<Listener> currentListeners() {
        if (listenersOwner != RuntimeEnvironment.getApplication()) {
            listeners.clear();
            realTime = true;
            listenersOwner = RuntimeEnvironment.getApplication();
        }
        return listeners;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        if (written > 0) {
            short[] samples;
            if (format == AudioFormat.ENCODING_PCM_8BIT) {
                samples = new short[written];
                for (int i = 0; i < written; i++) {
                    samples[i] = (short) (((audioData[offsetInBytes + i] & 0xFF) - 0x80) << 8);
                }
            } else {
                samples = new short[written / 2];
                for (int i = 0; i < samples.length; i++) {
                    int at = offsetInBytes + 2 * i;
                    samples[i] = (short) ((audioData[at] & 0xFF) | (audioData[at + 1] << 8));
                }
            }
            played(samples, isBlocking);
        }
        return written;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        short[] samples = new short[sizeInShorts];
        System.arraycopy(audioData, offsetInShorts, samples, 0, sizeInShorts);
        played(samples, isBlocking);
        return sizeInShorts;
    }

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format, boolean isBlocking) {
        short[] samples = new short[sizeInFloats];
        for (int i = 0; i < sizeInFloats; i++) {
            samples[i] = (short) Math.round(Math.max(-1f, Math.min(1f, audioData[offsetInFloats + i])) * Short.MAX_VALUE);
        }
        played(samples, isBlocking);
        return sizeInFloats;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        synchronized (this) {
            queueEndNanos = System.nanoTime();
        }
    }

    private void played(short[] samples, boolean isBlocking) {
        boolean staticMode = ReflectionHelpers.<Integer>getField(track, "mDataLoadMode") == AudioTrack.MODE_STATIC;
        int rate = track.getSampleRate();
        int channels = track.getChannelCount();
        long now = System.nanoTime();
        long start;
        long end;
        synchronized (this) {
            start = staticMode || !realTime ? now : Math.max(now, queueEndNanos);
            end = start + (samples.length / channels) * 1_000_000_000L / rate;
            queueEndNanos = end;
        }
        PlayedAudio audio = new PlayedAudio(track, staticMode, rate, channels, samples, start);
        for (Listener listener : currentListeners()) {
            listener.onPlayed(audio);
        }
        if (!staticMode && isBlocking && realTime) {
            long bufferNanos = Math.max(1, track.getBufferSizeInFrames()) * 1_000_000_000L / rate;
            long wakeUp = end - bufferNanos;
            for (long wait; (wait = wakeUp - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(wait);
            }
        }
    }
}
