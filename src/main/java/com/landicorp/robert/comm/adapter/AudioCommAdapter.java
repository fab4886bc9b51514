/*
 * Searches for a working audio communication setting by sweeping send volume, audio source,
 * receive baud rate and voltage, opening the controller at candidate sample rates and scoring
 * repeated test-frame exchanges. startAdapt builds a handler thread and then a daemon
 * CommAdaptThread that runs overallTestTask; every result travels as a message to
 * CommAdaptListenHandler, which calls the registered listener on its own looper. Controller
 * callbacks (onParameter, onData, onError) wake the waiting test thread through mWaitLock, setting
 * mParamFlag, mDataFlag or mLastError first. Scored settings go into mTestParamMap keyed by
 * success rate, so lastKey gives the best one. A listener must be registered before startAdapt;
 * stopAdapt or the final RELEASE message tears the threads down.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CCommController.ICommControllerListener {
	
	///////////////////////////////////////////////////////////////////////////////////////配置操作//////////////////////////////////////////////////////////////////////////////////////////////
	protected class TestParam implements Cloneable{
		@Override
		public String toString() {
			String strString = super.toString()+
					" { successCount = " + mTestSuccessCount + 
					" totalCount = " + mTestTotalCount + 
					" successRate = " + mTestSuccessRate;
			if (mAudioCommParam != null) {
				strString += mAudioCommParam.toString();
			}
			strString +=" } ";
			return strString;
		}
		
		/**
		 * Gives the copy its own mAudioCommParam, so the snapshot stored in mTestParamMap keeps
		 * its own settings object. Returns null if cloning fails.
		 */
		@Override
		public TestParam clone() {
			TestParam tp = null;
			try {
				tp = (TestParam)super.clone();
				if (mAudioCommParam != null) {
					tp.mAudioCommParam = mAudioCommParam.clone();
				}
				else {
					tp.mAudioCommParam = null;
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "TestParam clone throw CloneNotSupportedException : " + e.getMessage());
			}
			return tp;
		}
		
		/**
		 * Clears only the counters and keeps mAudioCommParam; tryExchangeDataTest calls it before
		 * each new series of trials.
		 */
		public void reset() {
			mTestSuccessCount = 0;
			mTestTotalCount = 0;
			mTestSuccessRate = 0;
		}
		//测试成功次数
		public int mTestSuccessCount = 0;
		//测试总次数
		public int mTestTotalCount = 0;
		//测试成功率
		public double mTestSuccessRate = 0;
		//通讯配置项
		public AudioCommParam mAudioCommParam = new AudioCommParam();
		//测试成功率
		public final static double TEST_SUCCESS_RATE = 0.90f;
		//测试最小次数
		public final static int TEST_TOTAL_MIN_COUNT = 10;
		//测试最大次数
		public final static int TEST_TOTAL_MAX_COUNT = 20;
		// 测试连续失败次数
		public final static int TEST_FAILURE_CONTINUOUS_COUNT = 3;
	}
	
	//CCommController对象
	protected CCommController mController = null;
	//应用程序上下文
	protected Context mContext = null;
	
	//通讯检测适配结果监听器对象
	protected ICommAdapterListener<AudioCommParam> mCommAdapterListener = null;
	//监听专用线程对象
	protected CommAdaptThread mCommAdaptThread = null;
	//监听处理器对象
	protected CommAdaptListenHandler mCommAdaptListenHandler = null;
	/**
	 * Created in initialize and hosts the looper for mCommAdaptListenHandler; release quits that
	 * looper and clears this field.
	 */
	protected HandlerThread mCommAdaptListenHandlerThread = null;
	//测试PRJ专用锁
	protected Object mTestTaskLock = new Object();

	/**
	 * Written by onError, zeroed by resetFlags before each send, and returned by tryExchangeData
	 * when a wait ends with no data.
	 */
	protected int mLastError = 0;
	
	//通用通行配置对象
	protected AudioCommParam mCommParam = new AudioCommParam();
	//测试期望的配置对象列表
	protected TreeMap<Double, TestParam> mTestParamMap = new TreeMap<Double, TestParam>();
	
	
	//////////////////////////////////////////////////////////////////////////////////////测试过程专用/////////////////////////////////////////////////////////////////////////////////////////

	//测试ExchangeData过程数据帧长度最大取值
	static protected final short TEST_EXCHANGE_SIZE_MAX = 512;
	// 标准接收波特率
	static protected final short TEST_BAUDRATE_STANDARD = 3675;
	//数据帧
	protected List<byte[]> mTestExchangeDataList = new ArrayList<byte[]>();
	/**
	 * Test frames of 512, 256 and 128 bytes, filled once by buildTransferData from
	 * initTestEnvironment.
	 */
	protected byte[] 
			//数据帧
			mTestExchangeData = new byte[TEST_EXCHANGE_SIZE_MAX],
			//半数据帧
			mTestExchangeDataHalf = new byte[TEST_EXCHANGE_SIZE_MAX / 2],
			//1/4数据帧
			mTestExchangeDataQuarter = new byte[TEST_EXCHANGE_SIZE_MAX / 4];
	//采样频率列表
	protected List<Integer> mSampleFrequencyList = new ArrayList<Integer>();
	//接收波特率列表
	protected List<Integer> mRecvBaudRateList = new ArrayList<Integer>();
	//发送端电压列表
	protected List<Integer> mVoltageList = new ArrayList<Integer>();
	//声音波形列表
	protected List<Integer> mWaveList = new ArrayList<Integer>();
	//输入源列表
	protected List<Integer> mAudioSourceList  = new ArrayList<Integer>();
	//发送端音量
	protected List<Float> mSendVolumeList  = new ArrayList<Float>();
	//测试进度
	protected int 
			//当前进度
			mCurrentTestProgress = 0,
			//测试总进度
			mTotalTestProgress = 0,
			//单次测试进度
			mOneTestProgress = 0;
	/**
	 * Set by release; the open, device and exchange steps check it and return an abort code (-2,
	 * or -3000 from tryExchangeData) so the sweep stops.
	 */
	protected boolean mInterrupted = false;

	//等待唤醒标记
	protected boolean mWaitFlag = false;
	/**
	 * Guards mWaitFlag and the result flags shared between the test thread and the controller
	 * callbacks.
	 */
	protected Object mWaitLock = new Object();
	/**
	 * Blocks until signalfor clears mWaitFlag or until timeout ms have passed since entry. Example
	 * with timeout 3000: a signal at 1200 ms ends the loop with true; no signal gives a wake-up
	 * near 3000 ms and returns false. Callers already hold mWaitLock, and wait() releases it so
	 * callbacks can get in.
	 */
	protected boolean waitfor(long timeout)
	{
		synchronized (mWaitLock) {
			boolean isRet = true;
			mWaitFlag = true;
			long now=System.currentTimeMillis();
			do {
				try {
					mWaitLock.wait(timeout);
					// The elapsed-time check runs before the loop condition, so a signal that
					// lands at or after the timeout still reports false.
					if (System.currentTimeMillis() - now >= timeout){
						isRet = false;
						mWaitFlag = false;
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while(mWaitFlag);
			return isRet;
		}
	}
	
	/**
	 * Uses notify because in this class only the test thread calls waitfor. Clearing the flag
	 * first is what ends the loop in waitfor.
	 */
	protected void signalfor()
	{
		synchronized (mWaitLock) {
			mWaitFlag = false;
			mWaitLock.notify();
		}
	}
	
	/**
	 * Runs on mCommAdaptListenHandlerThread's looper and turns posted messages into listener
	 * calls, so the listener is never called from the test thread.
	 */
	protected class CommAdaptListenHandler extends Handler {
		public final static int
			HANDLER_WHAT_PROGRESS = 0,
			HANDLER_WHAT_INFO = 1,
			HANDLER_WHAT_COMPLETE = 2,
			HANDLER_WHAT_RELEASE = 3;
		
		public CommAdaptListenHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Progress travels as two ints in arg1 and arg2; the ratio is computed on the handler
		 * side.
		 */
		public void SendMessageForProgress(int currProgress, int totalProgress)
		{
			Message msg = obtainMessage(HANDLER_WHAT_PROGRESS, currProgress, totalProgress);
			msg.sendToTarget();
		}
		
		/**
		 * Packs text and settings into a two-element list, unpacked in the same order by the
		 * HANDLER_WHAT_INFO case.
		 */
		public void SendMessageForInfo(String txt, AudioCommParam acp)
		{
			List<Object> listData = new ArrayList<Object>(2);
			listData.add(txt);
			listData.add(acp);
			Message msg = obtainMessage(HANDLER_WHAT_INFO, listData);
			msg.sendToTarget();
		}
		
		public void SendMessageForComplete(int result, AudioCommParam acp)
		{
			Message msg = obtainMessage(HANDLER_WHAT_COMPLETE, result, 0, acp);
			msg.sendToTarget();
		}
		
		public void SendMessageForRelease()
		{
			Message msg = obtainMessage(HANDLER_WHAT_RELEASE);
			msg.sendToTarget();
		}
		
		/**
		 * Holds the adapter's monitor, the same lock used by registerAdapterListener, startAdapt
		 * and release, so the listener cannot be replaced during a dispatch. Messages that arrive
		 * while no listener is set are dropped.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (AudioCommAdapter.this) {
				if (mCommAdapterListener == null) {
					return;
				}
				switch (msg.what) {
					case HANDLER_WHAT_PROGRESS:
					{
						int currProgress = msg.arg1;
						int totalProgress = msg.arg2;
						// With the totals from initTestEnvironment (3961), a current value of 66
						// gives about 0.0167. Values above the total are logged and clamped to 1.
						double rate = ( (double)currProgress ) / totalProgress;
						if (rate > 1) {
							Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + rate);
							rate = 1;
						}
						mCommAdapterListener.onProgress(rate);
						break;
					}
					case HANDLER_WHAT_INFO:
					{
						try {
							@SuppressWarnings("unchecked")
							List<Object> listData = (List<Object>)msg.obj;
							if (listData != null) {
								String strInfo = (String)listData.get(0);
								AudioCommParam acp = (AudioCommParam)listData.get(1);
								mCommAdapterListener.onInformation(strInfo, acp);
							}
						} catch (Exception e) {
							Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + e.getMessage());
						}
						break;
					}
					case HANDLER_WHAT_COMPLETE:
					{
						try {
							AudioCommParam acp = (AudioCommParam)msg.obj;
							int result = msg.arg1;
							mCommAdapterListener.onComplete(result, acp);
						} catch (Exception e) {
							Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + e.getMessage());
						}
						break;
					}
					case HANDLER_WHAT_RELEASE:
					{
						// If initialize has since installed a newer handler, this stale one only
						// stops its own looper instead of tearing down the new run. release is
						// reentrant here because this thread already holds the adapter's monitor.
						if (this == mCommAdaptListenHandler) {
							release();
						} else {
							getLooper().quit();
						}
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Holds mTestTaskLock for the whole sweep, so two runs never execute overallTestTask at once.
	 */
	protected class CommAdaptThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			synchronized (mTestTaskLock) {
				int ovt;
				Date dbegin = new Date();
				Date dend = null;
				ovt = overallTestTask();
				dend = new Date();
				long diff = (dend.getTime() - dbegin.getTime());
				// Splits the elapsed ms into fields without zero padding. Example: 3723456 ms
				// gives "1:2:3.456".
				long hours = (long) (diff / 1000 / 60 / 60 % 60);
				long min = (long) (diff / 1000 / 60 % 60);
				long sec = (long) (diff / 1000 % 60);
				long ms = (long) (diff % 1000);
				String strTimeInfo = "Elapse time : " + hours + ":" + min + ":" + sec + "." + ms;
				// -2 means aborted, so no final progress is sent; -1 means every combination
				// failed, so progress is pushed to 100% with empty settings; 0 means success.
				switch (ovt) {
					case -2:
					{
						mCommAdaptListenHandler.SendMessageForInfo(strTimeInfo, new AudioCommParam());
						mCommAdaptListenHandler.SendMessageForComplete(-2, new AudioCommParam());
						break;
					}
					case -1:
					{
						mCommAdaptListenHandler.SendMessageForInfo(strTimeInfo, new AudioCommParam());
						mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
						mCommAdaptListenHandler.SendMessageForComplete(-1, new AudioCommParam());
						break;
					}
					case 0:
					{
						// The highest key is the setting that just passed. Every failing entry
						// stored by tryExchangeDataTest has a rate below TEST_SUCCESS_RATE, and a
						// passing one has a rate at or above it.
						AudioCommParam acp = mTestParamMap.get(mTestParamMap.lastKey()).mAudioCommParam;
						mCommAdaptListenHandler.SendMessageForInfo(strTimeInfo, acp);
						mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
						mCommAdaptListenHandler.SendMessageForComplete(0, acp);
						break;
					}
					default:
					{
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "CommAdaptThread : overallTestTask return unknow code : " + ovt);
						break;
					}
				}
				// Posted last, so the looper handles it after the info, progress and complete
				// messages queued before it.
				mCommAdaptListenHandler.SendMessageForRelease();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////接口实现/////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 构造函数
	 * @param controller CCommController对象
	 * @param context 应用程序上下文
	 * @throws IllegalArgumentException 无效的参数
	 */
	public AudioCommAdapter(CCommController controller, Context context) 
	{
		// A null controller is replaced with a CCommControllerEx; only a null context is rejected.
		mController = controller;
		mContext = context;
		if ((mContext == null)) {
			throw new IllegalArgumentException("AudioCommAdapter : constructor arguments are invalid ; context = " + context);
		}
		if (mController == null) {
			mController = new CCommControllerEx();
		}
		initTestEnvironment();
	}
	
	/**
	 * Fills the buffer with random bytes seeded from the clock, then writes a four-byte 0xFF
	 * header and the big-endian length of the rest. Example: 512 bytes gives length 506 = 0x01FA,
	 * so bytes 4 and 5 are 0x01 and 0xFA. Null is ignored, and buffers under 6 bytes stay fully
	 * random.
	 */
	protected void buildTransferData(byte[] abytes)
	{
		if (abytes == null) {
			return;
		}
		Random random = new Random(System.currentTimeMillis());
		random.nextBytes(abytes);
		if (abytes.length < 6) {
			return;
		}
		abytes[0] = abytes[1] = abytes[2] = abytes[3] = (byte)0xFF;
		
		short sLen = (short) (abytes.length - 6);
		abytes[4] = (byte) ((sLen >> 8) & 0xFF);
		abytes[5] = (byte) (sLen  & 0xFF);
	}
	
	/**
	 * 初始化测试环境
	 */
	protected void initTestEnvironment()
	{
		buildTransferData(mTestExchangeData);
		buildTransferData(mTestExchangeDataHalf);
		buildTransferData(mTestExchangeDataQuarter);
		
		// The list order (512, 256, 128) is the order in which tryExchangeDataOverallTest tries
		// frame sizes.
		mTestExchangeDataList.clear();
		mTestExchangeDataList.add(mTestExchangeData);
		mTestExchangeDataList.add(mTestExchangeDataHalf);
		mTestExchangeDataList.add(mTestExchangeDataQuarter);
		
		// Tried in this order by tryOpen, which shrinks the list to the first rate that opens.
		// Because initialize never refills the list, later runs only try that rate.
		mSampleFrequencyList.add(44100);
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);

		// The cast applies before the division, giving 3675, 1837 and 918 baud.
		mRecvBaudRateList.add((int) TEST_BAUDRATE_STANDARD);
		mRecvBaudRateList.add((int) TEST_BAUDRATE_STANDARD / 2);
		mRecvBaudRateList.add((int) TEST_BAUDRATE_STANDARD / 4);
		
		mVoltageList.add(1000);
		mVoltageList.add(3300);
		mVoltageList.add(250);
		mVoltageList.add(60);
		mVoltageList.add(15);
		
		mAudioSourceList.add(AudioSource.MIC);
		mAudioSourceList.add(AudioSource.VOICE_RECOGNITION);
		
		mSendVolumeList.add((float)1.0f);
		mSendVolumeList.add((float)0.2f);
		
		mCurrentTestProgress = 0;
		// Budgets 22 steps for each of the 3 frames, so 66 per combination. With 3 baud rates, 5
		// voltages, 2 sources and 2 volumes, the total becomes 60 × 66 + 1 = 3961.
		mOneTestProgress = 22 * mTestExchangeDataList.size();
		// calc total test count RecvBaudRate:3, voltage:5, SendVolume:2, AudioSource:2
		mTotalTestProgress = mRecvBaudRateList.size() * mVoltageList.size() * mAudioSourceList.size() * mSendVolumeList.size() * mOneTestProgress + 1;
	}

	/**
	 * Refused while a sweep thread is alive, so the listener stays fixed for a running test.
	 */
	@Override
	public synchronized boolean registerAdapterListener(ICommAdapterListener<AudioCommParam> lsn) {
		if ((mCommAdaptThread != null) && mCommAdaptThread.isAlive()) {
			return false;
		}
		mCommAdapterListener = lsn;
		return true;
	}
	
	/**
	 * Returns false without starting anything if no listener is set or a sweep is still running.
	 */
	@Override
	public synchronized boolean startAdapt() {
		if (mCommAdapterListener == null) {
			return false;
		}
		if ((mCommAdaptThread != null) && mCommAdaptThread.isAlive()) {
			return false;
		}
		if ((mController == null) || (mContext == null)) {
			return false;
		}
		//执行初始化操作
		initialize();
		return true;
	}

	@Override
	public synchronized void stopAdapt() {
		//执行资源释放操作
		release();
	}
	
	/**
	 * The handler thread and its handler must exist before the test thread starts, because the
	 * test thread posts to mCommAdaptListenHandler right away; HandlerThread.getLooper blocks
	 * until the looper is ready. The map is cleared so lastKey reflects only this run.
	 */
	protected synchronized void initialize()
	{
		mInterrupted = false;
		mTestParamMap.clear();
		
		mCurrentTestProgress = 0;
		//创建监听器处理器
		mCommAdaptListenHandlerThread = new HandlerThread("Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
		mCommAdaptListenHandlerThread.setDaemon(true);
		mCommAdaptListenHandlerThread.start();
		mCommAdaptListenHandler = new CommAdaptListenHandler(mCommAdaptListenHandlerThread.getLooper());
		
		//启动测试线程
		mCommAdaptThread = new CommAdaptThread();
		mCommAdaptThread.setDaemon(true);
		mCommAdaptThread.start();
	}
	
	/**
	 * Sets the interrupt flag and signals first, so a test thread blocked in waitfor wakes and
	 * stops. Looper.quit drops messages that have not yet been delivered.
	 */
	protected synchronized void release()
	{
		mInterrupted = true;
		signalfor();

		if (mCommAdaptListenHandlerThread != null) {
			mCommAdaptListenHandlerThread.getLooper().quit();
			mCommAdaptListenHandlerThread = null;
		}
		if (mCommAdaptThread != null) {
			// The join is skipped when release runs on the test thread itself, since a thread
			// cannot wait for itself. Otherwise it waits up to 20 s.
			if ((Thread.currentThread().getId() != mCommAdaptThread.getId()) && mCommAdaptThread.isAlive()) {
				try {
					mCommAdaptThread.join(20 * 1000); //使用join以保证将线程完全关闭
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mCommAdaptThread = null;
		}
		if (mTestParamMap != null) {
			mTestParamMap.clear();
		}
	}
	
	/** The protocol the controller is opened with; F2F here. */
	protected CCommController.CommProject getCommProject() {
		return CCommController.CommProject.PRJ_COMM_F2F;
	}

	/**
	 * A rate is used only if rate / send baud (integer division) is at least 4. Example: with a
	 * send baud of 11025, 44100 gives 4 and is tried, while 22050 gives 2 and is skipped. Play and
	 * record rates are set equal. Returns 0 on the first successful Open, -2 when interrupted, and
	 * -1 when no rate opens.
	 */
	protected int tryOpen(AudioCommParam acp)
	{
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
			int error = mController.Open(acp, mContext, this, getCommProject());
			if (error == 0) {
				mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", acp.clone());
				
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "try open success." + FreqencyItem);
				// Keeps only the working rate, so every later combination opens at this rate
				// alone.
				mSampleFrequencyList.clear();
				mSampleFrequencyList.add(FreqencyItem);
				return 0;
			}
		}
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", acp.clone());
		return -1;
	}
	/**
	 * Set only by onParameter and onData while a wait is pending, and read after waitfor returns.
	 */
	protected boolean mParamFlag = false;
	protected boolean mDataFlag = false;
	
	/**
	 * Called before each send so that a result from an earlier exchange is not counted.
	 */
	private void resetFlags() {
		mParamFlag = false;
		mDataFlag = false;
		mLastError = 0;
	}
	
	/**
	 * 3000 ms of slack is added to every exchange wait, and a further 6000 ms to the first device
	 * open of a run.
	 */
	static protected final int WAIT_TIMEOUT_MIN = (int) (1000 * 3);
	static protected final int WAIT_TIMEOUT_LAUNCH = (int) (1000 * 6);
	/**
	 * True until the first successful device open in a run; overallTestTask sets it again at the
	 * start of each run.
	 */
	protected boolean mIsLaunchFlag = true;

	/**
	 * Bits are (frameSize + 10) × 11 + 46, and the time in ms is bits × 1000 / baud. Example: 512
	 * bytes at 3675 baud gives 5788 bits, or 1574 ms.
	 */
	protected int calcElapseTime(int baud, int frameSize) {
		int bit = (int) ((frameSize + 10) * 11 + 46);
		int time = bit * 1000 / baud;
		return time;
	}

	/**
	 * Adds the frame and an 8-byte reply at the send rate, the same two at the receive rate, and
	 * WAIT_TIMEOUT_MIN. Example: 64 bytes with both rates at 3675 gives 234 + 66 + 234 + 66 + 3000
	 * = 3600 ms.
	 */
	protected int calcExchangeTime(AudioCommParam acp, int sz) {
		int nSizeTime = 0;
		short nCurrRecvBaudRate = acp.XCP_getRecvBaud();
		short nSendBaudRate = acp.XCP_getSendBaud();
		nSizeTime += calcElapseTime(nSendBaudRate, sz); // 发送数据时间
		
		nSizeTime += calcElapseTime(nSendBaudRate, 0 + 8); // CMD回发时间

		nSizeTime += calcElapseTime(nCurrRecvBaudRate, sz); // 接收数据时间
		
		nSizeTime += calcElapseTime(nCurrRecvBaudRate, 0 + 8); // CMD接收时间
		
		nSizeTime += WAIT_TIMEOUT_MIN;
		return nSizeTime;
	}

	/**
	 * The timeout covers a 64-byte exchange, plus WAIT_TIMEOUT_LAUNCH on the first attempt; in the
	 * example above that is 9600 ms. Holding mWaitLock from before SendParameter until wait()
	 * releases it makes a fast onParameter block until mWaitFlag is already true, so its result is
	 * not lost.
	 */
	protected int tryOpenDevice(AudioCommParam acp) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice");
		int timeout = calcExchangeTime(acp, 64);
		if (mIsLaunchFlag) {
			timeout += WAIT_TIMEOUT_LAUNCH;
		}
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "Calc OpenDevice Wait Timeout = " + timeout);
		synchronized (mWaitLock) {
			mCommAdaptListenHandler.SendMessageForInfo("Try open device.", acp);
			if (mController.isOpened()) {
				if (mInterrupted) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice but Interrupted.");
					return -2;
				}
				resetFlags();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice SendParameter.");
				int error = mController.SendParameter();
				if (error != 0) {
					// -10 returns -2, which makes overallTestTask abandon the whole sweep instead
					// of moving to the next combination.
					if (error == -10) {
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
						return -2;
					}
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice SendParameter fail...");
					return -1;
				}
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice wait result.");
				// A timeout is only logged; the outcome depends on mParamFlag alone, and
				// mLastError is ignored here.
				if (!waitfor(timeout)) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice waitfor timeout...");
				}
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice wait result = " + mParamFlag);
				if (mParamFlag) {
					mCommAdaptListenHandler.SendMessageForInfo("Open device success.", acp.clone());
					return 0;
				}
				mCommAdaptListenHandler.SendMessageForInfo("Open device failure.", acp.clone());
				return -1;
			}
			Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryOpenDevice is not opened...");
			return -1;
		}
	}
	
	/**
	 * Uses the same locking as tryOpenDevice. Returns 0 if onData arrived, the onError code if one
	 * woke the wait, -3000 for a timeout, an interrupt or a wake-up with neither flag set (as from
	 * release), SendData's own nonzero code, or -7 if the controller is not open.
	 */
	protected int tryExchangeData(byte[] abytes, int timeout)
	{
		synchronized (mWaitLock) {
			if (mController.isOpened()) {
				if (mInterrupted) {
					return -3000;
				}
				resetFlags();
				int error = mController.SendData(abytes);
				if (error == 0) {
					if (waitfor(timeout)) {
						if (mDataFlag) {
							return 0;
						} else {
							if (mLastError != 0) {
								return mLastError;
							} else {
								return -3000;
							}
						}
					} else {
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
								"tryExchangeData waitfor timeout..." + timeout);
						return -3000;
					}
				}
				return error;
			}
			return -7;
		}
	}
	
	/**
	 * Repeats the exchange up to 20 times with early exits. Codes -10 or -9, or an interrupt, give
	 * -2; three failures with no success give -1. From trial 10 onward it passes once 18 of the 20
	 * possible trials have succeeded and fails once 18 can no longer be reached. Example: 7
	 * successes in 10 trials gives upperBound (20 - 10 + 7)/20 = 0.85, so it fails.
	 */
	protected int tryExchangeDataTest(byte[] abytes, TestParam tp) {
		tp.reset();
		int timeout = calcExchangeTime(tp.mAudioCommParam, abytes.length);
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "Calc ExchangeData Wait Timeout = " + timeout);
		int error = 0;
		int tryCount = 0;
		while(true)
		{
			error = tryExchangeData(abytes, timeout);
			++tryCount;
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + tryCount, mTotalTestProgress);
			if (mInterrupted) {
				return -2;
			}
			switch (error) {
				case -10:
				case -9:
				{
					return -2;
				}
				case 0:
				{
					++tp.mTestSuccessCount;
					break;
				}
				default:
					break;
			}
			++tp.mTestTotalCount;
			tp.mTestSuccessRate = (double)tp.mTestSuccessCount / tp.mTestTotalCount;
			double upperBound = ((double)TestParam.TEST_TOTAL_MAX_COUNT - tp.mTestTotalCount + tp.mTestSuccessCount) / TestParam.TEST_TOTAL_MAX_COUNT;
			double lowerBound = (double) tp.mTestSuccessCount / TestParam.TEST_TOTAL_MAX_COUNT;
			if (tp.mTestSuccessCount == 0
					&& tp.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT) {// 如果测试连续TEST_FAILURE_CONTINUOUS_COUNT次失败,提前结束.
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryExchangeDataTest : test continue failure");
				return -1;
			}
			if (tp.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT) {
				// TEST_SUCCESS_RATE is the float literal 0.90f widened to double, just under 0.9,
				// so 18/20 = 0.9 passes.
				if (lowerBound >= TestParam.TEST_SUCCESS_RATE) {
					
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryExchangeDataTest : test success early and new param = " + tp.toString());
					// Entries are keyed by the Double rate, so an equal rate replaces the earlier
					// entry.
					mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
					return 0;
				} else if (upperBound < TestParam.TEST_SUCCESS_RATE) {
					// For an early failure, an entry with an equal rate is replaced only when this
					// series ran more trials.
					TestParam tp_temp = mTestParamMap.get(tp.mTestSuccessRate);
					if (tp_temp != null) {
						if (tp_temp.mTestTotalCount < tp.mTestTotalCount) {
							mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
							Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryExchangeDataTest : fail but higher rate param = " + tp.toString());
						}
					}
					else {
						mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryExchangeDataTest : fail but first rate param  = " + tp.toString());
					}
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryExchangeDataTest : test fail and new param = " + tp.toString());
					return -1;
				}
			}
			if (tp.mTestTotalCount >= TestParam.TEST_TOTAL_MAX_COUNT) {
				mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
				if (tp.mTestSuccessRate >= TestParam.TEST_SUCCESS_RATE) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryExchangeDataTest : test max count for success and new param = " + tp.toString());
					return 0;
				}
				else {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryExchangeDataTest : test mac count for failure and new param = " + tp.toString());
					return -1;
				}
			}
		}
	}

	/**
	 * Tries the frames from largest to smallest, setting the frame length on acp and snapshotting
	 * it into tp. It stops at the first success (0) or abort (-2); -1 and unknown codes move on to
	 * the next frame. Returns the last code seen.
	 */
	protected int tryExchangeDataOverallTest(AudioCommParam acp)
	{
		TestParam tp = new TestParam();
		int error = 0;
		for (byte[] abytes : mTestExchangeDataList) {
			acp.XCP_setFrameLength((short)abytes.length);
			tp.mAudioCommParam = acp.clone();
			mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", acp.clone());
			error = tryExchangeDataTest(abytes, tp);
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + TestParam.TEST_TOTAL_MAX_COUNT, mTotalTestProgress);
			switch (error) {
				case 0:
				{
					mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success," + tp.toString(), tp.mAudioCommParam.clone());
					return error;
				}
				case -1:
				{
					mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail," + tp.toString(), tp.mAudioCommParam.clone());
					break;
				}
				case -2:
				{
					mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted," + tp.toString(), tp.mAudioCommParam.clone());
					return error;
				}
				default:
				{
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + error);
					break;
				}
			}
		}
		return error;
	}
	
	/**
	 * 整体测试任务
	 */
	protected int overallTestTask()
	{
		int error = -1;
		mIsLaunchFlag = true;
		for (float SendVolume : mSendVolumeList) {
			for (int AudioSourceItem : mAudioSourceList) {
				for (int RecvBaudItem : mRecvBaudRateList) {
					for (int VoltageItem : mVoltageList) {
						int ProgressIndex = 0;
						mCommParam.XCP_setSendVolume(SendVolume);
						mCommParam.XCP_setAudioSource(AudioSourceItem);
						mCommParam.XCP_setRecvBaud((short)RecvBaudItem);
						mCommParam.XCP_setVoltage((short)VoltageItem);
						// Reset to 512 because tryExchangeDataOverallTest leaves the last frame
						// size it tried on this object.
						mCommParam.XCP_setFrameLength((short)TEST_EXCHANGE_SIZE_MAX);
						error = tryOpen(mCommParam);
						++ProgressIndex;
						mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + ProgressIndex, mTotalTestProgress);
						if (error == 0) {
							error = tryOpenDevice(mCommParam);
							++ProgressIndex;
							mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + ProgressIndex, mTotalTestProgress);
							if (error == 0) {
								// Later combinations drop the extra launch wait once any device
								// open has succeeded.
								mIsLaunchFlag = false;
								error = tryExchangeDataOverallTest(mCommParam);
								if (error == 0) {
									return error;
								}
							}
						}
						// Advances by the full 66-step budget whatever stage this combination
						// reached, keeping the total of 3961 consistent.
						mCurrentTestProgress += mOneTestProgress;
						mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);
						if (-2 == error) {
							return error;
						}
					}
				}
			}
		}
		return error;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////监听器实现////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onParameter(byte[] buf) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onParameter");
		// Counted only while a wait is pending; a parameter reply that arrives outside a wait is
		// only logged.
		synchronized (mWaitLock) {
			if (mWaitFlag) {// 等待时接收数据
				mParamFlag = true;
				signalfor();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onParameter len = " + buf.length);
			}
		}
	}
	
	@Override
	public void onData(byte[] buf) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onData");
		synchronized (mWaitLock) {
			// Same rule as onParameter: data counts only while a wait is pending.
			if (mWaitFlag) {// 等待时接收数据
				mDataFlag = true;
				signalfor();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onData len = " + buf.length);
			}
		}
	}

	/**
	 * Only logged; this callback and the plug, message and send callbacks below never wake the
	 * waiting test thread.
	 */
	@Override
	public void onCancel(byte[] buf) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onCancel");
	}
	
	@Override
	public void onShutdown(byte[] buf) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onShutdown");
	}

	@Override
	public void onMessage(byte[] buf) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onMessage");
	}

	@Override
	public void onError(int code, String strError) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onError");
		// The code is stored and the waiter is woken even if none is pending; resetFlags clears
		// that stale code before the next send.
		synchronized (mWaitLock) {
			mLastError = code;
			switch (code) {
				default:
				{
					signalfor();
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onError - code = " + code + " " + strError);
					break;
				}
			}
		}
	}
	
	@Override
	public void onDevicePlugged() {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onDevicePlugged");
	}

	@Override
	public void onDeviceUnplugged() {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onDeviceUnplugged");
	}
	
	@Override
	public void onSend(byte type) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",  "onSend type = " + type);
	}
}
