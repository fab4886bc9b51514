package com.landicorp.robert.comm.link;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the play and record threads' events: 0 play write complete, -1 play write failed,
 * -2 record init failed, -3 record read failed, -4 play init failed. arg1 and arg2 carry the
 * played frame's tags and obj the samples played.
 */
public class CRoutineHandler extends Handler {

	/**
	 * Messages are handled on the given looper's thread, not on the play or record thread.
	 */
	public CRoutineHandler(Looper looper) {
		super(looper);
	}
}
