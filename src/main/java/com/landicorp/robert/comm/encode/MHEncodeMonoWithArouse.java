package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * MH encoder: the square F2F burst preceded by an arouse tone that wakes the device, 50 ms of a
 * square wave at a quarter of the sample rate (too fast for the decoder, which takes it as
 * noise).
 */
public class MHEncodeMonoWithArouse extends SquareEncodeForProtocol {
	protected static final int AROUSE_MS = 50;

	public MHEncodeMonoWithArouse(CSetting setting) {
		super(setting);
	}

	protected int arouseLength() {
		// At 44100 Hz, 2205 samples.
		return sampleRate * AROUSE_MS / 1000;
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		return arouseLength() + super.LengthOfEncodeData(data);
	}

	@Override
	public int EncodeData(short[] buf, int off, byte[] data, int dataLen) {
		int arouse = arouseLength();
		for (int i = 0; i < arouse; i++) {
			// (i & 2) switches every 2 samples: a period of 4 samples, a quarter of the sample
			// rate, 11025 Hz at 44100.
			buf[off + i] = (short) ((i & 2) == 0 ? amplitude : -amplitude);
		}
		// The burst starts right after the tone, and its cells are timed from its own start.
		return arouse + super.EncodeData(buf, off + arouse, data, dataLen);
	}
}
