package com.landicorp.emv.comm.api;

/**
 * Result of a firmware download; error codes are the download.DOWNLOAD_ERROR_ values.
 */
public interface DownloadCallback {
	/**
	 * Called as the download advances, with current out of total.
	 */
	public void onDownloadProgress(int current, int total);

	public void onDownloadError(int code);

	public void onDownloadComplete();
}
