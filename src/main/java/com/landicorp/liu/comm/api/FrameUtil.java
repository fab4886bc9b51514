/*
 * Builds and parses serial frames made of STX 0x02, a type byte, a 16-bit frame number, a 16-bit
 * length, the data, an XOR checksum and an end byte. It also converts bytes to and from 11-bit
 * serial bit groups. All state is static and shared: the protocol selector, the fragment size, the
 * send and receive counters, a ten-byte extension list, a queue of received intermediate
 * fragments, and a flag saying whether the first data frame of a session is still awaited. init
 * must run before packing, because it sets the protocol and fills the extension list. PackFrame
 * and UnPackFrame branch on the protocol, where protocol 1 splits payloads into 0x17-terminated
 * fragments followed by a final 0x03 frame whose checksum spans the whole payload, while the
 * Bluetooth pair handles single 0x03 frames read straight from a stream.
 */
package com.landicorp.liu.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Every member is static, so all callers share one set of counters and one fragment queue, and
 * this class takes no locks around them.
 */
public class FrameUtil {
	public static final String DEBUG_TAG = "FRAMEUTIL";

	/**
	 * Returned by UnPackFrame when a whole frame or a reassembled payload is ready in the caller's
	 * CommData.
	 */
	public static final int SUCCESS = 0;
	/**
	 * Step added to the send counter per packet. PackFrame in protocol 1 adds it once before
	 * numbering the fragments, and PackBluetoothFrame adds it after each frame. Example: a counter
	 * of 16 gives 24.
	 */
	public static final short FRAME_NUMBER_INCRESE_FACTOR = 8;
	// 帧错误
	// 帧错误--错误类型
	public static final int FRAME_STX_ERROR = -1;
	/**
	 * Negative frame codes are returned by UnPackFrame and set as the error type on the
	 * FrameParseException thrown by UnPackBluetoothFrame.
	 */
	public static final int FRAME_LENGTH_ERROR = -2;
	public static final int FRAME_TYPE_ERROR = -3;
	public static final int FRAME_LRC_ERROR = -4;
	public static final int FRAME_ETX_ERROR = -5;

	/**
	 * UnPackFrame returns this in place of a length, checksum or end-byte error when the type byte
	 * is 'M'. The int-array Bit2Frame returns it when the failing group starts before bit 50,
	 * which covers the groups at bit offsets 0, 11, 22, 33 and 44.
	 */
	public static final int FRAME_IGNORE_ERROR = -11;

	/**
	 * Returned when a protocol-1 fragment number is neither the expected one nor a repeat. Also
	 * thrown by UnPackBluetoothFrame when the number's high bit is set.
	 */
	public static final int FRAME_NUMBER_ERROR = -12;

	/**
	 * Result of UnPackFrame when the protocol selector is neither 0 nor 1.
	 */
	public static final int FRAME_PROTOCOL_ERROR = -13;

	public static final int FRAME_DATA_ERROR = -14;

	/**
	 * Positive result: an intermediate 0x17 fragment was checked and queued, and the caller must
	 * keep feeding frames until the 0x03 frame arrives.
	 */
	public static final int FRAME_NOT_OVER = 1;

	/**
	 * Positive result for a frame that repeats a number already accepted. Its data is not queued.
	 */
	public static final int FRAME_REPEAT = 11;
	public static final int FRAME_SUB = 12;

	// 比特错误
	// 比特错误--错误类型
	public static final int BIT_LENGTH_ERROR = -6;
	/**
	 * Bit error codes come from the Bit2Frame overloads. This one is returned only by the String
	 * overload, for any character other than '0' or '1'.
	 */
	public static final int BIT_INVAILEDCHAR_ERROR = -7;
	public static final int BIT_STX_ERROR = -8;
	public static final int BIT_LRC_ERROR = -9;
	public static final int BIT_ETX_ERROR = -10;
	public static final int BIT_INVALID_DATA = -11;

	/**
	 * Payload bytes per fragment in protocol 1. It must be above zero before packing a non-empty
	 * payload, because each pass of the split loop takes at most this many bytes.
	 */
	private static int maxFrameSize = 0;

	/**
	 * The counters hold unsigned 16-bit values from 0 to 65535, since their setters mask with
	 * 0xFFFF. The send counter is the last number issued or acknowledged, and the receive counter
	 * is the next data frame number expected.
	 */
	private static int sendFrameNumber = 0;
	private static int recvFrameNumber = 0;

	/**
	 * A value of 0 selects single frames with the fixed number 0x5A5A, and 1 selects numbered,
	 * fragmented frames. Any other value makes PackFrame return null and UnPackFrame return
	 * FRAME_PROTOCOL_ERROR.
	 */
	private static byte commProtocol = 0;

	/**
	 * Filled by init with ten 0x05 bytes and attached to every frame PackFrame builds. It stays
	 * empty until init runs.
	 */
	private static final List<Byte> frameExtension = new ArrayList<Byte>();

	/**
	 * Holds accepted 0x17 fragments of one protocol-1 packet until its 0x03 frame is processed.
	 * The final-frame paths of UnPackFrame clear it, and so does protocol-0 PackFrame for types
	 * other than 'A' and 'N'.
	 */
	private static Queue<CommFrame> frameQueue = new LinkedList<CommFrame>();

	/**
	 * While true, a protocol-1 'D' frame is accepted whatever its number, and the receive counter
	 * is set to that number plus one. It turns false once such a frame passes its checksum.
	 */
	private static boolean recvDataFlag = true;

	/**
	 * Records the number of the first data frame accepted after the flag is re-armed.
	 * resetRecvDataFlag sets it back to 0.
	 */
	private static int resetFrameNumber = 0;

	/**
	 * The extension list is cleared before refilling, so repeated calls keep it at exactly ten
	 * bytes. Counter arguments are shorts, so -1 is stored as 65535.
	 */
	public static void init(int maxFrameSize, short sendFrameNumber,
			short recvFrameNumber, byte commProtocol) {
		setMaxFrameSize(maxFrameSize);
		setSendFrameNumber(sendFrameNumber);
		setRecvFrameNumber(recvFrameNumber);
		setCommProtocol(commProtocol);

		frameExtension.clear();
		for (int i = 0; i < 10; i++) {
			frameExtension.add((byte) 0x05);
		}
	}

	public static void setCommProtocol(byte commProtocol) {
		FrameUtil.commProtocol = commProtocol;
	}

	public static byte getCommProtocol() {
		return FrameUtil.commProtocol;
	}

	public static void setMaxFrameSize(int maxFrameSize) {
		FrameUtil.maxFrameSize = maxFrameSize;
	}

	public static int getMaxFrameSize() {
		return FrameUtil.maxFrameSize;
	}

	public static int getSendFrameNumber() {
		return FrameUtil.sendFrameNumber;
	}

	public static void setSendFrameNumber(short sendFrameNumber) {
		// The mask keeps the stored counter in 0..65535. Example: (short) 0x8001 becomes 32769
		// instead of a negative int.
		FrameUtil.sendFrameNumber = sendFrameNumber & 0xFFFF;
	}

	public static int getRecvFrameNumber() {
		return FrameUtil.recvFrameNumber;
	}

	/**
	 * Private, so outside this class only init can set the receive counter. UnPackFrame moves it
	 * forward after accepted data frames.
	 */
	private static void setRecvFrameNumber(short recvFrameNumber) {
		FrameUtil.recvFrameNumber = recvFrameNumber & 0xFFFF;
	}

