package com.landicorp.liu.comm.api;

/**
 * A received frame is malformed; the error type is one of the FrameUtil.FRAME_ error codes.
 */
public class FrameParseException extends Exception {
	/**
	 * 0 until setErrorType is called.
	 */
	private int errorType = 0;

	public FrameParseException(String message) {
		super(message);
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
}
