/*
 * Exercises the link layer in three parts. CommPackage builds and parses single frames and reports
 * each kind of corruption as a GetLastError code. PackageTool splits a message into numbered
 * frames and reassembles it through AddPack and UnPackData. SyncQueue passes items between
 * threads. One unpacker is reused across several messages, so later assertions rely on it
 * accepting a fresh message after UnPackData or after a rejected repeat.
 */
package com.landicorp.robert.comm.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PackageToolTest {

	@Test
	public void commPackageChecksFramesAsTheyAreParsed() {
		byte[] data = { 1, 2, 3, 4, 5 };
		byte[] last = new CommPackage(data, (byte) 68, (short) 0x0109, true).getPackData();
		// The frame traced byte by byte: STX 2, type 68, number 0x0109 as 1 and 9, length 5 as 0
		// and 5, then the data, then the XOR of every byte from type to the end of the data, then
		// ETX 3 for a last frame. The data bytes XOR to 1, and the zero length byte drops out of
		// the XOR.
		assertArrayEquals(new byte[] { 2, 68, 1, 9, 0, 5, 1, 2, 3, 4, 5, (byte) (68 ^ 1 ^ 9 ^ 5 ^ 1), 3 }, last);
		CommPackage parsed = new CommPackage(last);
		assertEquals(0, parsed.GetLastError());
		assertEquals(68, parsed.getFrameType());
		assertEquals(0x0109, parsed.getFrameNumber());
		assertArrayEquals(data, parsed.getFrameData());

		byte[] more = new CommPackage(data, (byte) 68, (short) 7, false).getPackData();
		// A frame built with the last flag false ends in 0x17 and parses with -10, which means
		// more frames follow rather than a failure.
		assertEquals(-10, new CommPackage(more).GetLastError());
		assertEquals(0x17, new CommPackage(more).getETX());

		// Byte 11 is the LRC, so flipping a bit there gives -4.
		more[11] ^= 0x40;
		assertEquals(-4, new CommPackage(more).GetLastError());
		byte[] badEtx = last.clone();
		// Byte 12 is the ETX, and 4 is neither 3 nor 0x17.
		badEtx[12] = 4;
		assertEquals(-5, new CommPackage(badEtx).GetLastError());
		byte[] badStx = last.clone();
		badStx[0] = 3;
		assertEquals(-1, new CommPackage(badStx).GetLastError());
		byte[] badType = last.clone();
		// Type 'X' is rejected, while 68 and 65 are accepted.
		badType[1] = 'X';
		assertEquals(-3, new CommPackage(badType).GetLastError());
		// A frame shorter than its length field demands, or shorter than a header, gives -2 in
		// both cases.
		assertEquals(-2, new CommPackage(Arrays.copyOf(last, 12)).GetLastError());
		assertEquals(-2, new CommPackage(new byte[] { 2, 65, 0, 1 }).GetLastError());
	}

	@Test
	public void packageToolSplitsAndRejoinsAMessage() {
		byte[] data = new byte[600];
		new Random(3).nextBytes(data);
		PackageTool packer = new PackageTool(256);
		packer.SetPackNum((short) 9);
		// 600 bytes at 256 per frame need 3 frames of 256, 256 and 88 bytes; numbering starts at
		// 9, so afterwards the next number is 12.
		assertEquals(3, packer.PackData((byte) 68, data));
		assertEquals(12, packer.GetPackNum());
		int[] lengths = { 256, 256, 88 };
		PackageTool unpacker = new PackageTool();
		for (int i = 0; i < 3; i++) {
			CommPackage frame = packer.GetPackByIndex(i);
			assertEquals(9 + i, frame.getFrameNumber());
			assertEquals(lengths[i], frame.getFrameLength());
			assertEquals(i < 2 ? 0x17 : 3, frame.getETX());
			// AddPack returns -10 while frames remain and 0 once the last frame completes the
			// message.
			assertEquals(i < 2 ? -10 : 0, unpacker.AddPack(frame.getPackData()));
		}
		assertArrayEquals(data, unpacker.UnPackData());
		// the same last frame again is a repeat
		assertEquals(-11, unpacker.AddPack(packer.GetPackByIndex(2).getPackData()));

		// a message longer than 32767 bytes
		byte[] large = new byte[40000];
		new Random(4).nextBytes(large);
		PackageTool largePacker = new PackageTool(4096);
		// The return of each AddPack is not checked here; only the reassembled bytes are compared.
		int count = largePacker.PackData((byte) 68, large);
		for (int i = 0; i < count; i++) {
			unpacker.AddPack(largePacker.GetPackByIndex(i).getPackData());
		}
		assertArrayEquals(large, unpacker.UnPackData());

		// the last frame's LRC covers the whole message
		packer.SetPackNum((short) 20);
		packer.PackData((byte) 68, data);
		byte[] tail = packer.GetPackByIndex(2).getPackData();
		// Index length - 2 is the LRC, just before the ETX.
		tail[tail.length - 2] ^= 1;
		unpacker.AddPack(packer.GetPackByIndex(0).getPackData());
		unpacker.AddPack(packer.GetPackByIndex(1).getPackData());
		assertEquals(-4, unpacker.AddPack(tail));

		// an ACK is one empty frame checked on its own
		packer.SetPackNum((short) 30);
		assertEquals(1, packer.PackData((byte) 65, null));
		assertEquals(0, unpacker.AddPack(packer.GetPackByIndex(0).getPackData()));
		assertArrayEquals(new byte[0], unpacker.UnPackData());
	}

	@Test
	public void aBoundedSyncQueueServesSeveralProducersAndConsumers() throws Exception {
		// A capacity of 1 makes producers wait on consumers almost every time, so a missed wakeup
		// shows up as a hung thread.
		SyncQueue<Integer> queue = new SyncQueue<Integer>(1);
		AtomicInteger taken = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			boolean producer = i % 2 == 0;
			threads[i] = new Thread(() -> {
				for (int n = 0; n < 5000; n++) {
					if (producer) {
						queue.increase(n);
					} else if (queue.decrease() != null) {
						taken.incrementAndGet();
					}
				}
			});
			// Daemon threads cannot keep the JVM alive if one of them stays blocked after a
			// failure.
			threads[i].setDaemon(true);
			threads[i].start();
		}
		for (Thread thread : threads) {
			// The join waits at most 10 seconds, and a thread still alive afterwards is reported
			// as never woken.
			thread.join(10000);
			assertFalse("a waiter was never woken", thread.isAlive());
		}
		assertEquals(10000, taken.get());
	}
}
