package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * One frame on the wire: STX, type, number, length, data, LRC, ETX, and an optional extension
 * sent after ETX.
 */
public class CommFrame {
	private byte stx;
	private byte frameType;
	private int frameNumber;
	private short frameLength;
	private List<Byte> frameData;
	private byte frameLRC;
	private byte etx;
	private List<Byte> frameExtension;

	public void setSTX(byte stx) {
		this.stx = stx;
	}

	public byte getFrameType() {
		return frameType;
	}

	public void setFrameType(byte frameType) {
		this.frameType = frameType;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public short getFrameLength() {
		return frameLength;
	}

	public void setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	public List<Byte> getFrameData() {
		return frameData;
	}

	public void setFrameData(List<Byte> frameData) {
		this.frameData = frameData;
	}

	public byte getFrameLRC() {
		return frameLRC;
	}

	public void setFrameLRC(byte frameLRC) {
		this.frameLRC = frameLRC;
	}

	public byte getETX() {
		return etx;
	}

	public void setETX(byte etx) {
		this.etx = etx;
	}

	public void setFrameExtension(List<Byte> frameExtension) {
		this.frameExtension = frameExtension;
	}

	/**
	 * The frame as sent: STX, type, number high and low, length high and low, data, LRC, ETX,
	 * then the extension when there is one.
	 */
	public byte[] toByteArray() {
		// Null data or extension counts as empty.
		int dataSize = frameData == null ? 0 : frameData.size();
		int extSize = frameExtension == null ? 0 : frameExtension.size();
		// 8 fixed bytes: STX, type, 2 of number, 2 of length, LRC, ETX. Example: 3 data bytes and
		// no extension give 11 bytes.
		byte[] bytes = new byte[8 + dataSize + extSize];
		bytes[0] = stx;
		bytes[1] = frameType;
		// Only the low 16 bits of the number go out.
		bytes[2] = (byte) (frameNumber >> 8);
		bytes[3] = (byte) frameNumber;
		// The length field is written from frameLength, not from the data size; the two must agree
		// or the receiver reads the wrong span.
		bytes[4] = (byte) (frameLength >> 8);
		bytes[5] = (byte) frameLength;
		for (int i = 0; i < dataSize; i++) {
			bytes[6 + i] = frameData.get(i);
		}
		bytes[6 + dataSize] = frameLRC;
		bytes[7 + dataSize] = etx;
		for (int i = 0; i < extSize; i++) {
			bytes[8 + dataSize + i] = frameExtension.get(i);
		}
		return bytes;
	}
}
