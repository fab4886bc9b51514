/*
 * Tests the low-level Bluetooth framing, the CRC16 helper and the saving and loading of Bluetooth
 * parameters. The framing test packs frames with set send frame numbers, checks their exact bytes
 * and how the counter advances, then unpacks them again, including from a stream that returns the
 * bytes in small pieces. The rejection test changes one byte of a good frame at a time and checks
 * the start of the FrameParseException message for each change.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

	@Test
	public void bluetoothFramesArePackedAndUnpacked() throws Exception {
		// Fixes the frame number so that the packed bytes can be compared exactly.
		FrameUtil.setSendFrameNumber((short) 0x0108);
		byte[] data = FrameUtil.PackBluetoothFrame(new CommData((byte) 'D', Arrays.asList((byte) 1, (byte) 2, (byte) 3)))
				.toByteArray();
		// The expected layout is STX 2, the type, the frame number high then low, a two-byte
		// length (0, 3), the data, an LRC and ETX 3. The LRC is the XOR of every byte from the
		// type through the data; the zero length byte is left out of the expression because XOR
		// with 0 changes nothing.
		assertArrayEquals(new byte[] { 2, 'D', 1, 8, 0, 3, 1, 2, 3, (byte) ('D' ^ 1 ^ 8 ^ 3 ^ 1 ^ 2 ^ 3), 3 }, data);
		// Packing advances the send number by 8, from 0x0108 to 0x0110.
		assertEquals(0x0110, FrameUtil.getSendFrameNumber());
		CommData parsed = FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(data), 1000);
		assertEquals('D', parsed.getType());
		assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 3), parsed.getData());
		assertEquals(0x0108, parsed.getFrameNum());
		// a link that hands the frame over three bytes, then four at a time
		parsed = FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, pos == 0 ? 3 : 4));
			}
		}, 1000);
		assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 3), parsed.getData());

		// 0xFFF8 plus 8 wraps to 0, which is checked two lines down.
		FrameUtil.setSendFrameNumber((short) 0xFFF8);
		byte[] ack = FrameUtil.PackBluetoothFrame(new CommData((byte) 'A', null)).toByteArray();
		// With null data the length is 0 0 and the LRC covers only the type and the frame number.
		assertArrayEquals(new byte[] { 2, 'A', (byte) 0xFF, (byte) 0xF8, 0, 0, (byte) ('A' ^ 0xFF ^ 0xF8), 3 }, ack);
		assertEquals(0, FrameUtil.getSendFrameNumber());

		FrameUtil.setSendFrameNumber((short) 0x10);
		byte[] empty = FrameUtil.PackBluetoothFrame(new CommData((byte) 'A', null)).toByteArray();
		// A frame with no data must still unpack.
		assertEquals('A', FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(empty), 1000).getType());
	}

	@Test
	public void badBluetoothFramesAreRejected() throws Exception {
		FrameUtil.setSendFrameNumber((short) 0x0108);
		byte[] good = FrameUtil.PackBluetoothFrame(new CommData((byte) 'D', Arrays.asList((byte) 1, (byte) 2, (byte) 3)))
				.toByteArray();
		// Each changed byte must be rejected. The 50 ms timeout keeps the wrong-length case short,
		// since a length of 0x1003 leaves the parser waiting for bytes that never come.
		assertRejected(good, 0, (byte) 5, "STX is wrong!");
		assertRejected(good, 1, (byte) 'X', "FrameType is wrong!");
		assertRejected(good, 2, (byte) 0x80, "FrameNumber is wrong!");
		assertRejected(good, 4, (byte) 0x10, "FrameLength is wrong!");
		assertRejected(good, 9, (byte) 0, "FrameLRC is wrong!");
		assertRejected(good, 10, (byte) 4, "ETX is wrong!");
	}

	private static void assertRejected(byte[] frame, int index, byte value, String message) throws Exception {
		// Cloning keeps the good frame unchanged for the next case.
		byte[] bad = frame.clone();
		bad[index] = value;
		try {
			FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(bad), 50);
			fail(message);
		} catch (FrameParseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void crc16OfKnownInput() {
		// The usual nine-digit check string, whose 16-bit CRC must be 0x29B1.
		assertEquals((short) 0x29B1, new CRC16().getCrc("123456789".getBytes()));
	}

	@Test
	public void bluetoothParametersAreSavedAndLoaded() {
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "btCommParams.xml").getAbsolutePath();
		// Saves to a file in the app's files directory; save must return true.
		assertTrue(new CommParameter(new BluetoothCommParam((short) 1, (short) 3000, (short) 0)).save(path));
		CommParameter loaded = new CommParameter();
		assertTrue(loaded.load(path));
		BluetoothCommParam param = loaded.getBluetoothCommParam();
		assertEquals(1, param.XCP_getRfCommMethod());
		assertEquals(3000, param.XCP_getSleepTime());
		assertEquals(0, param.XCP_getNeedPair());

		CommParameter missing = new CommParameter();
		// Loading from a file that does not exist returns false and leaves getBluetoothCommParam
		// null.
		assertFalse(missing.load(path + ".none"));
		assertNull(missing.getBluetoothCommParam());
	}
}
