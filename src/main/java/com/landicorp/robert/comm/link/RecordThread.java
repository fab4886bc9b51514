/*
 * Captures mono 16-bit PCM from an AudioRecord on its own thread and queues full short[] chunks
 * that a consumer takes with GetDataFromRecordQueue. run() holds the thread's own monitor for its
 * whole life and gives it up only inside wait() while suspended, so the empty synchronized(this)
 * blocks in SuspendRecord and Stop act as barriers that return only once the loop is parked or
 * finished. start() leaves the thread suspended; ResumeRecord starts the recorder under that
 * monitor, clears bSuspend and wakes the loop. Start and read failures are reported through the
 * routine Handler taken from the setting.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Process;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

import java.util.Date;

/**
 *
 * 录音线程：<br>
 * 1)默认启动后，即处于录音等待状态<br>
 * 2)ResumeRecord()用于恢复开始录音<br>
 * 3)SuspendRecord()用于暂停录音<br>
 *
 *
 */
public class RecordThread extends Thread{
	//设置
	protected int m_sampleRate = 44100;
	/**
	 * Multiplier applied to the minimum buffer size when the AudioRecord is built; the constructor
	 * replaces this default with the setting's value.
	 */
	protected int m_recordBufRate = 2*2;
	
	/**
	 * Filled by initForAudioRecord from getMinBufferSize; readSize takes the same number and uses
	 * it as the count of shorts in each queued chunk.
	 */
	protected int recordBufSize = 0;
	protected AudioRecord audioRecord = null;
	protected int readSize = 0;						//每次读取的数据量
	
	///接收队列
	protected SyncQueue<short[]> recordQueue = new SyncQueue<short[]>();
	
	///退出标志
	protected boolean bExit = false;
	///暂停
	protected boolean bSuspend = true;
	
	///用于判断长时间等不到录音问题
	protected long blockTimeout = 3000;
	
	/**
	 * Receives failure messages; it may be null, so every send checks it first.
	 */
	protected Handler mRoutineHandler = null;
	
	/**
	 * Only releaseAudioRecord takes this lock.
	 */
	protected Object audioLockObject = new Object();		//用于audioRecord对象的同步取用
	
	/**
	 * Serialises SuspendRecord and ResumeRecord so a resume cannot interleave with a suspend.
	 */
	protected Object lockObject = new Object();		//暂停，恢复同步锁
	
	protected int audioSource = AudioSource.MIC;

	public static final String LOG_FILENAME = "I-RecordThread.txt";

	
	/**
	 * 构造
	 * @param setting
	 */
	public RecordThread(CSetting setting) {
		m_sampleRate = setting.getRecordSampleRate();
		m_recordBufRate = setting.getRecordBufRate();
		
		mRoutineHandler = setting.getRoutineHandler();
		
		// Read once here, so later changes to the setting do not reach an existing thread.
		audioSource = checkAudioSource(setting.getRecordSource());
	}

	/**
	 * Any value outside the seven listed sources falls back to MIC; for example
	 * AudioSource.VOICE_COMMUNICATION is not listed and becomes MIC.
	 */
	protected int checkAudioSource(int source){
		int result = AudioSource.MIC;
		switch (source) {
		case AudioSource.CAMCORDER:
		case AudioSource.DEFAULT:
		case AudioSource.MIC:
		case AudioSource.VOICE_CALL:
		case AudioSource.VOICE_RECOGNITION:
		case AudioSource.VOICE_DOWNLINK:
		case AudioSource.VOICE_UPLINK:
			result = source;
			break;

		default:
			result = AudioSource.MIC;
			break;
		}
		
		return result;
	}
	
