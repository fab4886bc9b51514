package com.bbpos.swiper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.swiper.SwiperController;
import com.bbpos.swiper.SwiperController.DecodeResult;
import com.valnetia.stubs.audio.AudioJack;
import com.valnetia.stubs.audio.AudioLine;
import com.valnetia.stubs.audio.ShadowCapturingAudioTrack;
import com.valnetia.stubs.swiper.StandInSwiper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The swiper's jobs through SwiperController, against the stand-in swiper on the audio jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCapturingAudioTrack.class)
public class SwiperControllerTest {
    private static final String KSN = "FFFF9876543210E00001";
    /**
     * Card used for the swipe test: the PAN, the expiry and the cardholder name are each checked
     * back in the decoded data.
     */
    private static final StandInSwiper.Card CARD = new StandInSwiper.Card("4111111111111111", "2512", "DOE/JOHN");

    /**
     * One listener per test instance, so each test's log starts empty.
     */
    private final Events events = new Events();
    private SwiperController controller;

    @Before
    public void setUp() {
        AudioJack.plug();
        controller = new SwiperController(RuntimeEnvironment.getApplication(), events);
        // Short command tones and swipe waits keep the real-time audio brief.
        controller.setRecordingGain(0.1);
        controller.setFallbackGain(0.1);
    }

    @After
    public void tearDown() {
        controller.release();
    }

    private static StandInSwiper plugInSwiper() {
        return new StandInSwiper(AudioLine.install(44100), KSN, 1, 2, 3).attach();
    }

    @Test
    public void detectSwiperFindsTheSwiper() {
        plugInSwiper();
        controller.detectSwiper();
        events.await("onSwiperHere");
        // With a swiper attached, the whole log must be exactly the waiting callback followed by a
        // positive answer.
        assertEquals(Arrays.asList("onWaitingForDevice", "onSwiperHere true"), events.log);
    }

    @Test
    public void detectSwiperWithoutSwiperSaysNo() {
        controller.detectSwiper();
        events.await("onSwiperHere");
        assertEquals(Arrays.asList("onWaitingForDevice", "onSwiperHere false"), events.log);
    }

    @Test
    public void requestKsnGetsTheKsn() {
        plugInSwiper();
        controller.requestKsn();
        events.await("onGetKsnCompleted");
        assertEquals("onGetKsnCompleted " + KSN, events.last());
    }

    @Test
    public void swipeDecodesTheCard() {
        StandInSwiper swiper = plugInSwiper();
        controller.enableSwipe();
        events.await("onWaitingForCardSwipe");
        // swipe must report success before any decode callback can be expected.
        assertTrue(swiper.swipe(CARD, false));
        events.await("onDecodeCompleted");
        // The four callbacks must come in exactly this order, with nothing else between them.
        assertEquals(Arrays.asList("onWaitingForDevice", "onWaitingForCardSwipe", "onCardSwipeDetected", "onDecodeCompleted"), events.log);
        assertEquals("10", events.card.get("formatID"));
        // The expected masked PAN keeps the first six and last four digits of 4111111111111111 and
        // puts X in place of the middle six.
        assertEquals("411111XXXXXX1111", events.card.get("maskedPAN"));
        assertEquals("2512", events.card.get("expiryDate"));
        assertEquals("DOE/JOHN", events.card.get("cardholderName"));
        assertEquals(KSN, events.card.get("ksn"));
    }

    @Test
    public void badSwipeGivesDecodeError() {
        StandInSwiper swiper = plugInSwiper();
        controller.enableSwipe();
        events.await("onWaitingForCardSwipe");
        swiper.swipeError(StandInSwiper.SWIPE_FAIL);
        events.await("onDecodeError");
        assertEquals("onDecodeError " + DecodeResult.DECODE_SWIPE_FAIL, events.last());
    }

    @Test
    public void swipeTimesOutWhenNoCardComes() {
        plugInSwiper();
        // A 0.2 timeout with no swipe must bring onTimeout well within await's five-second limit.
        controller.setTimeout(0.2);
        controller.enableSwipe();
        events.await("onTimeout");
    }

    @Test
    public void stopInterruptsTheSwipe() {
        plugInSwiper();
        controller.enableSwipe();
        events.await("onWaitingForCardSwipe");
        controller.stop();
        events.await("onInterrupted");
        // After the interrupt, the controller must be back in the idle state.
        assertEquals(SwiperController.SwiperControllerState.STATE_IDLE, controller.getState());
    }

    @Test
    public void getFirmwareVersionReturnsTheSwipersVersion() {
        plugInSwiper();
        // Read directly, with no callback to wait for.
        assertEquals("1.2.3", controller.getFirmwareVersion());
    }

    @Test
    public void unplugAndPlugAreReported() {
        // The controller is marked plugged first. The log must then hold only the unplug and the
        // plug, in that order, with no other callbacks.
        controller.setDevicePlugged(true);
        AudioJack.unplug();
        events.await("onDeviceUnplugged");
        AudioJack.plug();
        events.await("onDevicePlugged");
        assertEquals(Arrays.asList("onDeviceUnplugged", "onDevicePlugged"), events.log);
    }

    /** Records the callbacks in order. */
    private static final class Events implements SwiperController.SwiperStateChangedListener {
        /**
         * Filled on the thread that runs the callbacks, in the order they arrive.
         */
        final List<String> log = new ArrayList<>();
        /**
         * Null until onDecodeCompleted stores the decoded map.
         */
        HashMap<String, Object> card;

        /** Runs the main looper, where the results arrive, until the callback comes. */
        void await(String callback) {
            // Five seconds in total. The loop fails the test with the log so far rather than
            // hanging.
            long deadline = System.currentTimeMillis() + 5000;
            // Matches by prefix, so a name such as "onSwiperHere" also matches entries that carry
            // an argument.
            while (log.stream().noneMatch(entry -> entry.startsWith(callback))) {
                assertTrue("no " + callback + " in " + log, System.currentTimeMillis() < deadline);
                // Callbacks posted to the main looper run only when the test idles it here.
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    // A short sleep between passes gives the audio threads time to produce the
                    // next result.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        String last() {
            // Throws IndexOutOfBoundsException if no callback has been logged yet.
            return log.get(log.size() - 1);
        }

        @Override public void onCardSwipeDetected() { log.add("onCardSwipeDetected"); }
        @Override public void onWaitingForCardSwipe() { log.add("onWaitingForCardSwipe"); }
        @Override public void onInterrupted() { log.add("onInterrupted"); }
        @Override public void onTimeout() { log.add("onTimeout"); }
        @Override public void onDecodeError(DecodeResult decodeResult) { log.add("onDecodeError " + decodeResult); }
        @Override public void onGetKsnCompleted(String ksn) { log.add("onGetKsnCompleted " + ksn); }
        @Override public void onDecodeCompleted(HashMap<String, Object> decodedData) { card = decodedData; log.add("onDecodeCompleted"); }
        @Override public void onSwiperHere(boolean isHere) { log.add("onSwiperHere " + isHere); }
        @Override public void onDevicePlugged() { log.add("onDevicePlugged"); }
        @Override public void onDeviceUnplugged() { log.add("onDeviceUnplugged"); }
        @Override public void onWaitingForDevice() { log.add("onWaitingForDevice"); }
        @Override public void onNoDeviceDetected() { log.add("onNoDeviceDetected"); }
        @Override public void onError(String message) { log.add("onError " + message); }
    }
}
