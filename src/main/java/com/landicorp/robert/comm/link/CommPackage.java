package com.landicorp.robert.comm.link;

/**
 * One wire frame: STX 0x02, type, number (2 bytes, high first), length (2 bytes, high first),
 * data, LRC, then ETX 0x03 for the last frame of a message or ETB 0x17 when more follow.
 */
public class CommPackage {
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ETB = 0x17;
	/**
	 * Bytes a frame carries besides its data.
	 */
	public static final int FRAME_OVERHEAD = 8;

	public static final int FRAME_SUCCESS = 0;
	public static final int FRAME_STX_ERROR = -1;
	public static final int FRAME_LENGTH_ERROR = -2;
	public static final int FRAME_TYPE_ERROR = -3;
	public static final int FRAME_LRC_ERROR = -4;
	public static final int FRAME_ETX_ERROR = -5;
	public static final int FRAME_NOT_OVER = -10;

	/**
	 * Every frame type: ACK, cancel, data, message, NAK, parameter, shutdown.
	 */
	public static final byte[] COMMPACKTYPE = { 65, 67, 68, 77, 78, 80, 83 };

	protected byte frameType = 0;
	protected short frameNumber = 0;
	protected short frameLength = 0;
	/**
	 * Never null, so the LRC and getPackData need no null check.
	 */
	protected byte[] frameData = new byte[0];
	protected byte frameLRC = 0;
	protected byte frameETX = ETX;
	protected int lastError = FRAME_SUCCESS;

	/**
	 * Builds a frame; null data gives an empty frame. The LRC is the single-frame LRC, which a
	 * packer replaces on the last frame of a longer message.
	 */
	public CommPackage(byte[] data, byte type, short frameNumber, boolean isLast) {
		this.frameData = (data == null ? new byte[0] : data);
		this.frameType = type;
		this.frameNumber = frameNumber;
		// The wire has 16 bits of length, so data must stay under 65536 bytes.
		this.frameLength = (short) frameData.length;
		this.frameETX = isLast ? ETX : ETB;
		// Computed after the fields above, which it covers.
		this.frameLRC = calcSingleFrameLRC();
		this.lastError = isLast ? FRAME_SUCCESS : FRAME_NOT_OVER;
	}

	/**
	 * Parses a received frame. GetLastError() then tells 0 for a final frame (its LRC may cover
	 * the whole message and is checked by the unpacker), -10 for a good non-final frame, and a
	 * negative FRAME_*_ERROR for a malformed one.
	 */
	public CommPackage(byte[] rawFrame) {
		lastError = parse(rawFrame);
	}

	protected int parse(byte[] raw) {
		// Checked first so the fixed header and trailer reads below stay in bounds.
		if (raw == null || raw.length < FRAME_OVERHEAD) {
			return FRAME_LENGTH_ERROR;
		}
		if (raw[0] != STX) {
			return FRAME_STX_ERROR;
		}
		frameType = raw[1];
		// Read before the type check, so a rejected frame still reports its number.
		frameNumber = (short) (((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF));
		if (!isKnownType(frameType)) {
			return FRAME_TYPE_ERROR;
		}
		int len = ((raw[4] & 0xFF) << 8) | (raw[5] & 0xFF);
		// Needs the data plus the 8 fixed bytes: len 3 needs 11. Bytes after ETX are ignored.
		if (len + FRAME_OVERHEAD > raw.length) {
			return FRAME_LENGTH_ERROR;
		}
		frameLength = (short) len;
		frameData = new byte[len];
		System.arraycopy(raw, 6, frameData, 0, len);
		frameLRC = raw[6 + len];
		frameETX = raw[7 + len];
		if (frameETX == ETX) {
			return FRAME_SUCCESS;
		}
		if (frameETX == ETB) {
			// A non-final frame carries its own LRC, so it can be checked here.
			return (calcSingleFrameLRC() == frameLRC) ? FRAME_NOT_OVER : FRAME_LRC_ERROR;
		}
		return FRAME_ETX_ERROR;
	}

	protected static boolean isKnownType(byte type) {
		for (byte t : COMMPACKTYPE) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	protected byte calcSingleFrameLRC() {
		// Covers type, both number bytes, both length bytes and the data; STX, ETX and the LRC
		// itself are left out.
		byte lrc = frameType;
		lrc ^= (byte) ((frameNumber >> 8) & 0xFF);
		lrc ^= (byte) (frameNumber & 0xFF);
		lrc ^= (byte) ((frameLength >> 8) & 0xFF);
		lrc ^= (byte) (frameLength & 0xFF);
		return (byte) (lrc ^ CalcLRC(frameData, 0, frameData.length));
	}

	/**
	 * XOR of data[off..off+len); 0 for null data.
	 */
	public static byte CalcLRC(byte[] data, int off, int len) {
		byte lrc = 0;
		if (data != null) {
			// off + len must not pass data.length.
			for (int i = off; i < off + len; i++) {
				lrc ^= data[i];
			}
		}
		return lrc;
	}

	/**
	 * The serialized frame as it goes on the wire.
	 */
	public byte[] getPackData() {
		byte[] pack = new byte[frameData.length + FRAME_OVERHEAD];
		pack[0] = STX;
		pack[1] = frameType;
		pack[2] = (byte) ((frameNumber >> 8) & 0xFF);
		pack[3] = (byte) (frameNumber & 0xFF);
		// The length bytes come from the data array, not from frameLength.
		pack[4] = (byte) ((frameData.length >> 8) & 0xFF);
		pack[5] = (byte) (frameData.length & 0xFF);
		System.arraycopy(frameData, 0, pack, 6, frameData.length);
		pack[6 + frameData.length] = frameLRC;
		pack[7 + frameData.length] = frameETX;
		return pack;
	}

	public byte getFrameType() {
		return frameType;
	}

	public short getFrameNumber() {
		return frameNumber;
	}

	public short getFrameLength() {
		return frameLength;
	}

	/**
	 * The array itself, not a copy; changing it changes the frame.
	 */
	public byte[] getFrameData() {
		return frameData;
	}

	public byte getFrameLRC() {
		return frameLRC;
	}

	/**
	 * Lets a packer put the message LRC on the last frame; no other field changes.
	 */
	public void setFrameLRC(byte lrc) {
		this.frameLRC = lrc;
	}

	public byte getETX() {
		return frameETX;
	}

	public int GetLastError() {
		return lastError;
	}

	@Override
	public String toString() {
		return "CommPackage { type = " + frameType + " number = " + frameNumber + " length = " + frameLength
				+ " ETX = " + frameETX + " error = " + lastError + " }";
	}
}
