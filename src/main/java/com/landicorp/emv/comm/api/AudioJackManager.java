package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.liu.comm.api.ResultCode;
import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.ICommAdapterListener;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton manager of the audio jack channel over the F2F audio modem. openDevice opens the
 * modem and returns only once the device has answered the parameter frame; the modem's events
 * reach the caller's CommunicationCallBack, and a calibration's through its
 * CalibrateParamCallback.
 */
public class AudioJackManager extends CommunicationManagerBase
		implements CCommController.ICommControllerListener, ICommAdapterListener<AudioCommParam> {
	private static final String TAG = "AudioJackManager";

	/**
	 * Open results, as OpenDeviceResult knows them.
	 */
	public static final int OPEN_SUCCESS = 0;
	public static final int OPEN_FAILED = -1;
	public static final int OPEN_AUDIO_TRACK_FAILED = 1;
	public static final int OPEN_AUDIO_RECORD_FAILED = 2;
	public static final int OPEN_SHAKE_FAILED = 3;

	/**
	 * Longest wait for the device's answer to the parameter frame; the modem gives up on its own
	 * after four tries of about 2.2 s each.
	 */
	protected static final long HANDSHAKE_TIMEOUT = 12000;
	/**
	 * Longest wait for the device's answer to the shutdown frame.
	 */
	protected static final long SHUTDOWN_TIMEOUT = 3000;

	/**
	 * Created by the first getInstance call that has a non-null context.
	 */
	private static AudioJackManager sInstance = null;

	protected Context mContext = null;
	protected CCommController mCommController = null;
	protected AudioCommAdapter mAudioCommAdapter = null;
	protected volatile CommunicationCallBack mCallBack = null;
	protected volatile CalibrateParamCallback mCalibrateCallBack = null;
	protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;
	protected volatile boolean mIsConnected = false;

	/**
	 * Frame type whose answer openDevice or closeDevice waits for (0 for none), and how the wait
	 * ended.
	 */
	protected final Object mWaitLock = new Object();
	protected byte mWaitType = 0;
	protected boolean mWaitDone = false;
	protected boolean mWaitBroken = false;

	/**
	 * A daemon thread, so it never keeps the process alive. Each exchange's timeout runs on it.
	 */
	protected final Timer mTimer = new Timer("AudioJackManager.Timeout", true);
	protected TimerTask mExchangeTimeout = null;

	protected AudioJackManager(Context context) {
		mContext = context;
		mCommController = new CCommController();
		mAudioCommAdapter = new AudioCommAdapter(mCommController, mContext);
		mAudioCommAdapter.registerAdapterListener(this);
	}

	/**
	 * Later contexts are ignored. A null context before creation returns null.
	 */
	public static synchronized AudioJackManager getInstance(Context context) {
		if (sInstance == null && context != null) {
			sInstance = new AudioJackManager(context);
		}
		return sInstance;
	}

	public static synchronized AudioJackManager getInstance() {
		return sInstance;
	}

	/**
	 * Opens the modem controller; the MH subclass opens it for its own project.
	 */
	protected int openAJDevice(AudioCommParam params, Context context, CCommController.ICommControllerListener listener) {
		return mCommController.Open(params, context, listener, CCommController.CommProject.PRJ_COMM_F2F);
	}

	@Override
	public void setCallBack(CommunicationCallBack cb) {
		mCallBack = cb;
	}

	@Override
	public CommunicationCallBack getCallBack() {
		return mCallBack;
	}

	@Override
	public int openDevice(String identifier) {
		return openDevice(identifier, null, mCallBack, CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public int openDevice(String identifier, CommParameter param) {
		return openDevice(identifier, param, mCallBack, CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public int openDevice(String identifier, CommunicationCallBack cb) {
		return openDevice(identifier, null, cb, CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public int openDevice(String identifier, CommunicationCallBack cb, CommunicationMode commMode) {
		return openDevice(identifier, null, cb, commMode);
	}

	/**
	 * Opens the modem with the calibrated parameters in param, or with the stored defaults when
	 * param is null, and sends the parameter frame.
	 *
	 * @return 0 success, 1 the player failed, 2 the recorder failed, 3 no answer to the
	 *         parameter frame, -1 the modem could not be opened
	 */
	@Override
	public synchronized int openDevice(String identifier, CommParameter param, CommunicationCallBack cb, CommunicationMode commMode) {
		// The callback and mode are stored even when already connected, so a second open only
		// switches them.
		mCallBack = cb;
		mCommMode = commMode;
		if (isConnected()) {
			return OPEN_SUCCESS;
		}
		// Cleared under the lock before opening, so a break from an earlier open does not abort
		// this one. A break arriving after this point still does.
		synchronized (mWaitLock) {
			mWaitBroken = false;
		}
		int ret = openAJDevice(param == null ? null : param.getAudioCommParam(), mContext, this);
		if (ret == CCommController.ERROR_CTRL_AUDIOTRACK_INIT) {
			return OPEN_AUDIO_TRACK_FAILED;
		} else if (ret == CCommController.ERROR_CTRL_AUDIORECORD_INIT) {
			return OPEN_AUDIO_RECORD_FAILED;
		} else if (ret != CCommController.ERROR_SUCCESS) {
			return OPEN_FAILED;
		}
		if (!sendAndWait((byte) 80, HANDSHAKE_TIMEOUT)) {
			Log.e(TAG, "openDevice: the device did not answer the parameter frame");
			// Closed on failure, so the next openDevice starts from a closed modem.
			mCommController.Close();
			return OPEN_SHAKE_FAILED;
		}
		// Set only after the answer; isConnected also requires the controller to be open.
		mIsConnected = true;
		return OPEN_SUCCESS;
	}

	/**
	 * Sends a parameter (80) or shutdown (83) frame and waits for the device's answer.
	 */
	protected boolean sendAndWait(byte type, long timeout) {
		synchronized (mWaitLock) {
			// The type is set and the frame sent while holding the lock. An answer on the modem's
			// thread blocks in endWait until wait releases the lock, so it cannot be missed.
			mWaitType = type;
			mWaitDone = false;
			int ret = (type == 80) ? mCommController.SendParameter() : mCommController.SendShutDown();
			long deadline = System.currentTimeMillis() + timeout;
			long left = timeout;
			// Ends on a failed send, an answer (endWait clears mWaitType), a break, or the
			// deadline. Each wakeup recomputes the time left.
			while (ret == CCommController.ERROR_SUCCESS && mWaitType != 0 && !mWaitBroken && left > 0) {
				try {
					mWaitLock.wait(left);
				} catch (InterruptedException e) {
					// An interrupt ends the wait with mWaitDone as it stands.
					break;
				}
				left = deadline - System.currentTimeMillis();
			}
			// Cleared so that a late answer finds no wait and endWait drops it.
			mWaitType = 0;
			// True only when onParameter or onShutdown ended the wait with done.
			return mWaitDone;
		}
	}

	/**
	 * Ends a wait for the answer of the given type; returns false when none was waiting.
	 */
	protected boolean endWait(byte type, boolean done) {
		synchronized (mWaitLock) {
			// Type 0 ends whatever wait is running, as onError uses it.
			if (mWaitType == 0 || (type != 0 && type != mWaitType)) {
				return false;
			}
			mWaitType = 0;
			mWaitDone = done;
			mWaitLock.notifyAll();
			return true;
		}
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifier, String pin, CommunicationCallBack cb) {
		// Not supported on the audio jack: always -1.
		return -1;
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifier, String pin, CommunicationCallBack cb, CommunicationMode commMode) {
		return -1;
	}

	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout) {
		return exchangeData(data, timeout, mCallBack);
	}

	/**
	 * Sends data; the answer comes to cb.onReceive, or cb.onTimeout after timeout ms (none for 0).
	 *
	 * @return 0 sent, -2 not connected or no callback
	 */
	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout, CommunicationCallBack cb) {
		if (!isConnected() || cb == null) {
			return -2;
		}
		mCallBack = cb;
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < bytes.length; i++) {
			// Unboxing: a null element throws NullPointerException.
			bytes[i] = data.get(i);
		}
		// Stopped before sending, so the previous exchange's timeout cannot fire for this one.
		stopExchangeTimer();
		if (mCommController.SendData(bytes) != CCommController.ERROR_SUCCESS) {
			return -2;
		}
		if (timeout > 0) {
			final CommunicationCallBack callBack = cb;
			synchronized (mTimer) {
				mExchangeTimeout = new TimerTask() {
					@Override
					public void run() {
						// Reports only if this task is still the current one. Once onData, onError
						// or a newer exchange has stopped it, no onTimeout follows.
						if (stopExchangeTimer(this)) {
							// Runs on the timer thread, with the callback of the exchange that
							// scheduled it.
							callBack.onTimeout();
						}
					}
				};
				mTimer.schedule(mExchangeTimeout, timeout);
			}
		}
		return 0;
	}

	/**
	 * Stops the running exchange's timer; true when task was the running one.
	 */
	protected boolean stopExchangeTimer(TimerTask task) {
		synchronized (mTimer) {
			// A null task stops whichever timer is running.
			if (mExchangeTimeout == null || (task != null && task != mExchangeTimeout)) {
				return false;
			}
			mExchangeTimeout.cancel();
			mExchangeTimeout = null;
			return true;
		}
	}

	protected void stopExchangeTimer() {
		stopExchangeTimer(null);
	}

	/**
	 * Sends a cancel frame; the device's answer comes as onError(12, "Cancel success.").
	 */
	@Override
	public synchronized int cancelExchange() {
		if (!isConnected()) {
			return -1;
		}
		stopExchangeTimer();
		// 0 when sent; -1 when not connected or the send failed.
		return (mCommController.SendCancel() == CCommController.ERROR_SUCCESS) ? 0 : -1;
	}

	/**
	 * Tells the device to shut down, then closes the modem.
	 */
	@Override
	public synchronized void closeDevice() {
		if (isConnected()) {
			// The shutdown answer is awaited only when connected; the modem is closed either way.
			sendAndWait((byte) 83, SHUTDOWN_TIMEOUT);
		}
		closeResource();
	}

	/**
	 * Stops a calibration and closes the modem.
	 */
	@Override
	public synchronized void closeResource() {
		stopExchangeTimer();
		mAudioCommAdapter.stopAdapt();
		mCommController.Close();
		mIsConnected = false;
	}

	public void closeAudioResource() {
		closeResource();
	}

	/**
	 * Searches the audio parameters that work with the device; the calibration opens the modem
	 * for itself, so an open connection ends here.
	 */
	@Override
	public synchronized boolean calibrateCommParameter(String identifier, CalibrateParamCallback listener) {
		// The calibration opens the modem for itself, so the connection is closed first.
		closeResource();
		mCalibrateCallBack = listener;
		return mAudioCommAdapter.startAdapt();
	}

	@Override
	public synchronized void stopCalibrate() {
		mAudioCommAdapter.stopAdapt();
		mCommController.Close();
	}

	@Override
	public void breakOpenProcess() {
		// Not synchronized on this, so it can end the wait of an openDevice that holds the
		// monitor. The flag stays set until the next openDevice clears it, so a closeDevice in
		// between does not wait for the shutdown answer.
		synchronized (mWaitLock) {
			mWaitBroken = true;
			mWaitLock.notifyAll();
		}
	}

	@Override
	public synchronized boolean isConnected() {
		// Both flags are needed: the modem can be closed without mIsConnected changing, as
		// stopCalibrate and onComplete do.
		return mIsConnected && mCommController.isOpened();
	}

	@Override
	public void downLoad(String path, DownloadCallback dlCB) {
	}

	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
	}

	@Override
	public void cancelDownload() {
	}

	@Override
	public ArrayList<DeviceInfo> getBondedDevices() {
		// null, not an empty list.
		return null;
	}

	@Override
	public int getCommunicationMode() {
		return (mCommMode == CommunicationMode.MODE_DUPLEX) ? 1 : 0;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.AUDIOJACK;
	}

	// ICommControllerListener: the modem's events

	@Override
	public void onSend(byte byCommand) {
		CommunicationCallBack cb = mCallBack;
		// Only command 68 is reported as onSendOK.
		if (byCommand == 68 && cb != null) {
			cb.onSendOK();
		}
	}

	@Override
	public void onParameter(byte[] contents) {
		endWait((byte) 80, true);
	}

	@Override
	public void onData(byte[] contents) {
		// Stopped first, so no onTimeout can follow the answer.
		stopExchangeTimer();
		CommunicationCallBack cb = mCallBack;
		if (cb != null) {
			cb.onReceive(contents);
		}
	}

	@Override
	public void onCancel(byte[] contents) {
		CommunicationCallBack cb = mCallBack;
		if (cb != null) {
			cb.onError(ResultCode.TRANS_ERROR_USER_CANCEL_SUCCESS, ResultCode.TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE);
		}
	}

	@Override
	public void onShutdown(byte[] contents) {
		endWait((byte) 83, true);
	}

	@Override
	public void onMessage(byte[] contents) {
		CommunicationCallBack cb = mCallBack;
		if (cb != null) {
			cb.onProgress(contents);
		}
	}

	/**
	 * An error during open or close ends that wait; otherwise it ends the exchange and goes to the
	 * callback as a ResultCode.
	 */
	@Override
	public void onError(int error, String errorDesc) {
		Log.e(TAG, "onError " + error + " " + errorDesc);
		synchronized (mWaitLock) {
			// An error during an open or close wait goes to that wait, never to the callback.
			if (mWaitType != 0) {
				// an unreadable frame does not end the wait: the device's answer may still come
				if (error != CCommController.ERROR_CTRL_UNPACK) {
					endWait((byte) 0, false);
				}
				return;
			}
		}
		int code;
		switch (error) {
		case CCommController.ERROR_CTRL_SEND_DATA_TIMEOUT:
			code = ResultCode.TRANS_ERROR_TIMEOUT;
			break;
		case CCommController.ERROR_CTRL_SEND_DATA_FAIL:
			code = ResultCode.TRANS_RECV_ERROR_HAS_NOISE;
			break;
		case CCommController.ERROR_CTRL_AUDIOTRACK_WRITE:
		case CCommController.ERROR_CTRL_AUDIOTRACK_INIT:
			code = ResultCode.TRANS_ERROR_TRACK_FAILED;
			break;
		case CCommController.ERROR_CTRL_AUDIORECORD_READ:
		case CCommController.ERROR_CTRL_AUDIORECORD_INIT:
			code = ResultCode.TRANS_ERROR_RECORD_FAILED;
			break;
		case CCommController.ERROR_CTRL_UNPACK:
			code = ResultCode.TRANS_DECODE_ERROR_FRAMEFORMAT;
			break;
		default:
			code = ResultCode.TRANS_ERROR_UNKNOWN;
			break;
		}
		// Stopped so that no onTimeout follows the error.
		stopExchangeTimer();
		ResultCode result = new ResultCode(code, null);
		result.autoDespriction(code);
		CommunicationCallBack cb = mCallBack;
		if (cb != null) {
			cb.onError(code, result.getCodeDespriction());
		}
	}

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onDeviceUnplugged() {
	}

	// ICommAdapterListener: the calibration's events

	@Override
	public void onProgress(double rate) {
		CalibrateParamCallback cb = mCalibrateCallBack;
		if (cb != null) {
			cb.onProgress(rate);
		}
	}

	@Override
	public void onInformation(String info, AudioCommParam param) {
		CalibrateParamCallback cb = mCalibrateCallBack;
		if (cb != null) {
			cb.onInformation(info);
		}
	}

	/**
	 * The calibration leaves the modem open for itself; it is closed before the result goes on.
	 */
	@Override
	public void onComplete(int result, AudioCommParam param) {
		mCommController.Close();
		CalibrateParamCallback cb = mCalibrateCallBack;
		if (cb != null) {
			// On failure param is null, as CalibrateParamCallback describes.
			cb.onComplete(result, new CommParameter(param, CommParameter.CommParamType.TYPE_AUDIOJACK));
		}
	}
}