	/**
	 * Call at the start of a new receive session so the next data frame is accepted without a
	 * number check.
	 */
	public static void resetRecvDataFlag() {
		FrameUtil.recvDataFlag = true;
		FrameUtil.resetFrameNumber = 0;
	}

	public static boolean getRecvDataFlag() {
		return FrameUtil.recvDataFlag;
	}

	/**
	 * Returns the frames to send for one CommData. Protocol 0 always yields one frame, and
	 * protocol 1 yields one or more. It returns null for an unknown protocol, for an unknown type
	 * under protocol 1, and under protocol 0 for types A, N, C or S that carry data.
	 */
	public static List<CommFrame> PackFrame(CommData audiodata) {

		List<CommFrame> frameList = new ArrayList<CommFrame>();
		if (getCommProtocol() == 0) {
			BluetoothLog.w("FrameUtil", "old protocol");
			short length = 0;// 通讯包总长度
			byte commFrameType = audiodata.getType();
			// Every protocol-0 frame carries 0x5A5A, and the number still enters the checksum.
			short frameNumber = (short) 0x5A5A;
			byte frameLRC = 0;
			// Under protocol 0 a type not listed here skips the switch with length 0, and a frame
			// is still built for it.
			switch (commFrameType) {
			case 'D':// 如果是二进制包
				if (audiodata.getData() != null) {
					length = (short) (audiodata.getData().size());
				}
				BluetoothLog.w("FRAMEUTIL", "PackFrame Data Lenght=" + length);
				break;
			case 'A':
			case 'N':
				length = 0x0;
				BluetoothLog.w("FRAMEUTIL", "PackFrame Command");
				if (audiodata.getData() != null) {
					BluetoothLog.e("FRAMEUTIL", "Data and type not match");
					return null;
				}
				break;
			case 'C':
				length = 0x0;
				BluetoothLog.w("FRAMEUTIL", "PackFrame Cancel");
				if (audiodata.getData() != null) {
					BluetoothLog.e("FRAMEUTIL", "Data and type not match");
					return null;
				}
				break;
			case 'S':
				length = 0x0;
				BluetoothLog.w("FRAMEUTIL", "PackFrame ShutDown");
				if (audiodata.getData() != null) {
					BluetoothLog.e("FRAMEUTIL", "Data and type not match");
					return null;
				}
				break;
			case 'P':
				if (audiodata.getData() != null) {
					length = (short) (audiodata.getData().size());
				}
				BluetoothLog.w("FRAMEUTIL", "PackFrame Paramater Length="
						+ length);
				break;
			}

			// Any type other than an acknowledgement ('A' or 'N') drops fragments still queued
			// from an incomplete received packet.
			if (commFrameType != 'A' && commFrameType != 'N') {
				BluetoothLog.e("LRC", "Clear Frame Queue");
				frameQueue.clear();
			}
			CommFrame commFrame = new CommFrame();
			commFrame.setSTX((byte) 0x2);
			commFrame.setFrameType(commFrameType);
			// The checksum is the XOR of the type, both number bytes, both length bytes and every
			// data byte; STX and ETX are excluded. Example: type 'C' (0x43), number 0x5A5A, length
			// 0 gives 0x43.
			frameLRC ^= commFrameType;
			commFrame.setFrameNumber(frameNumber);
			frameLRC ^= (byte) ((frameNumber >> 8) & 0xFF);
			frameLRC ^= (byte) (frameNumber & 0xFF);
			commFrame.setFrameLength(length);
			frameLRC ^= (byte) ((length >> 8) & 0xFF);
			frameLRC ^= (byte) (length & 0xFF);

			commFrame.setFrameData(audiodata.getData());
			if (audiodata.getData() != null) {
				for (int m = 0; m < audiodata.getData().size(); m++) {
					frameLRC ^= audiodata.getData().get(m);
				}
			}
			commFrame.setFrameLRC(frameLRC);
			commFrame.setETX((byte) 0x3);
			commFrame.setFrameExtension(frameExtension);
			frameList.add(commFrame);
		} else if (getCommProtocol() == 1) {
			BluetoothLog.w("FrameUtil", "new protocol");
			List<Byte> data = null;// 二进制数据
			int providIndex = 0;
			short length = 0;// 通讯包总长度
			byte commFrameType = audiodata.getType();

			// The counter advances before numbering, so the first fragment takes the new value.
			// Example: a send counter of 16 stores 24 and numbers the fragments 24, 25, 26 and so
			// on. Only the head number is written back to the counter.
			int protocolNum = FRAME_NUMBER_INCRESE_FACTOR;
			int frameNum = (short) (protocolNum + getSendFrameNumber());
			int headFrameNum = frameNum;
			setSendFrameNumber((short) frameNum);
			BluetoothLog.e("LRC", "firstFrameNum = " + headFrameNum);

			switch (commFrameType) {
			case 'D':// 如果是二进制包
				if (audiodata.getData() != null) {
					length = (short) audiodata.getData().size();
				}
				BluetoothLog.w("FRAMEUTIL", "PackFrame DATA Length=" + length);
				break;
			case 'A':
			case 'N':
				BluetoothLog.e("LRC", "=============ACK/NAK=============");
				length = 0x0;
				// 应答帧使用接收帧号
				frameNum = (short) getRecvFrameNumber();
				headFrameNum = frameNum;
				BluetoothLog.w("FRAMEUTIL", "PackFrame Command");
				break;
			case 'S':
				BluetoothLog.w("LRC", "++ sendFrameNum(S) = "
						+ getSendFrameNumber());
				length = 0x0;
				BluetoothLog.w("FRAMEUTIL", "PackFrame ShutDown");
				break;
			case 'P':
				if (audiodata.getData() != null) {
					length = (short) (audiodata.getData().size());
				}
				BluetoothLog.w("FRAMEUTIL", "PackFrame Paramater Lenght="
						+ length);
				break;
			case 'C':
				length = 0x0;
				BluetoothLog.w("LRC", "++ sendFrameNum(C) = "
						+ getSendFrameNumber());
				BluetoothLog.w("FRAMEUTIL", "PackFrame Cancel");
				break;
			// Type 'M' and any other unlisted type cannot be packed under protocol 1.
			default:
				return null;
			}
			int lengthTemp = length;
			BluetoothLog.w("FRAMEUTIL", "before pack data remainderLen:"
					+ lengthTemp);
			// The do-while emits at least one frame even for a zero-length payload. Example: 300
			// bytes with a fragment size of 128 split as 128, 128 and 44 while lengthTemp goes
			// 300, 172, 44, 0. Each slice is a subList view of the caller's data.
			do {

				if (lengthTemp > 0) {
					if (lengthTemp - getMaxFrameSize() >= 0) {
						data = audiodata.getData().subList(providIndex,
								providIndex + getMaxFrameSize());
						providIndex += data.size();
					} else {
						data = audiodata.getData().subList(providIndex,
								providIndex + lengthTemp);
						providIndex += data.size();
					}
					lengthTemp -= data.size();
				} else {
					data = null;
				}
				BluetoothLog.w("FRAMEUTIL", "remainder data length:"
						+ lengthTemp);
				CommFrame commFrame = new CommFrame();
				commFrame.setSTX((byte) 0x2);
				commFrame.setFrameType(commFrameType);
				commFrame.setFrameNumber(frameNum);
				frameNum++;
				if (data != null) {
					commFrame.setFrameLength((short) data.size());
				} else {
					commFrame.setFrameLength((short) 0);
				}
				commFrame.setFrameData(data);
				// Every fragment starts out ending in 0x17. After the loop only the last one is
				// switched to 0x03.
				commFrame.setETX((byte) 0x17);
				commFrame.setFrameExtension(frameExtension);
				BluetoothLog.w("LRC", "======SUB LRC=====");
				// Each fragment's own checksum covers its header and its slice only. It is kept
				// for intermediate fragments and replaced on the last one below.
				byte lrc = 0;
				lrc ^= commFrame.getFrameType();
				BluetoothLog.w("LRC", "LRC ^ Type:" + commFrameType + " LRC ="
						+ lrc);
				lrc ^= (byte) (commFrame.getFrameNumber() >> 8 & 0xFF);
				BluetoothLog.w("LRC",
						"LRC ^ Num:"
								+ (byte) (commFrame.getFrameNumber() >> 8 & 0xFF)
								+ " LRC =" + lrc);
				lrc ^= (byte) (commFrame.getFrameNumber() & 0xFF);
				BluetoothLog.w("LRC",
						"LRC ^ Num:" + (byte) (commFrame.getFrameNumber() & 0xFF)
								+ " LRC =" + lrc);
				lrc ^= (byte) (commFrame.getFrameLength() >> 8 & 0xFF);
				BluetoothLog
						.w("LRC",
								"LRC ^ Type:"
										+ (byte) (commFrame.getFrameLength() >> 8 & 0xFF)
										+ " LRC =" + lrc);
				lrc ^= (byte) (commFrame.getFrameLength() & 0xFF);
				BluetoothLog
						.w("LRC",
								"LRC ^ Type:"
										+ (byte) (commFrame.getFrameLength() & 0xFF)
										+ " LRC =" + lrc);
				if (commFrame.getFrameData() != null) {
					BluetoothLog.w(
							"FRAMEUTIL",
							"commFrame:byteSize = ["
									+ commFrame.getFrameData().size() + "]");

					for (int m = 0; m < commFrame.getFrameData().size(); m++) {
						lrc ^= commFrame.getFrameData().get(m);
					}
				}
				BluetoothLog.w("LRC", "LRC = " + lrc);
				commFrame.setFrameLRC(lrc);
				BluetoothLog.e("FRAMEUTIL", "send framNumber:"
						+ getSendFrameNumber()
						+ " except receive framNumber:"
						+ (byte) (getSendFrameNumber() + 1));

				frameList.add(commFrame);
			} while (lengthTemp > 0);

			frameList.get(frameList.size() - 1).setETX((byte) 0x03);

			// 最后一帧的校验码覆盖整包数据
			BluetoothLog.w("LRC", "======LRC=====");
			// The last frame's checksum is computed as if the packet were one frame: the head
			// number, the total length and all payload bytes. UnPackFrame rebuilds the same value
			// from the first queued fragment. With a single fragment it equals that fragment's own
			// checksum.
			byte frameLRC = 0;
			frameLRC ^= commFrameType;
			BluetoothLog.w("LRC", "LRC ^ " + commFrameType + " LRC =" + frameLRC);
			frameLRC ^= (byte) (headFrameNum >> 8 & 0xFF);
			BluetoothLog.w("LRC",
					"LRC ^ framNumber:"
							+ (byte) (headFrameNum >> 8 & 0xFF) + " LRC ="
							+ frameLRC);
			frameLRC ^= (byte) (headFrameNum & 0xFF);
			BluetoothLog.w("LRC",
					"LRC ^ framNumber:" + (byte) (headFrameNum & 0xFF)
							+ " LRC =" + frameLRC);
			frameLRC ^= (byte) (length >> 8 & 0xFF);
			BluetoothLog.w("LRC",
					"LRC ^ len:" + (byte) (length >> 8 & 0xFF) + " LRC =" + frameLRC);
			frameLRC ^= (byte) (length & 0xFF);
			BluetoothLog.w("LRC",
					"LRC ^len:" + (byte) (length & 0xFF) + " LRC =" + frameLRC);
			// When the data is null the length is 0, so the loop never reads it.
			for (int m = 0; m < length; m++) {
				frameLRC ^= audiodata.getData().get(m);
			}
			BluetoothLog.w("LRC", "LRC = " + frameLRC);

			frameList.get(frameList.size() - 1).setFrameLRC(frameLRC);

		} else {
			frameList = null;
		}
		return frameList;
	}

