package com.landicorp.robert.comm.adapter;

/**
 * Searches for the communication parameters that work with the device at hand, reporting to an
 * {@link ICommAdapterListener}.
 */
public abstract class CommAdapter<T> {

	/**
	 * Returns whether the listener was taken.
	 */
	public abstract boolean registerAdapterListener(ICommAdapterListener<T> lsn);

	public abstract boolean startAdapt();

	public abstract void stopAdapt();
}
