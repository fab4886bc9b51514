package com.landicorp.emv.comm.api;

/**
 * Result of a search for working link parameters. onComplete gets 0 and the parameters found, or
 * a negative code and null.
 */
public interface CalibrateParamCallback {
	/**
	 * A result of 0 gives parameters that can be passed to openDevice.
	 */
	public void onComplete(int result, CommParameter params);

	public void onInformation(String info);

	public void onProgress(double value);
}
