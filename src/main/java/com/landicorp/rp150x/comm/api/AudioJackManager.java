/*
 * Variant of the audio jack manager that swaps in an AudioMHCommAdapter and opens the controller
 * under the PRJ_COMM_MH project, kept as one shared instance. getInstance(Context) creates it on
 * first use; the no-argument getInstance returns it, or null before it exists.
 */
package com.landicorp.rp150x.comm.api;

import android.content.Context;

import com.landicorp.robert.comm.adapter.AudioMHCommAdapter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;

public class AudioJackManager extends com.landicorp.emv.comm.api.AudioJackManager {

	protected AudioJackManager(Context context) {
		super(context);
		// Replaces the adapter set by the superclass constructor and registers this manager for
		// its events.
		mAudioCommAdapter=new AudioMHCommAdapter(mCommController, mContext);
		mAudioCommAdapter.registerAdapterListener(this);
	}
	
	@Override
	protected int openAJDevice(AudioCommParam params,Context context,CCommController.ICommControllerListener listener){
        int result=mCommController.Open(params, context, listener, CCommController.CommProject.PRJ_COMM_MH);
		return result;
	};
	
	private static AudioJackManager sInstance=null;
	
	@Override
	public synchronized void closeDevice() {
		// Only releases resources; sInstance is kept, so later getInstance calls return this same
		// object.
		closeResource();
	}

	
	/**
	 * A null context returns null unless an instance already exists, in which case the context is
	 * ignored.
	 */
	public static synchronized AudioJackManager getInstance_2(Context context)
    {
        if(sInstance!=null){
            return sInstance;
        }
        if(context!=null){
            sInstance=new AudioJackManager(context);
            return sInstance;
        }else{
            return null;
        }
    }

	public static synchronized AudioJackManager getInstance_3()
    {
        if(sInstance!=null){
            return sInstance;
        }else{
            return null;
        }
    }

	public static com.landicorp.emv.comm.api.AudioJackManager getInstance() {
		return AudioJackManager.getInstance_3();
	}

	public static com.landicorp.emv.comm.api.AudioJackManager getInstance(Context context) {
		return AudioJackManager.getInstance_2(context);
	}
	
}
