/*
 * Checks UsbManagerAPI.pack and ParserThread.parse against each other in TLV and HID modes. Every
 * onReceive and onError is stored as a string in one list, so a single comparison checks content
 * and order across parsers. The first test parses a HID frame whole and a TLV frame byte by byte;
 * the second shows each bad frame gives one error and the next good frame still parses.
 */
package com.landicorp.usb.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread.UsbMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbFrameTest {
	private final List<String> events = new ArrayList<>();
	private final UsbCallback recorder = new UsbCallback() {
		@Override
		public void onReceive(byte type, int len, byte[] data) {
			events.add(received(type, len, data));
		}

		@Override
		public void onError(int code) {
			events.add("error " + code);
		}
	};

	private static String received(int type, int len, byte[] data) {
		return type + " " + len + " " + Arrays.toString(data);
	}

	private static byte[] data(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (0x30 + i % 10);
		}
		return data;
	}

	@Test
	public void framesAreBuiltAndParsedBackInBothModes() {
		assertArrayEquals(new byte[] {0x02, 0x01, 0x16, 0x00, 0x00, 0x17, 0x03},
				UsbManagerAPI.pack(UsbMode.MODE_TLV, (byte) 0x16, 0, null));
		byte[] hid = UsbManagerAPI.pack(UsbMode.MODE_HID, (byte) 0x11, 100, data(100));
		assertEquals(128, hid.length); // 107 frame bytes: 62 in report 0, 45 in report 1
		// Each 64-byte report starts with its index and its count of frame bytes, so at most 62
		// frame bytes fit in one report.
		assertArrayEquals(new byte[] {0, 62, 0x02, 0x01, 0x11, 0x00, 100}, Arrays.copyOf(hid, 7));
		assertArrayEquals(new byte[] {1, 45}, Arrays.copyOfRange(hid, 64, 66));

		new ParserThread(UsbMode.MODE_HID, recorder).parse(hid, hid.length);
		byte[] tlv = UsbManagerAPI.pack(UsbMode.MODE_TLV, (byte) 0x12, 100, data(100));
		ParserThread tlvParser = new ParserThread(UsbMode.MODE_TLV, recorder);
		// One byte per call: the TLV parser must keep a partial frame between calls.
		for (byte b : tlv) {
			tlvParser.parse(new byte[] {b}, 1);
		}
		assertEquals(List.of(received(0x11, 100, data(100)), received(0x12, 100, data(100))), events);
	}

	@Test
	public void badFramesAreReportedOnceAndSkipped() {
		byte[] good = UsbManagerAPI.pack(UsbMode.MODE_TLV, (byte) 0x11, 2, data(2));
		byte[] tooLong = good.clone();
		tooLong[3] = 0x20;
		tooLong[4] = 0x01; // 8193 > MAX_DATA_LENGTH
		byte[] badLrc = good.clone();
		// Index 7 is the byte after the two data bytes, the check byte of this nine-byte frame.
		badLrc[7] ^= 1;
		ParserThread tlv = new ParserThread(UsbMode.MODE_TLV, recorder);
		for (byte[] frame : List.of(tooLong, good, badLrc, good)) {
			tlv.parse(frame, frame.length);
		}

		byte[] hid = UsbManagerAPI.pack(UsbMode.MODE_HID, (byte) 0x11, 100, data(100));
		byte[] noCount = hid.clone();
		noCount[1] = 0;
		ParserThread hidParser = new ParserThread(UsbMode.MODE_HID, recorder);
		// Only report 0 of each frame is fed first; the unfinished frame is expected to be dropped
		// with -11 once a report 0 comes again, after which the whole frame parses.
		hidParser.parse(noCount, 64);
		hidParser.parse(hid, 64); // report 1 of this frame never comes
		hidParser.parse(hid, hid.length);

		String ok = received(0x11, 2, data(2));
		assertEquals(List.of("error -3", ok, "error -4", ok, "error -6", "error -11",
				received(0x11, 100, data(100))), events);
	}
}
