package com.landicorp.usb.parser;

import android.util.Log;

import com.landicorp.usb.driver.ReadThread;
import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Takes the bytes the read thread gets from the device, puts the frames that UsbManagerAPI.pack
 * describes back together and hands each good one to the callback. A bad frame is reported with
 * the error codes that UsbManager_HID names FRAME_*, once until the next good frame.
 */
public class ParserThread extends Thread {
	public enum UsbMode {
		MODE_HID, MODE_TLV
	}

	// UsbManager_HID.FRAME_* codes
	private static final int STX_ERROR = -1;
	private static final int VERSION_ERROR = -2;
	private static final int LENGTH_ERROR = -3;
	private static final int LRC_ERROR = -4;
	private static final int ETX_ERROR = -5;
	private static final int DATA_LENGTH_ERROR = -6;
	private static final int LOST_PACKAGE = -11;

	private final UsbMode mode;
	private final UsbCallback callback;
	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private volatile boolean running = true;
	private ReadThread readThread = null;

	/**
	 * A report is filled across calls to parse, so reads need not line up with 64-byte reports.
	 */
	private final byte[] report = new byte[UsbManagerAPI.REPORT_SIZE];
	private int reportLength = 0;
	private int nextReport = 0;
	private byte[] frame = new byte[UsbManagerAPI.REPORT_SIZE];
	private int frameLength = 0;
	/**
	 * True after an error is reported; a good frame or a report numbered 0 clears it, so one
	 * broken stretch gives one onError.
	 */
	private boolean resync = false;

	public ParserThread(UsbMode mode, UsbCallback callback) {
		super("UsbParserThread");
		this.mode = mode;
		this.callback = callback;
	}

	public void setReadThread(ReadThread readThread) {
		this.readThread = readThread;
	}

	/**
	 * Queues the bytes of one read for this thread.
	 */
	public void addData(byte[] data, int len) {
		// Copied because the read thread reuses its buffer.
		queue.offer(Arrays.copyOf(data, len));
	}

	public void cancel() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				// take() blocks; the interrupt from cancel ends the loop here.
				byte[] data = queue.take();
				parse(data, data.length);
			} catch (InterruptedException e) {
				break;
			}
		}
		Log.d("UsbParserThread", "parser ends, read thread " + readThread);
	}

	/**
	 * Parses bytes in the order they came from the device; may be called without starting the
	 * thread.
	 */
	public void parse(byte[] data, int len) {
		for (int i = 0; i < len; i++) {
			if (mode == UsbMode.MODE_TLV) {
				// In TLV mode bytes go straight into the frame, and frames are looked for once,
				// after the whole read.
				append(data, i, 1);
				continue;
			}
			report[reportLength++] = data[i];
			if (reportLength == UsbManagerAPI.REPORT_SIZE) {
				reportLength = 0;
				takeReport();
			}
		}
		if (mode == UsbMode.MODE_TLV) {
			takeFrames();
		}
	}

	private void takeReport() {
		int number = report[0] & 0xff;
		int count = report[1] & 0xff;
		// Report 0 starts a frame; if bytes are still held, that earlier frame lost its end.
		if (number == 0) {
			// a frame starts; what is left of the one before lost its end
			if (frameLength > 0) {
				fail(LOST_PACKAGE, frameLength);
			}
			resync = false;
		} else if (number != nextReport) {
			// the rest of a frame already failed is dropped quietly
			fail(LOST_PACKAGE, frameLength);
			return;
		}
		// Only 1..62 frame bytes fit in a report; another count drops the report and the frame so
		// far.
		if (count == 0 || count > UsbManagerAPI.REPORT_SIZE - 2) {
			fail(DATA_LENGTH_ERROR, frameLength);
			return;
		}
		append(report, 2, count);
		nextReport++;
		// A frame may be complete once this report's bytes are in.
		takeFrames();
	}

	private void takeFrames() {
		while (frameLength > 0) {
			if (frame[0] != UsbManagerAPI.STX) {
				// Drops everything before the next STX; with none, the whole buffer goes.
				int next = 1;
				while (next < frameLength && frame[next] != UsbManagerAPI.STX) {
					next++;
				}
				fail(STX_ERROR, next);
				continue;
			}
			// The header is not all here yet; wait for more bytes.
			if (frameLength < UsbManagerAPI.HEADER_LENGTH) {
				return;
			}
			if (frame[1] != UsbManagerAPI.VERSION) {
				fail(VERSION_ERROR, 1);
				continue;
			}
			int len = ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
			if (len > UsbManagerAPI.MAX_DATA_LENGTH) {
				// Drops one byte, so the search for STX restarts just past the rejected one.
				fail(LENGTH_ERROR, 1);
				continue;
			}
			int end = UsbManagerAPI.HEADER_LENGTH + len;
			// LRC is at end and ETX at end + 1; len 3 gives end 8, so 10 bytes are needed.
			if (frameLength < end + 2) {
				return;
			}
			if (frame[end] != UsbManagerAPI.lrc(frame, 1, end)) {
				fail(LRC_ERROR, 1);
				continue;
			}
			if (frame[end + 1] != UsbManagerAPI.ETX) {
				fail(ETX_ERROR, 1);
				continue;
			}
			byte type = frame[2];
			// Copied before drop shifts the buffer under it.
			byte[] data = Arrays.copyOfRange(frame, UsbManagerAPI.HEADER_LENGTH, end);
			drop(end + 2);
			resync = false;
			// Parser state is already updated, so the callback sees the frame removed.
			callback.onReceive(type, len, data);
		}
	}

	/**
	 * Reports the error unless one is already reported for this stretch, then drops count bytes;
	 * in HID mode the whole frame goes, as it came in its own reports.
	 */
	private void fail(int code, int count) {
		if (!resync) {
			Log.e("UsbParserThread", "frame error " + code);
			callback.onError(code);
		}
		resync = true;
		// In HID mode count is ignored; a frame is never resumed from its middle.
		drop(mode == UsbMode.MODE_HID ? frameLength : count);
	}

	private void append(byte[] data, int offset, int count) {
		if (frameLength + count > frame.length) {
			// Grows to at least double and never shrinks, so appends stay cheap.
			frame = Arrays.copyOf(frame, Math.max(frame.length * 2, frameLength + count));
		}
		System.arraycopy(data, offset, frame, frameLength, count);
		frameLength += count;
	}

	private void drop(int count) {
		// count must not exceed frameLength.
		System.arraycopy(frame, count, frame, 0, frameLength - count);
		frameLength -= count;
		if (frameLength == 0) {
			// With nothing held, the next report must be numbered 0.
			nextReport = 0;
		}
	}
}