	/**
	 * 挂起录音
	 * @return
	 */
	public boolean SuspendRecord(){
		synchronized (lockObject) {
			// The run loop sees the flag only after finishing its current chunk, then stops the
			// recorder, clears the queue and waits.
			if (!bSuspend) {
				bSuspend = true;
			}
			//等待录音线程释放锁（进入等待状态）
			synchronized (this) {
			}
		}
		return true;		
	}
	/**
	 * 恢复录音
	 * @return
	 */
	public boolean ResumeRecord(){
		// Does nothing and returns true when already running. Otherwise it needs the thread
		// monitor, which run() frees only while waiting, then tries for up to blockTimeout ms
		// (3000 by default) to get the recorder running before clearing bSuspend.
		synchronized (lockObject) {
			if (bSuspend) {
				synchronized (this) {
					if (blockForStartAudioRecord(blockTimeout)) {
						bSuspend = false;
						// The woken loop cannot continue until this method leaves the synchronized
						// block.
						notify();
						try {
							//sleep需在notify之后，避免recordThread先于main获得锁重新进入while(){}
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						return true;
					} else {
						// bSuspend stays true here, so the loop keeps waiting.
						if ( null !=  mRoutineHandler) {
							//麦克风启动失败
							mRoutineHandler.obtainMessage(-2,
									0, 0, null).sendToTarget();
						}
						return false;
					}
				}
			}else {
				return true;
			}
		}
	}
	
	/**
	 * 停止录音
	 */
	public void Stop(){
		// Suspending first parks the loop in wait(); the interrupt then makes wait() throw, and
		// the catch sees bExit and leaves the loop, which runs release().
		SuspendRecord();
		bExit = true;
		this.interrupt();
		
		//等待录音线程释放锁
		synchronized (this) {
		}
	}

    /**
     * Blocks while the queue is empty; SyncQueue returns null if the caller is interrupted while
     * the queue is still empty.
     */
    public short[] GetDataFromRecordQueue(){
    	return recordQueue.decrease();
    }
    
    /**
     * 复位： 清除queue
     */
    public void reset(){
    	// Waiting consumers are woken, find the queue empty and wait again.
    	if(null != recordQueue) recordQueue.clear();
    }
    
	@Override
	public synchronized void start() {
		// Starting suspended makes the first loop pass stop the not-yet-started recorder, clear
		// the queue and wait for ResumeRecord.
		bExit = false;
		bSuspend = true;
		super.start();
	}

	@Override
	public void run() {
		synchronized (this) {
		super.run();
		
		try{
			init();
			for(;;){
				// Suspended path: the recorder is stopped but kept, so a later resume can restart
				// it without rebuilding.
				if (bSuspend) {
					stopAudioRecord();
					//释放！
					if (null != recordQueue) {
						recordQueue.clear();
					}
					
					try {
						wait();
					} catch (InterruptedException e) {
						if(bExit) break;
					}
				}
				if(bExit) break;
					
				// read may return fewer shorts than asked, so offset and leave advance; for
				// example with readSize 4096 a first read of 2048 leaves 2048 to read at offset
				// 2048.
				int leave = readSize;
				int offset = 0;
				int count = 0;
				short[] buf = new short[leave];
				do {
					count = audioRecord.read(buf,offset, leave);
					if (count == AudioRecord.ERROR_INVALID_OPERATION
							|| count == AudioRecord.ERROR_BAD_VALUE
							|| count == 0) {
						break;
					}
					leave -= count;
					offset += count;
				} while (leave > 0);
				
				// count is positive here only when the do-loop ended with leave at zero, because
				// every break has a count of zero or an error code; so only full chunks are queued
				// and a partial one is dropped.
				if (count > 0) {
					recordQueue.increase(buf);
				} else {
					// A failed read while recording should be running triggers a report and one
					// rebuild of the recorder.
					if (!bSuspend && !bExit) {
						if ( null !=  mRoutineHandler) {
							//麦克风读取失败
							mRoutineHandler.obtainMessage(-3,
									0, 0, null).sendToTarget();
						}
						// After release audioRecord is null, so tryForStartAudioRecord goes
						// straight to building a new recorder.
						releaseAudioRecord();
						if (!tryForStartAudioRecord()) {
							// The rebuild failed; park until the next ResumeRecord() rebuilds it.
							bSuspend = true;
						}
					}
				}
			}
		}catch (Exception e) {
			// Any exception ends the loop; the finally block still releases the recorder and
			// clears the queue.
			e.printStackTrace();
		}finally {
			release();	
		}
	}
	}
 
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
	}
	/**
	 * Internal buffer is m_recordBufRate times the minimum size; with rate 2 and a minimum of 4096
	 * bytes it is 8192. On an exception audioRecord keeps its previous value, which is null after
	 * a release.
	 */
	protected void initForAudioRecord(){
		try {
			recordBufSize = AudioRecord.getMinBufferSize(m_sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			readSize = recordBufSize;
			
			audioRecord = new AudioRecord(
					audioSource,
					m_sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, m_recordBufRate
							* recordBufSize);
		}catch (Exception e) {
			Logger.shareInstance().writeLog(
					LOG_FILENAME,
					"RecordThread : initForAudioRecord exception :"
							+ e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns true at once if already recording; false if there is no recorder, it is not
	 * initialised, or startRecording did not reach the recording state.
	 */
	protected boolean startForAudioRecord(){
		try {
			if (null == audioRecord) {
				return false;
			}
			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				return true;
			}
			try {
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					return false;
				}
				audioRecord.startRecording();	
				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					return false;
				}
			} catch (IllegalStateException e) {
				Logger.shareInstance().writeLog(LOG_FILENAME,
						"startForAudioRecord start Exception:" + e.toString());
				e.printStackTrace();
				return false;
			}

			return true;
		} catch (Exception e) {
			Logger.shareInstance().writeLog(
					LOG_FILENAME,
					"RecordThread : startForAudioRecord exception :"
							+ e.toString());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 尝试初始化开始录音
	 * @return
	 */
	protected boolean tryForStartAudioRecord(){
		// Makes a single rebuild attempt when the current recorder cannot be started.
		if (!startForAudioRecord()) {
			releaseAudioRecord();
			initForAudioRecord();
			return startForAudioRecord();
		}
		return true;
	}
	/**
	 * 堵塞探测开始录音
	 * @param timeout：堵塞最大时间
	 * @return：是否启动成功
	 */
	protected boolean blockForStartAudioRecord(long timeout){
		// Rebuilds repeatedly with no pause until a start succeeds, timeout ms have passed or
		// bExit is set. The clock is checked only after a failed attempt, so at least one rebuild
		// is always tried.
		if(!startForAudioRecord()){
			releaseAudioRecord();
			Date begin = new Date();
			do{
				releaseAudioRecord();
				initForAudioRecord();
				if(!startForAudioRecord()){
					if ((new Date().getTime() - begin.getTime()) >= timeout) {
						Logger.shareInstance().writeLog(
								LOG_FILENAME,
								"blockForStartAudioRecord Timeout :"
										+ timeout);
						break;
					}
					if (bExit)
					{
						break;
					}
					continue;
				}else {
					return true;
				}
			}while(true);
			return false;
		}
		return true;
	}

	/**
	 * 停止录音
	 */
	protected void stopAudioRecord(){
		// Stops only a recorder that is initialised and keeps the object, so it can be started
		// again.
		try {
			if (null != audioRecord) {
				if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
					try {
						audioRecord.stop();
					} catch (IllegalStateException e) {
						Logger.shareInstance().writeLog(
								LOG_FILENAME,
								"audioRecord stop fail,state is wrong :"
										+ e.toString());
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Logger.shareInstance()
					.writeLog(
							LOG_FILENAME,
							"RecordThread : stopAudioRecord exception :"
									+ e.toString());
			e.printStackTrace();
		}
	
	}
	/**
	 * 释放录音对象
	 */
	protected void releaseAudioRecord() {
		// Also stops the recorder, then nulls the field so start attempts report false until
		// initForAudioRecord builds a new one.
		synchronized (audioLockObject) {
			try {
				if (null != audioRecord) {
					stopAudioRecord();
					audioRecord.release();
					audioRecord = null;
				}
			} catch (Exception e) {
				Logger.shareInstance().writeLog(
						LOG_FILENAME,
						"RecordThread : releaseAudioRecord exception:"
								+ e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called at the top of run(), so the priority change applies to the recording thread itself.
	 */
	protected void init(){
		//提高录音线程优先级，解决部分录音缺失的问题
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		
		initForAudioRecord();
	}
	
	/**
	 * Runs from run()'s finally block on every exit path.
	 */
	protected void release(){
		releaseAudioRecord();
	
		if (recordQueue!=null) {
			recordQueue.clear();
		}
		
	}
}
