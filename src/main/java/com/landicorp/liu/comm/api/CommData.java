package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * One logical packet of the link: its type ('D' data, 'A' ack, 'N' nak, 'C' cancel, 'S' shutdown,
 * 'P' parameter, 'M' message) and its data, which may be null.
 */
public class CommData {
	private byte type;
	private List<Byte> data;
	/**
	 * 0 and false until the packer sets them.
	 */
	private int frameNum = 0;
	private boolean frameOver = false;

	/**
	 * The list is kept as given, not copied; null is allowed for a packet with no data.
	 */
	public CommData(byte type, List<Byte> data) {
		this.type = type;
		this.data = data;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public List<Byte> getData() {
		return data;
	}

	public void setData(List<Byte> data) {
		this.data = data;
	}

	public int getFrameNum() {
		return frameNum;
	}

	public void setFrameNum(int frameNum) {
		this.frameNum = frameNum;
	}

	public void setFrameOver(boolean frameOver) {
		this.frameOver = frameOver;
	}
}
