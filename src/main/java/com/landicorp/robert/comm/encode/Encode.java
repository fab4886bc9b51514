package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

import java.util.Arrays;

/**
 * F2F encoder. The level flips at the start of every bit cell and once more in the middle of a
 * '1'. A frame is sent as one burst: 40 cells of '0', then per byte a start '1', 8 data bits
 * LSB first, odd parity and a stop '0' (11 cells), then 6 cells of '0'. Cells are
 * sampleRate / baudRate samples long, a fraction in general; cell k covers the samples from
 * round(k * spb) to round((k + 1) * spb).
 */
public abstract class Encode {
	public static final int PREAMBLE_CELLS = 40;
	public static final int POSTAMBLE_CELLS = 6;
	public static final int CELLS_PER_BYTE = 11;

	protected int sampleRate = 44100;
	protected int baudRate = 3675;
	protected short amplitude = Short.MAX_VALUE;

	public Encode(CSetting setting) {
		sampleRate = setting.getPlaySampleRate();
		baudRate = setting.getPlayBaudRate();
		float volume = setting.getPlayVolume();
		// A volume above 1, zero or negative plays at full level.
		if (volume > 1 || volume <= 0) {
			volume = 1;
		}
		// Example: volume 0.5 gives 16384.
		amplitude = (short) Math.round(Short.MAX_VALUE * volume);
	}

	/**
	 * Exact number of samples EncodeData writes for data.
	 */
	public int LengthOfEncodeData(byte[] data) {
		return burstLength(data.length);
	}

	protected int burstLength(int dataLen) {
		// Example at 12 samples per cell: 3 bytes give 40 + 33 + 6 = 79 cells, 948 samples.
		return cellStart(PREAMBLE_CELLS + CELLS_PER_BYTE * dataLen + POSTAMBLE_CELLS);
	}

	/**
	 * First sample of half cell h (cell h / 2), rounded to the nearest sample.
	 */
	protected int halfCellStart(long h) {
		// Adding baudRate before dividing by 2 * baudRate rounds to nearest: at 44100 / 4800 a
		// half cell is 4.59 samples and h = 1 gives 5. Longs keep h * sampleRate from overflowing.
		return (int) ((h * sampleRate + baudRate) / (2L * baudRate));
	}

	protected int cellStart(long k) {
		return halfCellStart(2 * k);
	}

	public int EncodeMuteStream(short[] buf, int off, int len) {
		Arrays.fill(buf, off, off + len, (short) 0);
		return len;
	}

	/**
	 * buf needs LengthOfEncodeData(data) samples from off when dataLen equals data.length.
	 */
	public int EncodeData(short[] buf, int off, byte[] data, int dataLen) {
		int cell = 0;
		// Starts at -1 so that the first cell, which flips, begins at +1.
		int level = -1;
		for (int i = 0; i < PREAMBLE_CELLS; i++) {
			level = encodeCell(buf, off, cell++, 0, level);
		}
		for (int n = 0; n < dataLen; n++) {
			int b = data[n] & 0xFF;
			level = encodeCell(buf, off, cell++, 1, level);
			for (int i = 0; i < 8; i++) {
				level = encodeCell(buf, off, cell++, (b >> i) & 1, level);
			}
			// Odd parity: this bit makes the count of ones odd.
			level = encodeCell(buf, off, cell++, (Integer.bitCount(b) & 1) ^ 1, level);
			level = encodeCell(buf, off, cell++, 0, level);
		}
		for (int i = 0; i < POSTAMBLE_CELLS; i++) {
			level = encodeCell(buf, off, cell++, 0, level);
		}
		// Equals burstLength(dataLen), so the return matches LengthOfEncodeData.
		return cellStart(cell);
	}

	/**
	 * Writes one cell and returns the level it ends on.
	 */
	protected int encodeCell(short[] buf, int off, int cell, int bit, int level) {
		// Both ends come from the absolute cell index, so rounding never builds up across cells.
		int start = cellStart(cell);
		int end = cellStart(cell + 1);
		level = -level;
		if (bit == 0) {
			EncodeLevel(buf, off + start, end - start, level);
		} else {
			int mid = halfCellStart(2L * cell + 1);
			EncodeLevel(buf, off + start, mid - start, level);
			level = -level;
			EncodeLevel(buf, off + mid, end - mid, level);
		}
		return level;
	}

	/**
	 * Writes len samples of one level (+1 or -1) between two flips.
	 */
	protected abstract void EncodeLevel(short[] buf, int off, int len, int level);
}
