/*
 * Plays byte messages as an encoded PCM signal through an Android AudioTrack on its own thread.
 * Play and PlayMuteStream queue items; byte data is encoded first with 0.1 s of leading silence.
 * run() takes items from playQueue and writes them to the track in buffer-sized chunks. For tagged
 * items it posts a done (what 0) or failed (what -1) message to the routine handler. run() holds
 * the thread's own monitor and releases it only inside wait(), so SuspendPlay, ResumePlay and
 * Stop, which lock it too, proceed once the thread is parked. start() leaves the thread suspended
 * until ResumePlay.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

public class PlayThread extends Thread {
	
	/**
	 * @brief 播放日志文件名
	 */
	public final static String LOG_FILENAME = "I-PlayThread.txt";
	/**
	 * @brief 无效标记 表示tag1或则tag2无效
	 */
	public final static int TAG_NONE = -1;	
	/**
	 * @brief 静音停顿时间（秒）
	 */
	protected final static float MUTE_TIME = (float) 0.1;
	
	/**
	 * @brief 声音播放器采样率(可设置，默认44100)
	 */
	protected int m_sampleRate = 44100;
	/**
	 * @brief 声音播放缓冲因子(可设置，默认2),真实的缓冲大小 = m_playBufRate * AudioTrack.getMinBufferSize();
	 */
	protected int m_playBufRate = 2;	
	
	/**
	 * @brief 不同的波特率设置,播放速度是不一致的	
	 */
	protected int m_playBaudRate = 3675;
	/**
	 * @brief 播放器
	 */
	protected AudioTrack audioTrack = null;
	/**
	 * @brief 播放缓冲空间大小
	 */
	protected int playBufSize = 0; 
	/**
	 * @brief 是否退出
	 */
	protected boolean bExit = false;
	/**
	 * @brief 声音播放队列
	 */
	protected SyncQueue<PlayData> playQueue = new SyncQueue<PlayData>();
	
	/**
	 * @brief 左声道音量（软件音量，范围为：0~1）
	 */
	protected float m_leftVolumn = AudioTrack.getMaxVolume();
	/**
	 * @brief 右声道音量（软件音量，范围为：0~1）
	 */
	protected float m_rightVolumn = AudioTrack.getMaxVolume();
	/**
	 * @brief 最小音量（软件音量，范围为：0~1）
	 */
	protected float m_minVolumn = AudioTrack.getMinVolume();	
	/**
	 * @brief 最大音量（软件音量，范围为：0~1）
	 */
	protected float m_maxVolumn = AudioTrack.getMaxVolume();
	/**
	 * @brief 编码信号实例
	 */
	protected Encode encode = null;
	/**
	 * @brief 消息回调Handle
	 */
	protected Handler mRoutineHandler = null;
	/**
	 * @brief 静音信号数据
	 */
	protected short[] mMuteData = null;
	/**
	 * @brief 播放线程是否挂起
	 */
	protected boolean bSuspend = true;
	/**
	 * @brief 挂起状态的修改通过lockObject同步，播放线程的wait()/notify()通过this同步。
	 */	
	protected Object lockObject = new Object();
	
	/**
	 * @brief 构造声音播放线程
	 */
	public PlayThread(CSetting setting) {
		// Left, right and maximum volume all take the configured play volume, so SetSoftPower
		// restores that level rather than the track maximum.
		m_sampleRate = setting.getPlaySampleRate();
		m_playBaudRate = setting.getPlayBaudRate();
		m_playBufRate = setting.getPlayBufRate();
		m_leftVolumn = setting.getPlayVolume();
		m_rightVolumn = setting.getPlayVolume();	
		m_maxVolumn = setting.getPlayVolume();
		encode = setting.getEncode();
		mRoutineHandler = setting.getRoutineHandler();
		// Building the track here sets playBufSize before start(). Its result is ignored; a failed
		// track is rebuilt by tryForStartAudioTrack on the first ResumePlay.
		initForAudioTrack();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	protected void init(){
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		//设置播放数据对象
		int mRealBufSize = m_playBufRate*playBufSize;
		if (mRealBufSize == 0) {
			throw new IllegalArgumentException("Arguments Error: PlayThread init() EncodeMuteData throw Exception");
		}
		mMuteData = EncodeMuteData(mRealBufSize);	
		// This silence is queued once as the first item. The same array is written whenever the
		// queue is empty.
		Play(mMuteData);
	}
	
	protected boolean tryForStartAudioTrack(){
		// A failed start releases the track, builds a new one from the current settings and tries
		// once more. A second failure returns false.
		if(!startForAudioTrack()){
			//启动失败时重建播放器后再试一次
			releaseAudioTrack();
			initForAudioTrack();
			return startForAudioTrack();
		}
		else{
			return true;
		}
	}
	
	/**
	 * @brief 初始化声音播放器
	 * @return 初始化成功与否标志
	 */
	protected boolean initForAudioTrack() {
		try {
			// Minimum size in bytes for mono 16-bit output; the track is given m_playBufRate times
			// that.
			playBufSize = AudioTrack.getMinBufferSize(m_sampleRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_sampleRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					m_playBufRate*playBufSize, AudioTrack.MODE_STREAM);
			// A track that did not reach STATE_INITIALIZED stays in audioTrack but is reported as
			// false, and startForAudioTrack then refuses it.
			if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
				return false;
			}	
			return true;
		} catch (Exception e) {
			Log.e("PlayThread", "PlayThread : initForAudioTrack exception...");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @brief 开启声音播放器
	 * @return 开启声音播放器成功与否标志
	 */
	protected boolean startForAudioTrack(){
		try {
			if (audioTrack == null
				||  AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
				return false;
			}
			
			audioTrack.play();	
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				return false;
			}
			
			// Track volume goes back to the maximum on every start, so a level set by
			// SetSoftVolumn holds only until the next start.
			if(audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume()) != AudioTrack.SUCCESS){
				Log.e("AudioTrack", "setStereoVolume fail...");
			}
			
			return true;
		} catch (IllegalStateException e) {
			Log.e("PlayThread", "audioTrack play() fail...throw exception(1)");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
 	 * @brief 停止声音播放器
	 */
	protected void stopAudioTrack(){
		try {
			if (audioTrack != null) {
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
					try{
						audioTrack.stop();	
					}
					catch(IllegalStateException exp){
						exp.printStackTrace();
					}	
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @brief 释放声音播放器资源
	 */
	protected void releaseAudioTrack(){
		try {
			if (audioTrack != null) {
				// 覆盖在stop()时候的异常现象
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					audioTrack.stop();
				}			
				audioTrack.release();
				audioTrack = null;
			}
		} catch (Exception e) {
			Log.e("PlayThread", "PlayThread : releaseAudioTrack exception...");
			e.printStackTrace();
		}	
	}
	
	/**
	 * @brief 播放器资源释放
	 */
	protected void release(){		
		releaseAudioTrack();
		
		if(playQueue != null){
			playQueue.clear();	//清除播放数据
		}
	}	
	
	/**
	 * 挂起声音播放线程
	 * @return 挂起声音播放线程成功与否标志
	 */
	public boolean SuspendPlay() {
		//挂起播放线程
		synchronized (lockObject) {
			//设置播放线程挂起
			if(!bSuspend){
				// Only sets the flag. The run loop sees it after writing its current item, stops
				// the track and parks in wait(). The empty block that follows cannot enter until
				// run() releases this monitor, so SuspendPlay returns only after the thread is
				// parked or finished.
				bSuspend = true;
			}
			//等待播放线程释放同步锁
			synchronized (this) {
			}
		}	
		return true;
	}
	
	/**
	 * @brief 恢复声音播放线程
	 * @return 恢复声音播放线程成功与否标志（） 
	 */
	public boolean ResumePlay() {
		//恢复播放线程
		synchronized (lockObject) {
			if(bSuspend){
				//唤醒挂起线程
				synchronized (this) {
					// Runs while the thread is parked. notify() wakes it, but it continues only
					// after this block releases the monitor, and then starts the track again
					// itself.
					if(tryForStartAudioTrack()){
						//取消播放线程挂起
						bSuspend = false;
						notify();
					}
					else{
						//播放器无法启动时，通知应用层
						if(mRoutineHandler != null) {
							// Message what -4 with no tags reports that the track could not start;
							// bSuspend stays true.
							mRoutineHandler.obtainMessage(-4, 0, 0, null).sendToTarget();
						}
						return false;
					}
				}	
			}
		}
		
		return true;
	}
	
	/**
	 * 软件音量控制。
	 * @param leftVolumn 左声道：范围为0~1
	 * @param rightVolumn 右声道：范围为0~1
	 */
	protected void SetSoftVolumn(float leftVolumn, float rightVolumn) {
		synchronized (lockObject) {
			try {
				m_leftVolumn = leftVolumn;
				m_rightVolumn = rightVolumn;
				if(audioTrack != null){
					audioTrack.setStereoVolume(leftVolumn,rightVolumn);//设置当前音量大小
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * 设为静音。
	 */
	public void SetSoftMute(){
		// Soft mute only lasts until the track is next started.
		SetSoftVolumn(m_minVolumn, m_minVolumn);
	}
	
	/**
	 * 设置上电状态。
	 */
	public void SetSoftPower(){
		SetSoftVolumn(m_maxVolumn, m_maxVolumn);
	}
	
	/**
	 * @brief 声音播放-原始数据，编码后放入播放队列
	 * @param playData 待播放的原始数据
	 */
	public void Play(byte[] playData){
		Logger.shareInstance().writeLog(LOG_FILENAME, "call play data [1]..." + playData.length);
		short[] encodeData = EncodeData(playData);
		// Untagged items play without any handler message.
		playQueue.increase(new PlayData(encodeData));	//放入数据
	}
	
	/**
	 * @brief 声音播放-PCM编码数据
	 * @param encodeData 待播放的PCM编码数据
	 */
	public void Play(short[] encodeData){
		Logger.shareInstance().writeLog(LOG_FILENAME, "call play encoded data [2]..." + encodeData.length);
		PlayData data = new PlayData(encodeData);
		playQueue.increase(data);	//放入数据
	}	
	
	/**
	 * @brief 按指定Tag声音播放-原始数据 某些情况下需根据标志判断录音包所属的哪一条服务会话处理过程进行管理
	 * @param playData 待播放的原始数据
	 * @param playTag1 发送标值1
	 * @param playTag2 发送标值2
	 */
	public void Play(byte[] playData, int playTag1, int playTag2) throws IllegalArgumentException{
		short[] encodeData = EncodeData(playData);
      PlayData data = new PlayData(encodeData);
      data.tag1 = playTag1;
      data.tag2 = playTag2;
      // bCallBack makes run() post what 0 or -1 with these tags as arg1 and arg2 and the PCM array
      // as obj.
      data.bCallBack = true;
		playQueue.increase(data);	//放入数据
	}
	
	/**
	 * @brief 按指定Tag声音播放-PCM编码数据 某些情况下需根据标志判断录音包所属的哪一条服务会话处理过程进行管理
	 * @param encodeData 待播放的PCM编码数据
	 * @param playTag1 发送标值1
	 * @param playTag2 发送标值2
	 */
	public void Play(short[] encodeData, int playTag1, int playTag2) throws IllegalArgumentException{
      PlayData data = new PlayData(encodeData);
      data.tag1 = playTag1;
      data.tag2 = playTag2;
      data.bCallBack = true;
		playQueue.increase(data);	//放入数据
	}	
	
	/**
	 * @brief 获取待播发数据所需要的时间 
	 * @param playData 待播放的原始数据
	 * @return 用于播放数据所需时间（毫秒）
	 */
	public int PlayTime(byte[] playData){
		if(playData == null
			|| m_sampleRate <= 0){
			return 0;
		}
		
		int encodeDataLen = lengthOfEncodeData(playData);
		
		if(encodeDataLen <= 0){
			return 0;
		}
		
		//音频信号 = 长度(sec) * 采样率
		//音频信号长度 = 音频信号 / 采样率
		return (int)(((double)encodeDataLen / m_sampleRate) * 1000);
	}
	
	/**
	 * @brief 获取待播发数据所需要的时间 
	 * @param encodeData 待播放的PCM编码数据
	 * @return 用于播放数据所需时间（毫秒）
	 */
	public int PlayTime(short[] encodeData){
		if(encodeData == null
			|| m_sampleRate <= 0){
			return 0;
		}
		
		//音频信号 = 长度(sec) * 采样率
		//音频信号长度 = 音频信号 / 采样率
		return (int)(((double)encodeData.length / m_sampleRate) * 1000);		
	}
	
	/**
	 * @brief 发送原始静音数据，单位为段(峰值点)数目
	 * @param length 播放的信号数
	 * @return void
	 */
	public void PlayMuteStream(int length){
		// Untagged, so no callback when it has played.
		short[] encodeData = EncodeMuteData(length);
		PlayData data = new PlayData(encodeData);
		playQueue.increase(data);	//放入数据
	}
	
	/**
	 * @brief 停止声音播放线程
	 */
	public void Stop() {		
		Logger.shareInstance().writeLog(LOG_FILENAME, "Stop...");
		SuspendPlay();
		
		// Set after suspending, so the interrupt wakes the parked wait(). The thread sees bExit,
		// leaves the loop and releases the track and clears the queue in finally.
		bExit = true;
		interrupt();	
		//等待播放线程释放同步锁
		synchronized (this) {
		}
	}
	
	/**
	 * @brief 清空播放队列中播放数据包
	 */
	public void Flush(){
		Logger.shareInstance().writeLog(LOG_FILENAME, "Call Flush...");
		// Returns at once when parked or stopping, because the queue would not drain then.
		if (bSuspend || bExit){
			return;
		}
		Logger.shareInstance().writeLog(LOG_FILENAME, "Flushing...");
		//等待播放
		while(playQueue.getCurrentCount() > 0){
			//挂起线程
			SuspendPlay();
			
			//恢复线程
			if(!ResumePlay()){
				// If the track cannot be restarted, the thread stays suspended and items remain
				// queued.
				return;
			}
			
			//释放CPU
			try {
				sleep(10);
			} catch (InterruptedException e) {			
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * @brief 重置
	 */	
	public void Reset(){
		Logger.shareInstance().writeLog(LOG_FILENAME, "Reset...");
		if(playQueue != null){
			// Only queued items are dropped; an item that run() has already taken is still
			// written.
			playQueue.clear();	//清除播放数据
		}
	}
	
	/**
	 * @brief 计算静音信号的个数
	 * @return 静音信号个数
	 */
	protected int lengthOfMuteData(){
		// At 44100 Hz this gives 4410 samples.
		return (int) (m_sampleRate * MUTE_TIME);//"发送静默帧时间的数据长度，获得发送静默帧相应采样次数的数据长度"
	}
	/**
	 * @brief 计算编码后数据所占空间大小
	 * @param sendData 待编码的原始数据
	 * @return 编码后数据所占空间大小（个）
	 */
	protected int lengthOfEncodeData(byte[] sendData){
		return encode.LengthOfEncodeData(sendData) + lengthOfMuteData();
	}
	
	/**
	 * @brief 编码差分处理数据
	 * @param sendData 差分处理的原始数据
	 * @return 对应原始数据编码后生成的PCM编码信号
	 */
	public short[] EncodeData(byte[] sendData) {
		//前导静音 + 编码数据
		short[] encodeData = new short[lengthOfEncodeData(sendData)];
		// The returned mute length is used as the offset, so the encoded data follows the silence
		// in the same array.
		int muteLength = encode.EncodeMuteStream(encodeData, 0, lengthOfMuteData());
		encode.EncodeData(encodeData, muteLength, sendData, sendData.length);
		//写入文件
		Logger.shareInstance().writeLog("playQueue.pcm",encodeData);
		return encodeData;
	}		
	
	/**
	 * 
	 * @brief 编码静音数据
	 * @param muteLength 静音长度(个数)
	 * @return 编码后数据
	 */
	protected short[] EncodeMuteData(int muteLength) {
		short[] encodeData = new short[muteLength];
		encode.EncodeMuteStream(encodeData, 0, muteLength);
		return encodeData;
	}	
	
	@Override
	public synchronized void start() {
		// Suspended at start, so run() performs init() and then parks until ResumePlay.
		bExit = false;
		bSuspend = true;
		super.start();
	}
	
	/**
	 * @brief 声音播放线程运行
	 */
	@Override
	public void run() {
		// The whole loop runs inside this monitor. The nested synchronized around wait() re-enters
		// the same lock.
		synchronized (this){
			super.run();
			
			try {
				//初始化处理
				init();
				
				int realBufSize = 0;
				int playLen = 0;
				int startPos = 0;
				int tag1, tag2;
				short[] data = null;
				PlayData playData;
				boolean bCallBack = false;
				int mRealBufSize = m_playBufRate*playBufSize;
				
				while(!bExit){
					//挂起
					if(bSuspend){
						stopAudioTrack();
						try{
							synchronized (this) {
								wait();
							}
						}catch(InterruptedException interruptedException){
							
						}
						
						//获取声音播放器进行播放
						if(bExit){
							break;
						}
						
						// A wake-up that leaves bSuspend set, such as an interrupt with no exit
						// request, parks again.
						if(bSuspend){
							continue;
						}
						startForAudioTrack();
					}
					playData = getPlayData();	//获取音频
					// 无数据时播放静音
					if (playData != null) {
						data = playData.data;
						tag1 = playData.tag1;
						tag2 = playData.tag2;
                  bCallBack = playData.bCallBack;
						Logger.shareInstance().writeLog(LOG_FILENAME, "Play data...");
					} else {
						// With an empty queue the silence buffer is written. write() blocks while
						// the track buffer is full, which paces the loop.
						data = mMuteData;
						tag1 = TAG_NONE;
						tag2 = TAG_NONE;
                  bCallBack = false;
					} 
					
					//最小缓冲区设置
					realBufSize = mRealBufSize;
					
					if (data != null && data.length > 0){
						int dataLen = data.length;
						startPos = 0;
						playLen = 0;
						
						//分批播放
						while (dataLen > 0) {
							// Writes at most one track buffer per call. For example, 10000 samples
							// with a 7000-sample buffer go as 7000 and then 3000, with startPos
							// advanced by what each write accepted.
							if (dataLen > realBufSize) {
								playLen = realBufSize;
							} else {
								playLen = dataLen;
							}
	
							//写一遍宏观上堵塞，微观上为一个while循环
						    int writeLen = audioTrack.write(data, startPos, playLen);
						    if(writeLen > 0){
				                dataLen = dataLen - writeLen;
				                startPos = startPos + writeLen;
						    }
						    else{
						    	// A zero or negative result, which AudioTrack uses for errors,
						    	// ends the item with samples left over.
						    	break;
						    }
						}
					
						//发送通知
						if (dataLen <= 0){ //如果全部播放了就发送成功
							// 一次播放结束, 通知上一层 可发送下一帧了
							if(mRoutineHandler != null) { //是否需要通知处理
								if(bCallBack){
									mRoutineHandler.obtainMessage(0, tag1, tag2, data).sendToTarget();
								}
							}
						}
						else{
							//写入失败，重建播放器
							releaseAudioTrack();
							if(!tryForStartAudioTrack()){
								// The rebuild failed; park until the next ResumePlay() rebuilds it.
								bSuspend = true;
							}
							//当声音播放线程播放语音数据出错时，通知应用层播放线程出错
							if(mRoutineHandler != null) { //是否需要通知处理
								if(bCallBack){
									mRoutineHandler.obtainMessage(-1, tag1, tag2, data).sendToTarget();
								}
							}
						}
					}					
				}
			} catch (Exception e) {
				Log.e("PlayThread", "PlayThread-Exception...");
				e.printStackTrace();
			}
			finally{
				// Runs on any exit, including an exception from init() or a track call, freeing
				// the track and dropping queued data.
				release();
			}
		}
	}
	
	protected PlayData getPlayData(){
		PlayData res = null;
		// Does not block: returns null when the queue is empty, and the loop plays silence
		// instead.
		if (playQueue.getCurrentCount() > 0) {
			res = playQueue.decrease(1); // 从队列中取数据
		}
		return res;
	}	
	
	/**
	 * One queued item. Its data is written as is, and its tags come back in the handler message.
	 */
	public class PlayData {
		public int tag1 = TAG_NONE; //标志信息 判断录音包所属的哪一条服务会话处理过程进行管理
		public int tag2 = TAG_NONE; //标志信息 判断录音包所属的哪一条服务会话处理过程进行管理
		public boolean bCallBack = false;//播放结束后是否需要回调通知
		public short[] data = null;
		
		public PlayData(short[] data){
			this.data = data;
		}
	}
}
