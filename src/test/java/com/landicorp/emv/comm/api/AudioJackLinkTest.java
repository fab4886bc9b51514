/*
 * Opens the audio-jack communication managers against emulated readers attached through
 * AudioReaderLink, with AudioTrack shadowed. Each test attaches a reader at its baud rate, takes a
 * manager and runs open, exchange, and for the first reader cancel and close, checking each result
 * code and callback. Recorder.await takes each callback out as it is checked. Before each test
 * both managers' static sInstance fields are cleared. After each test the manager's resources are
 * closed, the link is detached and the main looper is idled.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.stubs.audio.AudioReaderLink;
import com.valnetia.stubs.audio.ShadowCapturingAudioTrack;
import com.valnetia.stubs.link.ReaderSide;
import com.valnetia.stubs.reader.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCapturingAudioTrack.class)
public class AudioJackLinkTest {
	/**
	 * The only command that gets the progress message and the long reply; any other command gets
	 * 90 00.
	 */
	private static final byte[] COMMAND = { (byte) 0xFF, 0x01, 0x02, 0x03 };
	/** Longer than a frame (256), so the reply comes in two. */
	private static final byte[] REPLY = new byte[300];
	static {
		// Each byte is its index cast to byte, so index 256 becomes 0 and index 299 becomes 43.
		for (int i = 0; i < REPLY.length; i++) {
			REPLY[i] = (byte) i;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Also receives the reader's cancel notice, so a single Recorder holds every event the test
	 * waits for.
	 */
	private final Recorder callBack = new Recorder();
	private AudioReaderLink link;
	private CommunicationManagerBase manager;

	/** A reader that answers COMMAND with a progress message and REPLY, and others with 90 00. */
	private final ReaderSide reader = new ReaderSide() {
		@Override
		public void handle(byte[] command, ReaderSide.Output answer) {
			if (!Arrays.equals(COMMAND, command)) {
				answer.reply(new byte[] { (byte) 0x90, 0x00 });
				return;
			}
			// The progress message is sent before the reply, so a manager must pass on onProgress
			// before onReceive.
			answer.progress(new byte[] { (byte) 0xC0, 0x01 });
			answer.reply(REPLY);
		}

		@Override
		public boolean cancel() {
			// Adding to the list returns true, so the reader always reports that the cancel
			// succeeded, and the test can await "reader cancelled".
			return callBack.events.add("reader cancelled");
		}
	};

	@Before
	public void freshManagers() {
		// Clears the singletons so that each test starts without an instance held from an earlier
		// test.
		ReflectionHelpers.setStaticField(AudioJackManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(com.landicorp.rp150x.comm.api.AudioJackManager.class, "sInstance", null);
	}

	@After
	public void unplug() {
		// Null when a test fails before it gets a manager.
		if (manager != null) {
			manager.closeResource();
		}
		link.detach();
		// Runs whatever is still posted to the main looper after the detach, before the next test
		// begins.
		ShadowLooper.idleMainLooper();
	}

	private void openExchangeCancelAndClose() throws InterruptedException {
		// 0 is the success code for openDevice, exchangeData and cancelExchange throughout these
		// tests.
		assertEquals(0, manager.openDevice("", callBack, CommunicationMode.MODE_DUPLEX));
		assertTrue(manager.isConnected());

		List<Byte> command = new ArrayList<>();
		for (byte b : COMMAND) {
			command.add(b);
		}
		assertEquals(0, manager.exchangeData(command, 5000, callBack));
		assertTrue(callBack.await("sendOK"));
		assertTrue(callBack.await("progress [-64, 1]"));
		assertTrue(callBack.await("receive " + Arrays.toString(REPLY)));
		// The reader must have received the command byte for byte.
		assertArrayEquals(COMMAND, link.commands().get(0));

		// The cancel is sent after the reply has arrived. The reader's cancel hook must still run,
		// and the manager must then report error 12 with its success text.
		assertEquals(0, manager.cancelExchange());
		assertTrue(callBack.await("reader cancelled"));
		assertTrue(callBack.await("error 12 Cancel success."));

		manager.closeDevice();
		assertFalse(manager.isConnected());
	}

	@Test
	public void readerOpensExchangesCancelsAndCloses() throws InterruptedException {
		// The general manager is tested at F2F_BAUD and the rp150x manager at MH_BAUD, each with a
		// different reader.
		link = AudioReaderLink.attach(reader, AudioReaderLink.F2F_BAUD);
		manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context);
		openExchangeCancelAndClose();
	}

	@Test
	public void mhReaderOpensExchangesAndCloses() throws InterruptedException {
		link = AudioReaderLink.attach(new StandInReader(DeviceType.RP350x).setBattery(42, false), AudioReaderLink.MH_BAUD);
		manager = com.landicorp.rp150x.comm.api.AudioJackManager.getInstance(context);
		assertEquals(0, manager.openDevice("", callBack, CommunicationMode.MODE_DUPLEX));
		// the battery level: FF 88 00 00 00 -> level, 90 00
		assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0xFF, (byte) 0x88, (byte) 0, (byte) 0, (byte) 0), 5000, callBack));
		// The reply is the battery level 42 followed by 90 00, which Arrays.toString prints as
		// signed bytes, so 0x90 shows as -112.
		assertTrue(callBack.await("receive [42, -112, 0]"));
		manager.closeDevice();
		assertFalse(manager.isConnected());
	}
}
