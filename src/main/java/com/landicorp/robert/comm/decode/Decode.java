package com.landicorp.robert.comm.decode;

import java.util.List;

/**
 * Streaming decoder of the received signal: keeps its state from one buffer to the next and
 * hands back every frame completed in a buffer.
 */
public abstract class Decode {
	/**
	 * The defaults give 12 samples per cell: 44100 / 3675.
	 */
	protected int sampleRate = 44100;
	protected int baudRate = 3675;

	/**
	 * Sets the record sample rate and the baud rate of the received signal, and resets.
	 */
	public void SetParam(int sampleRate, int baudRate) {
		this.sampleRate = sampleRate;
		this.baudRate = baudRate;
		// Subclasses derive their timing from the rates in Reset, so it must follow the change.
		Reset();
	}

	public abstract void Reset();

	/**
	 * Decodes pcm[off..off+len) and returns the frames completed in it, oldest first.
	 */
	public abstract List<byte[]> DecodeData(short[] pcm, int off, int len);
}
