package com.landicorp.robert.comm.adapter;

/**
 * Progress and result of a parameter search.
 */
public interface ICommAdapterListener<T> {
	/**
	 * @param rate progress from 0 to 1
	 */
	void onProgress(double rate);

	/**
	 * Reports a message during the search, together with a parameter set.
	 */
	void onInformation(String info, T param);

	/**
	 * @param result 0 success, -1 failure, -2 interrupted or no device
	 */
	void onComplete(int result, T param);
}
