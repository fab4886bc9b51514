package com.landicorp.robert.comm.decode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * F2F decoder for square and sine signals. Edges are found with a hysteresis threshold that
 * follows the signal's peak; the time between edges is a half cell (two make a '1'), a full
 * cell ('0'), noise (too short, restarts the frame) or a gap (ends the burst). A burst is a run
 * of at least 8 '0's, then characters of start '1', 8 data bits LSB first, odd parity and stop
 * '0', then a '0' where the next start bit would be. One burst carries one frame.
 */
public class SquareDecode extends Decode {
	protected static final int THRESHOLD_MIN = 200;
	protected static final int PREAMBLE_ZEROS_MIN = 8;
	protected static final int FRAME_BYTES_MIN = 8;

	protected static final int STATE_HUNT = 0;
	protected static final int STATE_CHAR = 1;
	protected static final int STATE_NEXT = 2;

	protected double cellLen = 12;
	protected int peak = 0;
	protected int sign = 0;
	protected int sinceEdge = 0;
	protected boolean halfPending = false;

	protected int state = STATE_HUNT;
	protected int zeros = 0;
	protected int bitIndex = 0;
	protected int current = 0;
	protected int ones = 0;
	protected ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	protected List<byte[]> frames = new ArrayList<byte[]>();

	public SquareDecode() {
		Reset();
	}

	@Override
	public void Reset() {
		// 44100 / 3675 gives 12 samples per cell, so a half cell is 6.
		cellLen = (double) sampleRate / baudRate;
		peak = 0;
		sign = 0;
		sinceEdge = 0;
		restart();
	}

	@Override
	public List<byte[]> DecodeData(short[] pcm, int off, int len) {
		// A fresh list on every call, so a list already returned is never changed by a later call.
		frames = new ArrayList<byte[]>();
		for (int i = off; i < off + len; i++) {
			int x = pcm[i];
			// The peak decays by 1/1024 per sample unless a louder sample raises it, so the
			// threshold follows falling volume: to about 37% in 1024 samples. Below 1024, peak /
			// 1024 is 0 and the decay stops.
			peak = Math.max(Math.abs(x), peak - peak / 1024);
			// A quarter of the peak but never under 200, so quiet noise makes no edges.
			int thr = Math.max(THRESHOLD_MIN, peak / 4);
			// Between the thresholds the level holds: hysteresis.
			int level = x > thr ? 1 : (x < -thr ? -1 : sign);
			sinceEdge++;
			if (level != sign) {
				// The first edge after silence has no interval before it.
				if (sign != 0) {
					onInterval(sinceEdge);
				}
				sign = level;
				sinceEdge = 0;
			} else if (sign != 0 && sinceEdge > 3 * cellLen) {
				// silence: the burst is over and the next edge starts a new one
				endBurst();
				// Also keeps endBurst from firing again on every further silent sample.
				sign = 0;
			}
		}
		return frames;
	}

	protected void onInterval(int run) {
		// At 12 samples per cell: under 3 is noise, 3 to 8 a half cell, 9 to 18 a full cell, over
		// 18 a gap.
		if (run < 0.25 * cellLen) {
			restart();
		} else if (run < 0.75 * cellLen) {
			if (halfPending) {
				halfPending = false;
				onBit(1);
			} else {
				// A lone half cell waits for its partner.
				halfPending = true;
			}
		} else if (run <= 1.5 * cellLen) {
			if (halfPending) {
				// A full cell after an unpaired half breaks the code, so the frame restarts.
				restart();
			} else {
				onBit(0);
			}
		} else {
			endBurst();
		}
	}

	protected void onBit(int bit) {
		switch (state) {
		case STATE_HUNT:
			if (bit == 0) {
				zeros++;
			} else if (zeros >= PREAMBLE_ZEROS_MIN) {
				// A '1' after at least 8 '0's is the first start bit.
				startChar();
			} else {
				// A '1' that comes too early resets the count.
				zeros = 0;
			}
			break;
		case STATE_CHAR:
			if (bitIndex < 8) {
				current |= bit << bitIndex;
				ones += bit;
			} else if (bitIndex == 8) {
				// Odd parity: the data ones plus the parity bit must be odd.
				if (((ones + bit) & 1) == 0) {
					restart();
					return;
				}
			} else {
				// Bit 9 is the stop bit and must be '0'.
				if (bit != 0) {
					restart();
					return;
				}
				// A byte is kept only after both parity and stop pass.
				bytes.write(current);
				state = STATE_NEXT;
			}
			bitIndex++;
			break;
		default:
			// A '1' starts the next character; a '0' is the end marker after the last one.
			if (bit == 1) {
				startChar();
			} else {
				endBurst();
			}
			break;
		}
	}

	protected void startChar() {
		state = STATE_CHAR;
		bitIndex = 0;
		current = 0;
		ones = 0;
	}

	/**
	 * Hands on the bytes of a completely received burst and waits for the next one.
	 */
	protected void endBurst() {
		// Only a burst that ended just after a stop bit and holds at least 8 bytes counts; a
		// shorter one, or one cut off mid-character, is dropped.
		if (state == STATE_NEXT && bytes.size() >= FRAME_BYTES_MIN) {
			frames.add(bytes.toByteArray());
		}
		restart();
	}

	/**
	 * Resets the framing only; peak, level and edge timing carry on.
	 */
	protected void restart() {
		halfPending = false;
		state = STATE_HUNT;
		zeros = 0;
		bytes.reset();
	}
}
