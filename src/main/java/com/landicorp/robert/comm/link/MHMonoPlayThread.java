package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * Play thread of the MH project; its arouse signal is added by the MH encoder.
 */
public class MHMonoPlayThread extends PlayThreadEfficient {

	/**
	 * Adds nothing to PlayThreadEfficient; it only gives the MH project its own type.
	 */
	public MHMonoPlayThread(CSetting setting) {
		super(setting);
	}
}
