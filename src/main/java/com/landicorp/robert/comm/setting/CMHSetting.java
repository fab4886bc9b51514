/*
 * CSetting variant that builds the MH mono encoder and play thread. With no parameters it starts
 * from AudioCommParam defaults but sets a 236 frame, 0.40 volume, 2500 send baud and zero voltage.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.MHEncodeMonoWithArouse;
import com.landicorp.robert.comm.link.MHMonoPlayThread;
import com.landicorp.robert.comm.link.PlayThread;

public class CMHSetting extends CSetting{

	/**
	 * CSetting's constructor calls initSetting, so the override below runs during this super call.
	 */
	public CMHSetting(AudioCommParam commParams) {
		super(commParams);
	}

	@Override
	public Encode getEncode(){
		return new MHEncodeMonoWithArouse(this);
	}
	
	@Override
	public PlayThread getPlayThread(){
		return new MHMonoPlayThread(this);
	}
	
	/**
	 * 初始化，设置固定量
	 */
	@Override
	public void initSetting(AudioCommParam commParams) {
		if (null == commParams) {
			commParams = new AudioCommParam();
			
			commParams.frameLength = 236;
			commParams.sendVolume = 0.40f;
			commParams.sendBaud = 2500;
			commParams.voltage = 0;
		}
		
		super.initSetting(commParams);		
	}
}
