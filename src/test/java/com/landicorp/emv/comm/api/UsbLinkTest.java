/*
 * Runs USB readers through the shared manager entry points with ShadowUsbReaderConnection in place
 * of the real connection. openAndExchange attaches an echoing reader and checks that the USB
 * search finds exactly that device. It then opens the reader, sends a command that needs two HID
 * reports, and cancels after the reply. The TLV and HID tests then either close the device or
 * unplug it. A third test denies USB permission and checks that the open returns early with an
 * error.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.stubs.link.ReaderSide;
import com.valnetia.stubs.usb.ShadowUsbReaderConnection;
import com.valnetia.stubs.usb.UsbReaderLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbReaderConnection.class)
public class UsbLinkTest {
	/** Longer than one HID report, so the command and the reply take two. */
	private static final List<Byte> COMMAND = new ArrayList<>();
	/**
	 * 70 command bytes followed by 90 00. Index 71 is left at its default of 0.
	 */
	private static final byte[] REPLY = new byte[72];
	static {
		for (int i = 0; i < 70; i++) {
			COMMAND.add((byte) i);
			REPLY[i] = (byte) i;
		}
		// The echoing reader copies the 70-byte command and appends 0x90 and 0x00, so its reply
		// must equal this array.
		REPLY[70] = (byte) 0x90;
	}

	private final Recorder callBack = new Recorder();

	/** A reader that answers a command with itself and 90 00, after a progress message if asked. */
	private ReaderSide reader(boolean progress) {
		// The progress flag lets the same reader serve the TLV test, which expects progress, and
		// the HID test, which does not.
		return new ReaderSide() {
			@Override
			public void handle(byte[] command, ReaderSide.Output answer) {
				if (progress) {
					answer.progress(new byte[] {0x01, 0x02});
				}
				// Arrays.copyOf pads with two zero bytes, and only the first of them is then set
				// to 0x90, so a 70-byte command becomes a 72-byte reply ending in 90 00.
				byte[] reply = Arrays.copyOf(command, command.length + 2);
				reply[command.length] = (byte) 0x90;
				answer.reply(reply);
			}

			@Override
			public boolean cancel() {
				// Records the cancel and returns true, since adding to a list returns true.
				return callBack.events.add("reader cancelled");
			}
		};
	}

	/** Finds the reader with the USB search, opens it and runs one command; returns the manager. */
	private CommunicationManagerBase openAndExchange(DeviceCommunicationChannel channel, boolean progress)
			throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		String name = UsbReaderLink.attach(reader(progress)).getDeviceName();
		List<String> found = new ArrayList<>();
		// The search must report exactly the attached device once, followed by its completion,
		// within the 1000 ms limit.
		CommunicationManagerBase.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			public void discoverOneDevice(DeviceInfo info) {
				found.add(info.getName());
			}

			public void discoverComplete() {
				found.add("complete");
			}
		}, CommunicationManagerBase.SearchMode.USB, context, 1000);
		assertEquals(List.of(name, "complete"), found);

		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(channel, context);
		assertEquals(0, manager.openDevice(name, callBack, CommunicationMode.MODE_DUPLEX));
		assertTrue(manager.isConnected());
		// 1000 ms timeout for the exchange.
		assertEquals(0, manager.exchangeData(COMMAND, 1000, callBack));
		assertTrue(callBack.await("sendOK"));
		// Short-circuits when no progress is expected, so the HID run skips this wait.
		assertTrue(!progress || callBack.await("progress [1, 2]"));
		assertTrue(callBack.await("receive " + Arrays.toString(REPLY)));

		// Only a negative result counts as failure here, unlike the audio-jack and Bluetooth
		// tests, which require exactly 0.
		assertTrue(manager.cancelExchange() >= 0);
		assertTrue(callBack.await("reader cancelled"));
		assertTrue(callBack.await("error 12 Cancel success."));
		return manager;
	}

	@Test
	public void tlvReaderIsFoundOpenedExchangedCancelledAndClosed() throws InterruptedException {
		CommunicationManagerBase manager = openAndExchange(DeviceCommunicationChannel.USB_TLV, true);
		manager.closeDevice();
		assertFalse(manager.isConnected());
	}

	@Test
	public void hidReaderIsFoundOpenedExchangedCancelledAndUnplugged() throws InterruptedException {
		CommunicationManagerBase manager = openAndExchange(DeviceCommunicationChannel.USB_HID, false);
		UsbReaderLink.detach();
		// Detaching the device must produce error -10 on the same callback, and the manager must
		// then report itself disconnected.
		assertTrue(callBack.await("error -10 usb device unpluged"));
		assertFalse(manager.isConnected());
	}

	@Test
	public void deniedPermissionEndsTheOpen() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		UsbDevice device = UsbReaderLink.attach(reader(false));
		// With permission revoked, the open has to ask for permission and wait for the answer.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).revokePermission(device, context.getPackageName());
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.USB_HID, context);
		AtomicInteger result = new AtomicInteger();
		// openDevice blocks until a permission answer arrives, so it runs on its own thread while
		// this thread sends the denial.
		Thread open = new Thread(() -> result.set(manager.openDevice(device.getDeviceName(), callBack, CommunicationMode.MODE_DUPLEX)));
		open.start();
		// the user answers the system's permission request with deny
		Intent denied = new Intent("com.android.example.USB_PERMISSION").putExtra("device", device).putExtra("permission", false);
		// The denial is resent every 10 ms, for up to 200 rounds or about 2 s, until the open
		// thread ends, so the denial still gets through if the open starts listening after the
		// first broadcast.
		for (int i = 0; i < 200 && open.isAlive(); i++) {
			context.sendBroadcast(denied);
			open.join(10);
		}
		// Recorded before the clock is moved, so the test tells an open ended by the denial from
		// one ended by its 30 s wait.
		boolean endedByTheDenial = !open.isAlive();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31)); // else the open waits out its 30 s
		open.join();
		assertTrue(endedByTheDenial);
		// A denied open must return a non-zero code and leave the manager disconnected.
		assertNotEquals(0, result.get());
		assertFalse(manager.isConnected());
	}
}
