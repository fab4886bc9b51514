package com.landicorp.robert.comm.adapter;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;

/**
 * The audio parameter search for the MH project: the controller is opened with PRJ_COMM_MH.
 */
public class AudioMHCommAdapter extends AudioCommAdapter {

	public AudioMHCommAdapter(CCommController controller, Context context) {
		super(controller, context);
	}

	/**
	 * This override is all the class changes; the search itself is AudioCommAdapter's.
	 */
	@Override
	protected CCommController.CommProject getCommProject() {
		return CCommController.CommProject.PRJ_COMM_MH;
	}
}
