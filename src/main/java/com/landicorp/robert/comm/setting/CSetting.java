/*
 * Holds the audio link configuration and acts as the factory for encoder, decoder and thread
 * objects built from it. The parameter constructors copy values out of an AudioCommParam through
 * initSetting, using AudioCommParam defaults when given null. The copy constructor copies every
 * field directly. Buffer multipliers and the routine Handler are not part of AudioCommParam, so
 * they keep their field defaults unless set through setters. Subclasses change behaviour by
 * overriding the factory methods and initSetting.
 */
package com.landicorp.robert.comm.setting;

import android.media.MediaRecorder.AudioSource;
import android.os.Handler;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SineEncodeForProtocol;
import com.landicorp.robert.comm.encode.SquareEncodeForProtocol;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.PlayThreadEfficient;

/**
 * 音频套件选项设置
 * 
 */
public class CSetting {
	public static final int WAVE_SHAPE_SINE = 0; // /<种类->正弦
	public static final int WAVE_SHAPE_SQUARE = 1; // /<种类->方波（默认）

	public static final int FRAME_LENGTH_MIN = 64;
	
	/**
	 * initSetting is overridable and runs from here, before any subclass field initialisers have
	 * run.
	 */
	public CSetting() {		
		initSetting(null);
	}

	public CSetting(AudioCommParam commParams) {		
		initSetting(commParams);
	}

	/**
	 * 复制
	 * @param other
	 */
	public CSetting(CSetting other){
		// All twelve fields are copied, and the Handler reference is shared. initSetting is not
		// called, so no frame-length check is made.
		this.deviceOutputVoltage = other.deviceOutputVoltage;
		this.frameMaxLength = other.frameMaxLength;
		this.mRountineHandler = other.mRountineHandler;
		this.playBaudRate = other.playBaudRate;
		this.playBufRate = other.playBufRate;
		this.playSampleRate = other.playSampleRate;
		this.playVolume = other.playVolume;
		this.recordBaudRate = other.recordBaudRate;
		this.recordSampleRate = other.recordSampleRate;
		this.recordSource = other.recordSource;
		this.recordBufRate = other.recordBufRate;
		this.waveShape = other.waveShape;
	}
	
	
	/**
	 * These initialisers run before the constructor bodies, so values set by initSetting are not
	 * overwritten by them.
	 */
	protected int waveShape = WAVE_SHAPE_SQUARE;						///<波形(0->正弦， 1->方波)
	
	protected int playBaudRate = 3675;						///<发送波特率
	protected int playSampleRate = 44100;					///<发送采样频率(默认44100)
	protected float playVolume = 1f;							///<发送音量(默认1)
	protected int recordBaudRate = 3675;					///<接收波特率
	protected int recordSampleRate = 44100;					///<接收采样频率
	/**
	 * Replaced during construction by the parameter's voltage, which defaults to 1500.
	 */
	protected int deviceOutputVoltage = 3300;					///<发送的最大电压值,单位mV
	protected int playBufRate = 1;								///<Play的fifo的buffers大小倍数因子(实际是playBufRate倍的getMinBuffer大小)
	/**
	 * RecordThread multiplies AudioRecord's minimum buffer size by this value.
	 */
	protected int recordBufRate = 2;								///<Record的fifo的buffers大小倍数因子
	protected int frameMaxLength = 256;						///<最大数据帧长度
	
	
	protected int recordSource = AudioSource.MIC;

	protected Handler mRountineHandler = null;
	
	
	public int getPlaySampleRate(){
		return playSampleRate;
	}	
	/**
	 * RecordThread reads the sample rate, buffer multiplier, source and handler once in its
	 * constructor.
	 */
	public int getRecordSampleRate(){
		return recordSampleRate;
	}
	public int getRecordBufRate(){
		return recordBufRate;
	}
		public int getPlayBufRate(){
		return playBufRate;
	}
	public int getRecordBaudRate(){
		return recordBaudRate;
	}
	public int getRecordSource(){
		return recordSource;
	}
	public int getPlayBaudRate(){
		return playBaudRate;
	}
	public int getWaveShape(){
		return waveShape;
	}
	public float getPlayVolume(){
		return playVolume;
	}
	public int getDeviceOuputVoltage(){
		return deviceOutputVoltage;
	}
	public int getFrameMaxLength(){
		return frameMaxLength;
	}
	public void setPlaySampleRate(int rate){
		this.playSampleRate = rate;
	}
	
