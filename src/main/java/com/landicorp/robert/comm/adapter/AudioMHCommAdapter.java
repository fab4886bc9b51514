package com.landicorp.robert.comm.adapter;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;

/**
 * The audio parameter search for the MH project: the controller is opened with PRJ_COMM_MH.
 */
public class AudioMHCommAdapter extends AudioCommAdapter {

	public AudioMHCommAdapter(CCommController controller, Context context) {
		super(controller, context);
	}

	@Override
	protected int tryOpen(AudioCommParam acp) {
		for (Integer FreqencyItem : mSampleFrequencyList) {
			if (mInterrupted) {
				return -2;
			}
			if (FreqencyItem / acp.XCP_getSendBaud() < 4) {
				continue;
			}
			acp.XCP_setPlaySampleFrequency(FreqencyItem);
			acp.XCP_setRecordSampleFrequency(FreqencyItem);

			mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", acp.clone());
			int error = mController.Open(acp, mContext, this, CCommController.CommProject.PRJ_COMM_MH);
			if (error == 0) {
				mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", acp.clone());
				mSampleFrequencyList.clear();
				mSampleFrequencyList.add(FreqencyItem);
				return 0;
			}
		}
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", acp.clone());
		return -1;
	}
}
