/*
 * Stand-in: the reader's end of the USB link. It plugs a reader device into Robolectric's
 * ShadowUsbManager (already granted) and plays the device side of the cable: it reads the host's
 * frames with the library's own ParserThread, hands each command (a type 0x11 frame) to a
 * ReaderSide (its cancel on a type 0x16 frame, on the host's writing thread) and sends
 * the ReaderSide's progress messages and reply back, framed with UsbManagerAPI.pack. The traffic
 * itself passes through ShadowUsbReaderConnection, which a test must list in @Config(shadows).
 * While the host downloads firmware its commands go to the device's FirmwareReceiver instead.
 */
package com.valnetia.stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;
import com.valnetia.stubs.link.ReaderSide;
import com.valnetia.stubs.reader.FirmwareReceiver;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public final class UsbReaderLink {
	public static final int VENDOR_ID = 0x26f1;
	public static final int PRODUCT_ID = 0x5650;
	public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

	private static volatile Link current;

	private UsbReaderLink() {
	}

	/** Plugs in a reader device with reader behind it, with permission already granted. */
	public static UsbDevice attach(ReaderSide reader) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
		configuration.setInterfaces(new Parcelable[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "stand-in",
				"stand-in reader", "1.0", new UsbConfiguration[] {configuration}, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		current = new Link(device, reader);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** Pulls the cable: the device goes from the list, transfers fail, the system broadcast goes out. */
	public static void detach() {
		Link link = current;
		current = null;
		link.attached = false;
		link.toHost.clear();
		shadowOf(usbManager()).removeUsbDevice(link.device);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, link.device));
	}

	/** The reader's side of a firmware download on the device plugged in last. */
	public static FirmwareReceiver firmware() {
		return current.firmware;
	}

	static Link current() {
		return current;
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** One plugged-in device; a connection opened on it keeps it after a detach. */
	static final class Link implements UsbCallback, ReaderSide.Output {
		final UsbDevice device;
		final ReaderSide reader;
		final FirmwareReceiver firmware = new FirmwareReceiver(FirmwareReceiver.Link.USB);
		final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<byte[]>();
		final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "UsbReaderLink");
			thread.setDaemon(true);
			return thread;
		});
		volatile boolean attached = true;
		private volatile ParserThread.UsbMode mode = ParserThread.UsbMode.MODE_HID;
		private ParserThread fromHost = new ParserThread(mode, this);

		Link(UsbDevice device, ReaderSide reader) {
			this.device = device;
			this.reader = reader;
		}

		/** A new session in the given framing: HID on claim, TLV once CDC line coding is set. */
		synchronized void reset(ParserThread.UsbMode mode) {
			this.mode = mode;
			fromHost = new ParserThread(mode, this);
			toHost.clear();
		}

		synchronized int hostWrites(byte[] buffer, int offset, int length) {
			if (!attached) {
				return -1;
			}
			fromHost.parse(Arrays.copyOfRange(buffer, offset, offset + length), length);
			return length;
		}

		/** Waits up to timeout ms (0: for ever) like a real IN transfer; -1 when nothing came. */
		int hostReads(byte[] buffer, int offset, int length, int timeout) {
			byte[] chunk;
			try {
				chunk = toHost.poll(timeout <= 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
			if (chunk == null) {
				return -1;
			}
			int count = Math.min(length, chunk.length);
			System.arraycopy(chunk, 0, buffer, offset, count);
			if (count < chunk.length) {
				toHost.addFirst(Arrays.copyOfRange(chunk, count, chunk.length));
			}
			return count;
		}

		@Override
		public void onReceive(byte type, int len, byte[] data) {
			if (type == 0x16) {
				reader.cancel();
			} else if (type == 0x11) {
				ReaderSide side = firmware.takes(data) ? firmware : reader;
				worker.execute(() -> side.handle(data, this));
			}
		}

		@Override
		public void onError(int code) {
			// a bad frame from the host is dropped, as a reader would
		}

		@Override
		public void progress(byte[] message) {
			send((byte) 0x12, message);
		}

		@Override
		public void reply(byte[] reply) {
			send((byte) 0x11, reply);
		}

		private void send(byte type, byte[] data) {
			if (!attached) {
				return;
			}
			ParserThread.UsbMode sendMode = mode;
			byte[] wire = UsbManagerAPI.pack(sendMode, type, data.length, data);
			// a HID device answers report by report; a CDC one streams
			int step = sendMode == ParserThread.UsbMode.MODE_HID ? UsbManagerAPI.REPORT_SIZE : wire.length;
			for (int i = 0; i < wire.length; i += step) {
				toHost.add(Arrays.copyOfRange(wire, i, i + step));
			}
		}
	}
}
