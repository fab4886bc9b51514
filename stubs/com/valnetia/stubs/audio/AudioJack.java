// Stand-in support (test side): the headset jack of the Robolectric phone. Plugging a stand-in in or out
// sends the sticky ACTION_HEADSET_PLUG broadcast and sets ShadowAudioManager's wired-headset flag.
// Generic: any stand-in on the audio jack is plugged in through it.
package com.valnetia.stubs.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

/**
 * A plugged device has a microphone line ("microphone" 1), as a card reader on the jack has.
 * Receivers get the broadcast when the main looper runs; a sticky-intent query sees it at once.
 */
public final class AudioJack {

    private AudioJack() {
    }

    public static void plug() {
        set(true);
    }

    public static void unplug() {
        set(false);
    }

    @SuppressWarnings("deprecation")
    private static void set(boolean plugged) {
        Context app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0)
                .putExtra("name", "stand-in")
                .putExtra("microphone", plugged ? 1 : 0));
    }
}