	/**
	 * Parses one complete frame laid out as STX at index 0, type at 1, number at 2-3, length at
	 * 4-5, data from 6, then the checksum and end byte, so the size must be length + 8. It fills
	 * frameAudioData and returns SUCCESS, FRAME_NOT_OVER, FRAME_REPEAT or a negative code. Under
	 * protocol 1 it also updates the counters and the fragment queue.
	 */
	public static int UnPackFrame(List<Byte> packlist, CommData frameAudioData) {
		if (getCommProtocol() == 0) {

			byte type = 0;// 包的类型
			short length = 0;// 二进制包长度
			byte lrc = 0;// 校验码
			byte ETX;// 结束码
			List<Byte> data = null;// 二进制数据

			int offset = 0;
			// Only two bytes are needed to read STX and type. The eight-byte minimum is checked
			// after the type so that a short 'M' frame can be reported as ignorable.
			if (packlist.size() < 2) {
				return FRAME_LENGTH_ERROR;
			}

			// 验证STX
			if (0x02 != packlist.get(offset++)) {
				return FRAME_STX_ERROR;
			}

			// 验证type
			type = packlist.get(offset++);
			if ((type != 'A') && (type != 'D')
					&& (type != 'P')
					&& (type != 'C')
					&& (type != 'S')
					&& (type != 'M')
					&& (type != 'N')) {
				return FRAME_TYPE_ERROR;
			}

			// 验证长度
			lrc ^= type;
			if ((packlist.size() < 8)) {
				if (type == 'M') {
					return FRAME_IGNORE_ERROR;
				}
				return FRAME_LENGTH_ERROR;
			}
			// 帧号只参与校验
			lrc ^= packlist.get(offset++);
			lrc ^= packlist.get(offset++);
			lrc ^= packlist.get(offset);
			// The high length byte is sign-extended, so a byte of 0x80 or more gives a negative
			// length that fails the size comparison. Example: bytes 0x00 0x05 give 5, so the frame
			// must be 13 bytes.
			length = (short) ((packlist.get(offset++)) << 8);
			lrc ^= packlist.get(offset);
			length |= packlist.get(offset++) & 0xFF;

			BluetoothLog.w(DEBUG_TAG, "length" + length);

			// Control types must declare length 0. Every other type must declare exactly the bytes
			// between the header and the trailer.
			if (((type == 'A') || (type == 'C')
					|| (type == 'S') || type == 'N')) {
				if (length != 0) {
					if (type == 'M') {
						BluetoothLog.e(DEBUG_TAG,
								"type is MESSAGE,ignore the error");
						return FRAME_IGNORE_ERROR;
					}
					return FRAME_LENGTH_ERROR;
				}
			} else if (length != packlist.size() - 8) {
				if (type == 'M') {
					BluetoothLog.e(DEBUG_TAG,
							"type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
				BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE=" + packlist.size()
						+ "Length=" + length);
				return FRAME_LENGTH_ERROR;
			}

			data = new ArrayList<Byte>();

			// 计算数据段LRC
			for (; offset < length + 6; offset++) {
				lrc ^= packlist.get(offset);
				data.add(packlist.get(offset));
			}

			// 进行校验
			if (lrc != packlist.get(offset++)) {
				if (type == 'M') {
					BluetoothLog.e(DEBUG_TAG,
							"type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
				return FRAME_LRC_ERROR;
			}

			// 校验结束TAG
			ETX = packlist.get(offset++);
			if (0x03 != ETX) {
				if (type == 'M') {
					BluetoothLog.e(DEBUG_TAG,
							"type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
				return FRAME_ETX_ERROR;
			}

			// Types D, P and M keep the parsed data. C, S, A and N hand back null data.
			if (type == 'D') {
				BluetoothLog.w(DEBUG_TAG, "Receive Data");
				frameAudioData.setType(type);

				frameAudioData.setData(data);
			} else if (type == 'C') {
				BluetoothLog.w(DEBUG_TAG, "Receive Cancel");
				frameAudioData.setType(type);

				frameAudioData.setData(null);
			} else if (type == 'S') {
				BluetoothLog.w(DEBUG_TAG, "Receive ShutDown");
				frameAudioData.setType(type);

				frameAudioData.setData(null);
			} else if ((type == 'A')
					|| (type == 'N')) {
				BluetoothLog.w(DEBUG_TAG, "Receive Command or NAK");
				frameAudioData.setType(type);

				frameAudioData.setData(null);
			} else if (type == 'P') {
				BluetoothLog.w(DEBUG_TAG, "Receive Paramater");
				frameAudioData.setType(type);

				frameAudioData.setData(data);
			} else if (type == 'M') {
				BluetoothLog.w(DEBUG_TAG, "Receive Message");
				frameAudioData.setType(type);

				frameAudioData.setData(data);
			} else {
				// 其他类型需求
				frameAudioData.setType(type);

				frameAudioData.setData(data);
			}
			return SUCCESS;
		} else if (getCommProtocol() == 1) {
			byte type = 0;// 包的类型
			short length = 0;// 二进制包长度
			int frameNumber = 0;
			byte recvLRC;// 收到的校验码
			byte calcLRC = 0;// 自己计算出来的校验字符
			List<Byte> data = null;// 二进制数据

			// Bit 0 of flag asks for a send-counter update and bit 1 for a receive-counter update.
			// Both are applied only after the checksum passes, so a corrupt frame leaves the
			// counters unchanged.
			int flag = 0;
			int offset = 0;
			boolean canUseData = false;
			boolean isResend = false;
			short newSendFrameNumber = 0;
			short newRecvFrameNumber = 0;

			CommFrame commFrame = new CommFrame();
			// 验证协议
			if (packlist.size() < 2) {
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
				return FRAME_LENGTH_ERROR;
			}

			if (0x02 != packlist.get(offset++)) {
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
				return FRAME_STX_ERROR;
			}
			commFrame.setSTX((byte) 0x02);

			type = packlist.get(offset++);
			if ((type != 'A') && (type != 'D')
					&& (type != 'P')
					&& (type != 'C')
					&& (type != 'S')
					&& (type != 'M')
					&& (type != 'N')) {
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
				return FRAME_TYPE_ERROR;
			}
			commFrame.setFrameType(type);

			if ((packlist.size() < 8)) {
				if (type == 'M') {
					BluetoothLog.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
					return FRAME_IGNORE_ERROR;
				}
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
				return FRAME_LENGTH_ERROR;
			}

			// The frame number is assembled as an unsigned value from 0 to 65535.
			frameNumber = (packlist.get(offset++) << 8) & 0xff00;
			frameNumber |= packlist.get(offset++) & 0xff;
			BluetoothLog.e(DEBUG_TAG, "current FrameNumber:" + frameNumber
					+ " expect FrameNumber:" + getRecvFrameNumber());

			/*
			 * 判断这是一个新帧还是重发帧
			 */

			if ('A' == type) {
				// An 'A' frame is new only when its number is exactly one above the send counter,
				// with 16-bit wrap through the short cast. Example: with the counter at 24, an ack
				// of 25 is accepted and 25 becomes the counter, an ack of 24 is a repeat, and
				// anything else is wrong.
				if ((short) (frameNumber - getSendFrameNumber()) == 1) {
					canUseData = true;
					flag = 1;
					newSendFrameNumber = (short) frameNumber;
				} else if ((short) (getSendFrameNumber() - frameNumber) == 0) {
					isResend = true;
					BluetoothLog.e(DEBUG_TAG, "接收重发应答帧..."
							+ "接收到的 frame = " + frameNumber + " 保存的sendframe = "
							+ getSendFrameNumber());
				} else {
					BluetoothLog.e(DEBUG_TAG, "接收错误应答帧..."
							+ "接收到的 frame = " + frameNumber + " 保存的sendframe = "
							+ getSendFrameNumber());
					isResend = false;
				}
			} else if ('D' == type) {
				// Example with a receive counter of 40: data frame 40 is accepted and moves the
				// counter to 41, frame 39 is a repeat, and frame 45 is a number error. While the
				// session flag is set, any number is accepted.
				if (getRecvDataFlag()) {
					flag = 2;
					newRecvFrameNumber = (short) (frameNumber + 1);
					canUseData = true;
				} else {
					if ((short) (frameNumber - getRecvFrameNumber()) == 0) {
						canUseData = true;
						flag = 2;
						newRecvFrameNumber = (short) (frameNumber + 1);
					} else if ((short) (getRecvFrameNumber() - frameNumber) == 1) {
						BluetoothLog.e(DEBUG_TAG, "接收DATA重发帧..."
								+ "接收到的 frame = " + frameNumber
								+ " 保存的recvframe = " + getRecvFrameNumber());
						isResend = true;
					} else {
						BluetoothLog.e(DEBUG_TAG, "接收DATA帧错误..."
								+ "接收到的 frame = " + frameNumber
								+ " 保存的recvframe = " + getRecvFrameNumber());
						isResend = false;
					}
				}
			} else if ('P' == type) {
				// A 'P' frame is always accepted and schedules the send counter to move up by one,
				// independent of the received number.
				canUseData = true;
				flag = 1;
				newSendFrameNumber = (short) (getSendFrameNumber() + 1);
			} else {
				// C, S, N and M are accepted without a number check, and flag stays 0, so they
				// never move the counters.
				canUseData = true;
				BluetoothLog.e(DEBUG_TAG, "接收其他类型不判断..."
						+ "接收frame = " + frameNumber + " 保存recvframe = "
						+ getRecvFrameNumber() + " 保存sendframe = "
						+ getSendFrameNumber());
			}

			commFrame.setFrameNumber(frameNumber);
			length = (short) ((packlist.get(offset++)) << 8);
			length = (short) (length | (packlist.get(offset++) & 0xff));

			BluetoothLog.w(DEBUG_TAG, "length" + length);
			if (((type == 'A') || (type == 'C')
					|| (type == 'S') || type == 'N')) {
				if (length != 0) {
					if (type == 'M') {
						return FRAME_IGNORE_ERROR;
					}
					return FRAME_LENGTH_ERROR;
				}
			} else if (length != packlist.size() - 8) {
				BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE=" + packlist.size()
						+ "Length=" + length);
				if (type == 'M') {
					return FRAME_IGNORE_ERROR;
				}
				return FRAME_LENGTH_ERROR;
			}

			commFrame.setFrameLength(length);

			data = new ArrayList<Byte>();

			// offset is 6, so the loop copies the declared length and leaves offset on the
			// checksum byte.
			for (; offset < length + 6; offset++) {
				data.add(packlist.get(offset));
			}
			commFrame.setFrameData(data);

			recvLRC = packlist.get(offset++);
			commFrame.setFrameLRC(recvLRC);

			// 0x17 marks an intermediate fragment and 0x03 marks the last or only frame. Any other
			// end byte is rejected.
			if (0x17 != (packlist.get(offset)) && 0x03 != (packlist.get(offset))) {
				if (type == 'M') {
					return FRAME_IGNORE_ERROR;
				}
				return FRAME_ETX_ERROR;
			}
			commFrame.setETX(packlist.get(offset));
			BluetoothLog.w("LRC", "^^^^^^^recv data^^^^^^");
			// 验证ETB
			if (0x17 == (packlist.get(offset))) {
				BluetoothLog.w(DEBUG_TAG, "Recv Frame ETB");

				calcLRC = 0;

				calcLRC ^= commFrame.getFrameType();
				calcLRC ^= (byte) (commFrame.getFrameNumber() >> 8 & 0xFF);
				calcLRC ^= (byte) (commFrame.getFrameNumber() & 0xFF);
				calcLRC ^= (byte) (commFrame.getFrameLength() >> 8 & 0xFF);
				calcLRC ^= (byte) (commFrame.getFrameLength() & 0xFF);

				List<Byte> dataBuf = commFrame.getFrameData();
				for (int m = 0; m < dataBuf.size(); m++) {
					calcLRC ^= dataBuf.get(m);
				}
				if (calcLRC != commFrame.getFrameLRC()) {
					BluetoothLog.e("LRC", "ETB LRC WRONG " + commFrame.getFrameType() + " LRC=" + calcLRC + ":" + commFrame.getFrameLRC());
					return FRAME_LRC_ERROR;
				}
				BluetoothLog.w("LRC", "ETB LRC OK" + commFrame.getFrameType() + " LRC=" + calcLRC);
				frameAudioData.setFrameOver(false);
				if (canUseData) {
					BluetoothLog.e("LRC", "ETB Add queue");
					frameQueue.offer(commFrame);
					frameAudioData.setType(commFrame.getFrameType());
					frameAudioData.setData(commFrame.getFrameData());
					frameAudioData.setFrameNum(commFrame.getFrameNumber());

					BluetoothLog.e(DEBUG_TAG, "ETB 正确");

					if ((flag & 1) == 1) {
						setSendFrameNumber(newSendFrameNumber);
						BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = "
								+ getSendFrameNumber());
					}
					if ((flag & 2) == 2) {
						setRecvFrameNumber(newRecvFrameNumber);
						BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = "
								+ getRecvFrameNumber());
					}
					if ('D' == type && getRecvDataFlag()) {
						recvDataFlag = false;
						resetFrameNumber = (short) frameNumber;
						BluetoothLog.e(DEBUG_TAG, "重置首帧  = "
								+ resetFrameNumber);
					}

					return FRAME_NOT_OVER;
				} else if (isResend) {
					return FRAME_REPEAT;
				} else {
					BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
					return FRAME_NUMBER_ERROR;
				}
			}
			// 验证ETX
			else {
				BluetoothLog.w(DEBUG_TAG, "Recv Frame ETX");
				frameAudioData.setFrameOver(true);
				if (canUseData) {
					List<Byte> totalData = new ArrayList<Byte>();

					boolean first = true;
					BluetoothLog.e("LRC", "ETB num = " + frameQueue.size());
					// Queued frames of a different type are skipped. The header bytes come from
					// the first queued frame that is not skipped, or from this frame when none is.
					// Example: fragment 24 with 128 bytes plus final frame 25 with 44 bytes hash
					// number 0x0018 and length 172 (0x00 0xAC), matching PackFrame.
					for (CommFrame frame : frameQueue) {
						if (frame.getFrameData() != null) {
							if (frame.getFrameType() != commFrame.getFrameType()) {
								BluetoothLog.e("LRC", "发现不同TYPE ： "
										+ commFrame.getFrameType()
										+ " frameType = "
										+ frame.getFrameType());
								continue;
							}
							totalData.addAll(frame.getFrameData());
						}
						if (first) {
							first = false;
							calcLRC ^= frame.getFrameType();
							calcLRC ^= (byte) (frame.getFrameNumber() >> 8 & 0xFF);
							calcLRC ^= (byte) (frame.getFrameNumber() & 0xFF);
						}
					}
					if (commFrame.getFrameData() != null) {
						totalData.addAll(commFrame.getFrameData());
					}
					if (first) {
						calcLRC ^= commFrame.getFrameType();
						calcLRC ^= (byte) (commFrame.getFrameNumber() >> 8 & 0xFF);
						calcLRC ^= (byte) (commFrame.getFrameNumber() & 0xFF);
					}

					calcLRC ^= (byte) (totalData.size() >> 8 & 0xFF);
					calcLRC ^= (byte) (totalData.size() & 0xFF);
					BluetoothLog.e(DEBUG_TAG, "All Frame Size"
							+ totalData.size());
					for (int m = 0; m < totalData.size(); m++) {
						calcLRC ^= totalData.get(m);
					}

					BluetoothLog.w("FRAMEUTIL", "clacLRC:" + calcLRC
							+ " compareLRC:" + recvLRC);
					// Only a matching whole-packet checksum clears the queue and delivers the
					// joined payload. A mismatch leaves the queue in place.
					if (calcLRC == recvLRC) {
						BluetoothLog.e("LRC", "Clear Frame Queue");
						BluetoothLog.e(DEBUG_TAG, "ETX 正确");
						frameQueue.clear();
						frameAudioData.setType(commFrame.getFrameType());
						frameAudioData.setData(totalData);

						if ((flag & 1) == 1) {
							setSendFrameNumber(newSendFrameNumber);
							BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = "
									+ getSendFrameNumber());
						}
						if ((flag & 2) == 2) {
							setRecvFrameNumber(newRecvFrameNumber);
							BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = "
									+ getRecvFrameNumber());
						}
						if ('D' == type && getRecvDataFlag()) {
							recvDataFlag = false;
							resetFrameNumber = (short) frameNumber;
							BluetoothLog.e(DEBUG_TAG, "重置首帧  = "
									+ resetFrameNumber);
						}
						BluetoothLog.w(
								"LRC",
								"ETX LRC OK " + commFrame.getFrameType()
										+ " LRC = " + calcLRC);
						return SUCCESS;
					} else {
						BluetoothLog.e("LRC", "ETX LRC WRONG "
								+ commFrame.getFrameType());
						if (type == 'M') {
							return FRAME_IGNORE_ERROR;
						}
						return FRAME_LRC_ERROR;
					}
				} else {
					BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");

					calcLRC = 0;
					calcLRC ^= commFrame.getFrameType();
					calcLRC ^= (byte) (commFrame.getFrameNumber() >> 8 & 0xFF);
					calcLRC ^= (byte) (commFrame.getFrameNumber() & 0xFF);
					calcLRC ^= (byte) (commFrame.getFrameLength() >> 8 & 0xFF);
					calcLRC ^= (byte) (commFrame.getFrameLength() & 0xFF);
					if (commFrame.getFrameData() != null) {
						for (int m = 0; m < commFrame.getFrameData().size(); m++) {
							calcLRC ^= commFrame.getFrameData().get(m);
						}
					}
					if (calcLRC == recvLRC) {
						int result;
						if (isResend) {
							result = FRAME_REPEAT;
						} else {
							BluetoothLog.e(DEBUG_TAG, "ETX 帧号错误，仍然SUCCESS");
							if ((flag & 1) == 1) {
								setSendFrameNumber(newSendFrameNumber);
								BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = "
										+ getSendFrameNumber());
							}
							if ((flag & 2) == 2) {
								setRecvFrameNumber(newRecvFrameNumber);
								BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = "
										+ getRecvFrameNumber());
							}
							if ('D' == type && getRecvDataFlag()) {
								recvDataFlag = false;
								resetFrameNumber = (short) frameNumber;
								BluetoothLog.e(DEBUG_TAG, "重置首帧  = "
										+ resetFrameNumber);
							}
							result = SUCCESS;
						}
						BluetoothLog.w("LRC", " - ETX LRC OK "
								+ commFrame.getFrameType() + " LRC = "
								+ calcLRC);
						BluetoothLog.e("LRC", "Clear Frame Queue");
						frameQueue.clear();
						frameAudioData.setType(commFrame.getFrameType());
						frameAudioData.setData(commFrame.getFrameData());
						frameAudioData.setFrameNum(commFrame
								.getFrameNumber());
						return result;
					} else {
						BluetoothLog.e("LRC", " - ETX LRC FAIL "
								+ commFrame.getFrameType());
						if (type == 'M') {
							return FRAME_IGNORE_ERROR;
						}
						return FRAME_LRC_ERROR;
					}

				}
			}
		} else {

			return FRAME_PROTOCOL_ERROR;
		}
	}

	/**
	 * Builds one 0x03-terminated frame numbered with the current send counter, then moves the
	 * counter up by 8. Example: counter 16 gives frame 16 and stores 24, and 0xFFF8 wraps to 0. It
	 * returns null for any type outside D, A, C, S, N and P.
	 */
	public static CommFrame PackBluetoothFrame(CommData commdata) {

		byte commFrameType = commdata.getType();
		byte frameLRC = 0;
		short length = 0;
		BluetoothLog.w(DEBUG_TAG, "PackBluetoothFrame--commFrameType="
				+ commFrameType);
		switch (commFrameType) {
		case 'D':
			if (commdata.getData() != null) {
				length = (short) (commdata.getData().size());
			}
			BluetoothLog.w(DEBUG_TAG, "PackFrame DATA Length=" + length);
			break;
		case 'A':
			length = 0x0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
			break;
		case 'C':
			length = 0x0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
			break;
		case 'S':
			length = 0x0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame ShutDown");
			break;
		case 'N':
			length = 0x0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame NAK");
			break;
		case 'P':
			if (commdata.getData() != null) {
				length = (short) (commdata.getData().size());
			}
			BluetoothLog.w(DEBUG_TAG, "PackFrame Paramater Lenght=" + length);
			break;
		default:
			return null;
		}

		frameLRC ^= commFrameType;
		frameLRC ^= (byte) ((getSendFrameNumber() >> 8) & 0xFF);
		frameLRC ^= (byte) (getSendFrameNumber() & 0xFF);
		frameLRC ^= (byte) ((length >> 8) & 0xFF);
		frameLRC ^= (byte) (length & 0xFF);
		// The checksum loop is bounded by the switch's length, which is 0 for null data, so null
		// data is never read.
		for (int m = 0; m < length; m++) {
			frameLRC ^= commdata.getData().get(m);
		}

		CommFrame commFrame = new CommFrame();
		commFrame.setSTX((byte) 0x2);
		commFrame.setFrameType(commFrameType);
		commFrame.setFrameNumber(getSendFrameNumber());
		if (commdata.getData() != null)
			commFrame.setFrameLength((short) commdata.getData().size());
		else
			commFrame.setFrameLength((short) 0);
		commFrame.setFrameData(commdata.getData());
		commFrame.setFrameLRC(frameLRC);
		commFrame.setETX((byte) 0x3);
		// Bluetooth frames carry no extension bytes.
		commFrame.setFrameExtension(null);

		short frameThis = (short) getSendFrameNumber();
		BluetoothLog.w(DEBUG_TAG, "sendFrameNumber_this=" + (frameThis
				& 0xFFFF));
		short frameNext = (short) (frameThis + FRAME_NUMBER_INCRESE_FACTOR);
		BluetoothLog.w(DEBUG_TAG, "sendFrameNumber_next=" + (frameNext
				& 0xFFFF));
		if (frameNext == 0) {
			setSendFrameNumber((short) 0);
		} else {
			setSendFrameNumber(frameNext);
		}

		return commFrame;
	}

	/**
	 * Reads one frame into receiveMsg within timeout milliseconds. The length argument first sizes
	 * the header buffer and is then reused as the count of bytes still missing, which is the data
	 * length plus LRC plus ETX. It returns the bytes placed, or 0 on end of stream or an
	 * out-of-range length.
	 */
	public static int bluetoothReadMsg(InputStream input, byte[] receiveMsg,
			int length, int timeout) {
		int len = 0; // 包头之后已读取的长度
		long start = System.currentTimeMillis();
		byte[] framHeadBuf = new byte[length];
		int rcvLen = 0; // 第一次读取的长度
		boolean readHead = false;
		boolean headHasData = false; // 第一次读取时已包含部分包数据

		BluetoothLog.w(DEBUG_TAG, "bluetoothReadMsg read...");
		try {
			// The loop ends on timeout or when len, the bytes read after the header, reaches the
			// missing count.
			while (System.currentTimeMillis() - start < timeout
					&& len < length) {
				int nReady = input.available();
				if (nReady != 0) {
					if (!readHead) {
						// 先读取包头 判断长度
						int headRead = input.read(framHeadBuf, rcvLen,
								framHeadBuf.length - rcvLen);
						if (headRead < 0) {
							BluetoothLog.w(DEBUG_TAG, "head length is less than 6");
							return 0;
						}
						rcvLen += headRead;
						// Partial header reads accumulate in framHeadBuf until the six header
						// bytes are present.
						if (rcvLen < 6) {
							BluetoothLog.w(DEBUG_TAG, "head length is less than 6, continue read...");
							continue;
						}
						// 获取当前包的长度,两字节
						int frameLength = (short) (framHeadBuf[4] << 8) | framHeadBuf[5] & 0xff;
						BluetoothLog.w(DEBUG_TAG, "framHeadBuf--recv len="
								+ rcvLen + ",frameLength=" + frameLength);
						// The whole frame, header plus data plus two trailer bytes, must fit the
						// caller's buffer.
						if (frameLength < 0
								|| frameLength + 8 > receiveMsg.length) {
							BluetoothLog.w(DEBUG_TAG, "frame length is out of range");
							return 0;
						}
						System.arraycopy(framHeadBuf, 0, receiveMsg, 0, 6);
						// 剩余需要读取的长度为包数据加上LRC和ETX
						length = frameLength + 2;
						// If the first read went past the header, the extra bytes already count
						// toward the body. Example: header 02 44 00 18 00 05 read together with 4
						// more bytes gives rcvLen 10 and frameLength 5, so 7 bytes are missing,
						// minus 4, which leaves 3.
						if (rcvLen > 6) {
							// 这里面的8是包头长度加上LRC和ETX
							if (rcvLen >= frameLength + 8) {
								BluetoothLog.w(DEBUG_TAG, "all frame in one read");
								System.arraycopy(framHeadBuf, 0, receiveMsg, 0,
										frameLength + 8);
								// When the first read already holds the whole frame, only
								// frameLength + 8 bytes are copied, but rcvLen is returned.
								return rcvLen;
							}
							BluetoothLog
									.w(DEBUG_TAG,
											"the readed data len less than frameLength+8,continue read...");
							headHasData = true;
							length -= rcvLen - 6;
							System.arraycopy(framHeadBuf, 0, receiveMsg, 0, rcvLen);
						}
					}
				} else {
					// 线程等待10ms
					Thread.sleep(10);
				}

				// 读完包头后再次确定流中是否有数据
				if (!readHead && nReady != 0) {
					nReady = input.available();
					readHead = true;
				}
				if (nReady != 0) {
					byte[] tempBuffer;
					// No more is read than the frame still needs, so bytes of a following frame
					// stay in the stream.
					if (nReady >= 0 && ((nReady + len) <= length)) {
						tempBuffer = new byte[nReady];
					} else {
						tempBuffer = new byte[length - len];
					}
					int readLen = input.read(tempBuffer);
					BluetoothLog.w(DEBUG_TAG, "input.read() success,len="
							+ readLen);
					if (readLen != 0) {
						// Body bytes land after everything the header read stored, which is rcvLen
						// when that read included body bytes and index 6 otherwise.
						if (headHasData) {
							System.arraycopy(tempBuffer, 0, receiveMsg,
									len + rcvLen, readLen);
						} else {
							System.arraycopy(tempBuffer, 0, receiveMsg,
									len + 6, readLen);
						}
						len += readLen;
					}
					continue;
				}
				// 线程等待10ms
				Thread.sleep(10);
			}
		} catch (IOException ex1) {
			ex1.printStackTrace();
			// An I/O failure before any body byte is reported as -1 when fewer than six header
			// bytes had arrived.
			if (0 == len) {
				len = -1;
			}
		} catch (InterruptedException ex2) {
			ex2.printStackTrace();
		}

		if (rcvLen < 6) {
			return len;
		}

		BluetoothLog.w(DEBUG_TAG, "receive length:" + len + rcvLen);

		return len + rcvLen;
	}

	/**
	 * Decodes one frame byte by byte with a state machine over bytes that bluetoothReadMsg
	 * fetches. It returns a CommData with type, data and frame number, and does not check numbers
	 * against the counters. It throws FrameParseException carrying a negative code, or
	 * TimeoutException once timeout milliseconds have passed between reads.
	 */
	public static CommData UnPackBluetoothFrame(InputStream inStream, long timeout)
			throws FrameParseException, TimeoutException, IOException {
		List<Byte> data = new ArrayList<Byte>();

		FrameParseState state = FrameParseState.STX;
		CommFrame commFrame = new CommFrame();// 发送过来的协议包数据
		byte calcLRC = 0; // 自己计算的校验码
		short length = 0;
		short tempFrameNum = 0;
		long start = System.currentTimeMillis();

		// The parse state, checksum and data list persist across reads, so a frame split over
		// several reads continues where it stopped. The elapsed time is checked only before each
		// read.
		while (true) {
			if (System.currentTimeMillis() - start > timeout) {
				BluetoothLog.w(DEBUG_TAG, "Timeout");
				throw new TimeoutException("Unpack frame timeout");
			}

			byte[] buffer = new byte[65537 + 6];

			int readCount = bluetoothReadMsg(inStream, buffer, 65537 + 6,
					(int) timeout);
			int count = 0; // 协议数据指针

			BluetoothLog.w(DEBUG_TAG, "receive data");
			while (readCount > 0) {
				switch (state) {
				case STX:
					BluetoothLog.w(DEBUG_TAG, "STX");
					if (buffer[count] != 0x02) {
						FrameParseException exception = new FrameParseException(
								"STX is wrong!");
						exception.setErrorType(FRAME_STX_ERROR);
						throw exception;

					}
					commFrame.setSTX(buffer[count]);
					state = FrameParseState.FRAMETYPE;
					break;

				case FRAMETYPE:

					BluetoothLog.w(DEBUG_TAG, "FRAMETYPE");
					if ((buffer[count] != 'P')
							&& (buffer[count] != 'S')
							&& (buffer[count] != 'A')
							&& (buffer[count] != 'N')
							&& (buffer[count] != 'M')
							&& (buffer[count] != 'D')
							&& (buffer[count] != 'C')) {
						FrameParseException exception = new FrameParseException(
								"FrameType is wrong!");
						exception.setErrorType(FRAME_TYPE_ERROR);
						throw exception;
					}

					BluetoothLog.w(DEBUG_TAG, "FRAMETYPE=" + buffer[count]);
					calcLRC ^= buffer[count];
					commFrame.setFrameType(buffer[count]);
					state = FrameParseState.FRAMENUMBER_HI;

					break;

				case FRAMENUMBER_HI:
					BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_HI");
					calcLRC ^= buffer[count];
					tempFrameNum = (short) (buffer[count] << 8);
					state = FrameParseState.FRAMENUMBER_LO;
					break;

				case FRAMENUMBER_LO:
					BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_LO");
					tempFrameNum = (short) (tempFrameNum | (buffer[count] & 0xff));
					// Numbers with the high bit set are rejected, so valid numbers run from 0 to
					// 32767.
					if (tempFrameNum < 0) {
						FrameParseException exception = new FrameParseException(
								"FrameNumber is wrong!");
						exception.setErrorType(FRAME_NUMBER_ERROR);
						throw exception;
					}
					BluetoothLog.w(DEBUG_TAG, "RcvFrameNumber=" + tempFrameNum);

					calcLRC ^= buffer[count];
					commFrame.setFrameNumber(tempFrameNum);
					state = FrameParseState.FRAMELENGTH_HI;
					break;

				case FRAMELENGTH_HI:
					BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_HI");
					calcLRC ^= buffer[count];
					length = (short) ((buffer[count]) << 8);
					state = FrameParseState.FRAMELENGTH_LO;
					break;

				case FRAMELENGTH_LO:
					BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_LO");
					length = (short) (length | (buffer[count] & 0xff));
					// Data is capped at 2048 bytes here, well below the read buffer size.
					if (length < 0 || length > 2048) {
						FrameParseException exception = new FrameParseException(
								"FrameLength is wrong!");
						exception.setErrorType(FRAME_LENGTH_ERROR);
						throw exception;
					}

					BluetoothLog.w(DEBUG_TAG, "frameLength=" + length);
					calcLRC ^= buffer[count];
					commFrame.setFrameLength(length);
					state = FrameParseState.FRAMEDATA;

					break;

				// The byte that completes the data switches the state to FRAMELRC, and the pointer
				// still advances, so the next byte is read as the checksum.
				case FRAMEDATA:
					if (data.size() < length) {
						calcLRC ^= buffer[count];
						data.add(buffer[count]);
					}
					if (data.size() == length) {
						BluetoothLog.w(DEBUG_TAG, "FRAMEDATA");

						commFrame.setFrameData(data);
						state = FrameParseState.FRAMELRC;
					}
					break;

				case FRAMELRC:
					BluetoothLog.w(DEBUG_TAG, "FRAMELRC");
					byte compareLRC = buffer[count];
					BluetoothLog.e(DEBUG_TAG, "offset:" + count);
					if (calcLRC != compareLRC) {
						FrameParseException exception = new FrameParseException(
								"FrameLRC is wrong! calcLRC:" + calcLRC
										+ " compareLRC:" + compareLRC);
						exception.setErrorType(FRAME_LRC_ERROR);
						throw exception;
					}
					commFrame.setFrameLRC(compareLRC);
					state = FrameParseState.FRAMEETX;
					break;

				case FRAMEETX:
					BluetoothLog.w(DEBUG_TAG, "FRAMEETX");
					byte ETX = buffer[count];
					if (ETX != 0x03) {
						FrameParseException exception = new FrameParseException(
								"ETX is wrong!");
						exception.setErrorType(FRAME_ETX_ERROR);
						throw exception;
					}
					commFrame.setETX(ETX);

					CommData audioData = new CommData(commFrame.getFrameType(),
							commFrame.getFrameData());
					audioData.setFrameNum(commFrame.getFrameNumber());
					return audioData;

				default:
					break;
				}

				// 无数据段时当前字节即为LRC，不移动指针
				if (state == FrameParseState.FRAMELRC && length == 0) {
					continue;
				}
				count++;
				// When readCount reaches 0 without reaching FRAMEETX, the outer loop reads again.
				readCount--;
			}
		}
	}

	/**
	 * The states follow the byte order of a frame on the wire.
	 */
	private static enum FrameParseState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX;
	}

	/**
	 * Each byte becomes 11 bits at offset 11*i: a 0 start bit, eight data bits least significant
	 * first, a parity bit set when the data has an odd count of ones, and a 1 stop bit. Example:
	 * 0x03 gives 0 11000000 0 1. An empty list gives an empty BitSet.
	 */
	public static BitSet Frame2Bit(List<Byte> frameData) {
		BitSet bitSet = new BitSet();
		int offset = 0;
		Byte value = 0;
		for (int i = 0; i < frameData.size(); i++) {
			value = frameData.get(i);
			// 填充起始位
			bitSet.set(offset, false);
			offset++;
			int count = 0;
			for (int j = 0; j < 8; j++, offset++) {
				if (((1 << j) & value) != 0) {
					bitSet.set(offset, true);
					count++;
				} else {
					bitSet.set(offset, false);
				}
			}
			// 添加校验位
			if (count % 2 == 0) {
				bitSet.set(offset, false);
			} else {
				bitSet.set(offset, true);
			}
			count = 0;
			offset++;
			// 结束位
			bitSet.set(offset, true);
			offset++;
		}
		return bitSet;
	}

	/**
	 * data holds one bit per int. length is cut down to a multiple of 11, so a trailing partial
	 * group is ignored. Example: 25 bits decode as two bytes, while fewer than 11 bits return
	 * BIT_LENGTH_ERROR. Bytes are appended to frameData as they decode, and any decoded before an
	 * error stay there.
	 */
	public static int Bit2Frame(int[] data, int length, List<Byte> frameData) {
		int currentOffset = 0;
		int temp = length % 11;
		int realLength = 0;
		if (temp == 0) {
			realLength = length;
		} else {
			realLength = length - temp;
		}
		int performOffset = 0;

		if (realLength == 0 || realLength % 11 != 0) {
			return BIT_LENGTH_ERROR;
		}

		byte value = 0;
		int count = 0;
		int errorType = 0;
		int[] pipedata = new int[11];
		do {

			// The loop guarantees performOffset + 11 <= realLength <= length, so this copy stays
			// inside data.
			System.arraycopy(data, performOffset, pipedata, 0, 11);
			currentOffset = 0;
			errorType = 0;

			for (currentOffset = 0; currentOffset < pipedata.length; currentOffset++) {
				if (currentOffset == 0) {
					// Index 0 must be the start bit 0, and index 10 below must be the stop bit 1.
					if (pipedata[currentOffset] != 0) {
						errorType = BIT_STX_ERROR;
						break;
					}
					continue;
				}
				if (currentOffset == 9) {
					if (count % 2 == 0 && pipedata[currentOffset] != 0
							&& count % 2 == 1 && pipedata[currentOffset] != 1) {
						errorType = BIT_LRC_ERROR;
						break;
					}
					continue;
				}
				if (currentOffset == 10) {
					if (pipedata[currentOffset] != 1) {
						errorType = BIT_ETX_ERROR;
						break;
					}
					continue;
				}

				// Indices 1 to 8 carry data bits least significant first. A 1 at index 8 sets
				// 0x80, which is a negative byte.
				if (pipedata[currentOffset] == 1) {
					count++;
					// 从小字节序开头开始存放数据
					value |= (1 << (currentOffset - 1));
				}

			}
			if (errorType != 0) {
				break;
			} else {
				frameData.add(value);
			}
			count = 0;
			value = 0;
			performOffset += 11;
		} while (performOffset < realLength);

		if (errorType != 0) {
			BluetoothLog.e(DEBUG_TAG, "BIT2FRAME FAILED:" + errorType + " "
					+ performOffset);
			// 前50位内出现的错误忽略
			if (performOffset < 50) {
				errorType = FRAME_IGNORE_ERROR;
			}

			return errorType;
		} else {
			return 0;
		}
	}

	/**
	 * Same 11-bit decoding for a string of '0' and '1' characters, trimmed to a multiple of 11.
	 * Every character is validated before decoding starts. Any error returns at once, and bytes
	 * already decoded stay in frameData.
	 */
	public static int Bit2Frame(String bitString, List<Byte> frameData) {
		BitSet bitSet = new BitSet();
		int count = 0;
		int currentOffset = 0;
		int temp = bitString.length() % 11;
		if (temp != 0) {
			bitString = bitString.substring(0, bitString.length() - temp);
		}
		int performOffset = 0;

		if (bitString.length() == 0 || bitString.length() % 11 != 0) {
			return BIT_LENGTH_ERROR;
		}

		for (currentOffset = 0; currentOffset < bitString.length(); currentOffset++) {
			if (bitString.charAt(currentOffset) == '1') {
				bitSet.set(currentOffset, true);
				continue;
			}
			if (bitString.charAt(currentOffset) == '0') {
				bitSet.set(currentOffset, false);
				continue;
			} else {
				return BIT_INVAILEDCHAR_ERROR;
			}
		}

		currentOffset = 0;
		byte value = 0;
		do {
			// BitSet.get returns the 11 bits of this group re-based to index 0.
			BitSet pipedata = bitSet.get(performOffset, performOffset + 11);
			currentOffset = 0;
			for (currentOffset = 0; currentOffset < pipedata.length(); currentOffset++) {
				if (currentOffset == 0) {
					if (pipedata.get(currentOffset)) {
						return BIT_STX_ERROR;
					}
					continue;
				}
				if (currentOffset == 9) {
					if (count % 2 == 0 && pipedata.get(currentOffset)
							&& count % 2 == 1
							&& !pipedata.get(currentOffset)) {
						return BIT_LRC_ERROR;
					}
					continue;
				}
				if (currentOffset == 10) {
					if (!pipedata.get(currentOffset)) {
						return BIT_ETX_ERROR;
					}
					continue;
				}

				if (pipedata.get(currentOffset)) {
					count++;
					// 从小字节序开头开始存放数据
					value |= 1 << (currentOffset - 1);
				}

			}
			// Bytes are appended group by group, so frameData grows by one per group that passes.
			frameData.add(value);
			count = 0;
			value = 0;
			performOffset += 11;
			pipedata.clear();
		} while (performOffset < bitString.length());
		return 0;
	}
}