	public void setRecordSampleRate(int rate){
		this.recordSampleRate = rate;
	}
	
	public void setRecordBufRate(int rate){
		this.recordBufRate = rate;
	}
	
	public void setPlayBufRate(int rate){
		this.playBufRate = rate;
	}
	
	public void setRecordBaudRate(int rate){
		this.recordBaudRate = rate;
	}
	
	public void setRecordSource(int source){
		recordSource = source;
	}
	
	public void setPlayBaudRate(int playBaudRate){
		this.playBaudRate = playBaudRate;
	}
	
	public void setWaveShape(int waveShape){
		this.waveShape = waveShape;
	}
	
	public void setPlayVolume(float volume){
		this.playVolume = volume;
	}
	
	public void setDeviceOuputVoltage(int voltage){
		this.deviceOutputVoltage = voltage;
	}
	
	public void setFrameMaxLength(int maxLength){
		this.frameMaxLength = maxLength;
	}
	
	/**
	 * initSetting never sets this, so it must be set before a RecordThread is built or that thread
	 * reports nothing.
	 */
	public Handler getRoutineHandler(){
		return mRountineHandler;
	}
	
	public void setRoutineHandler(Handler handler){
		this.mRountineHandler = handler;
	}
	
	

	///读写工厂
	
	public Decode getDecode(){
		return new SquareDecode();
	}

	/**
	 * Only WAVE_SHAPE_SINE (0) gives the sine encoder; 1 and any other value fall to the square
	 * encoder.
	 */
	public Encode getEncode(){
		Encode result = null;
		switch (this.getWaveShape()) {
		case WAVE_SHAPE_SINE:
			result = new SineEncodeForProtocol(this);
			break;
		default:
			result = new SquareEncodeForProtocol(this);
			break;
		}
		return result;
	}
	
	public PlayThread getPlayThread(){	
		//效率，建议使用这个新线程！
		return new PlayThreadEfficient(this);
	}
	
	public DecodeThread getDecodeThread(){
		return new DecodeThread(this);
	}
	
	/**
	 * 初始化，设置固定量
	 */
	public void initSetting(AudioCommParam commParams) {

		// A null argument uses the AudioCommParam defaults.
		if (null==commParams) {
			commParams = new AudioCommParam();
		}
		
		// Checked before any field is assigned, so a rejected argument leaves the field defaults
		// in place; for example 63 throws and 64 passes.
		if (commParams.XCP_getFrameLength() < CSetting.FRAME_LENGTH_MIN) {
			throw new IllegalArgumentException("CSetting : initSetting argument param's framelength is too small,it should be larger than "+CSetting.FRAME_LENGTH_MIN);
		}
		
		// The short parameters widen to int without loss.
		this.setPlayBaudRate(commParams.XCP_getSendBaud());
		this.setRecordBaudRate(commParams.XCP_getRecvBaud());
		this.setPlayVolume(commParams.XCP_getSendVolume());
		this.setWaveShape(commParams.XCP_getWave());
		this.setDeviceOuputVoltage(commParams.XCP_getVoltage());
		this.setFrameMaxLength(commParams.XCP_getFrameLength());
		this.setRecordSource(commParams.XCP_getAudioSource());
		this.setPlaySampleRate(commParams.XCP_getPlaySampleFrequency());
		this.setRecordSampleRate(commParams.XCP_getRecordSampleFrequency());
		
		commParams = null;
	}

	
    /**
     * The value list contains a doubled separator after recvBaudrate, and playBufRate,
     * recordBufRate and the handler are not printed.
     */
    public String toString(){
        String elementStr = null;
        elementStr = " setting: wave = " + this.waveShape + "; sendBaudrate = " + this.playBaudRate + "; sendVolume = " + this.playVolume + "; recvBaudrate = " + this.recordBaudRate + "; "
                            +"; voltage = " + this.deviceOutputVoltage + "; AudioSource = " + this.recordSource + "; FrameLength = " + this.frameMaxLength
                            + "; sendSampleRate = " + this.playSampleRate + "; recvSampleRate = " + this.recordSampleRate;
        StringBuilder info = new StringBuilder(super.toString());
        info.append(elementStr);
        
        return info.toString();
        
    }

}
