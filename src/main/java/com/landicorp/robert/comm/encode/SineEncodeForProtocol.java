package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * F2F with a sine wave: each level is a half-sine lobe, so the zero crossings fall where the
 * square wave flips.
 */
public class SineEncodeForProtocol extends Encode {

	public SineEncodeForProtocol(CSetting setting) {
		super(setting);
	}

	@Override
	protected void EncodeLevel(short[] buf, int off, int len, int level) {
		for (int i = 0; i < len; i++) {
			// (i + 0.5) takes the middle of each sample, so no sample is exactly 0 and even a
			// 1-sample level keeps its sign.
			buf[off + i] = (short) Math.round(level * amplitude * Math.sin(Math.PI * (i + 0.5) / len));
		}
	}
}
