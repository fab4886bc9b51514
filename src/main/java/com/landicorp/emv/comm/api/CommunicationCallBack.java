package com.landicorp.emv.comm.api;

/**
 * Events of one exchange with the reader, as a manager reports them.
 */
public interface CommunicationCallBack {
	/**
	 * The data handed to exchangeData has been written.
	 */
	public void onSendOK();

	/**
	 * Data from the reader.
	 */
	public void onReceive(byte[] data);

	/**
	 * A progress message from the reader.
	 */
	public void onProgress(byte[] data);

	/**
	 * No answer came in time.
	 */
	public void onTimeout();

	/**
	 * The exchange failed, or was cancelled (code 12).
	 */
	public void onError(int code, String message);
}
