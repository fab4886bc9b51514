package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

import java.util.Arrays;

/**
 * F2F with a square wave: each level is held flat.
 */
public class SquareEncodeForProtocol extends Encode {

	public SquareEncodeForProtocol(CSetting setting) {
		super(setting);
	}

	@Override
	protected void EncodeLevel(short[] buf, int off, int len, int level) {
		// level * amplitude stays within short range, since amplitude never exceeds
		// Short.MAX_VALUE.
		Arrays.fill(buf, off, off + len, (short) (level * amplitude));
	}
}
