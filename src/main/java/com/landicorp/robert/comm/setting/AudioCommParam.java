/*
 * Holds the audio link parameters (wave shape, send and receive baud, send volume, voltage, record
 * source, maximum frame length, play and record sample rates) that CSetting.initSetting reads
 * through the XCP_ getters. The no-argument constructor supplies defaults and the other one takes
 * caller values. Every field is a primitive and mutable through its setter, and clone gives an
 * independent field-by-field copy.
 */
package com.landicorp.robert.comm.setting;

import android.media.MediaRecorder.AudioSource;

import com.landicorp.util.Logger;

public class AudioCommParam  implements java.lang.Cloneable{
	protected int wave;								///<波形
	protected short sendBaud;							///<发送波特率
	protected float sendVolume;							///<发送音量
	protected short recvBaud;							///<接收波特率
	protected short voltage;							///<信号电压
	/**
	 * Not checked here; RecordThread maps any source it does not accept to MIC.
	 */
	protected int audioSource;				///<录音源（默认、话筒）
	/**
	 * CSetting.initSetting throws IllegalArgumentException when this is below 64.
	 */
	protected short frameLength;							///<最大帧长度
	protected int playSampleFrequency;					///<发送采样频率
	protected int recordSampleFrequency;				///<接收采样频率
	
	
	/**
	 * 获取发送采样频率
	 * @return
	 */
	public int XCP_getPlaySampleFrequency() {
		return playSampleFrequency;
	}
	
	/**
	 * 获取接收采样频率
	 * @return
	 */
	public int XCP_getRecordSampleFrequency() {
		return recordSampleFrequency;
	}

	/**
	 * 设置发送采样频率
	 * @param playSampleFrequency
	 */
	public void XCP_setPlaySampleFrequency(int playSampleFrequency) {
		this.playSampleFrequency = playSampleFrequency;
	}

	/**
	 * 设置接收采样频率
	 * @param recordSampleFrequency
	 */
	public void XCP_setRecordSampleFrequency(int recordSampleFrequency) {
		this.recordSampleFrequency = recordSampleFrequency;
	}

	public int XCP_getWave() {
		return wave;
	}
	public void XCP_setWave(int wave) {
		this.wave = wave;
	}
	public short XCP_getSendBaud() {
		return sendBaud;
	}
	public void XCP_setSendBaud(short sendBaud) {
		this.sendBaud = sendBaud;
	}
	public float XCP_getSendVolume() {
		return sendVolume;
	}
	public void XCP_setSendVolume(float sendVolume) {
		this.sendVolume = sendVolume;
	}
	public short XCP_getRecvBaud() {
		return recvBaud;
	}
	public void XCP_setRecvBaud(short recvBaud) {
		this.recvBaud = recvBaud;
	}
	public short XCP_getVoltage() {
		return voltage;
	}
	public void XCP_setVoltage(short voltage) {
		this.voltage = voltage;
	}

	public int XCP_getAudioSource(){
		return audioSource;
	}
	public void XCP_setAudioSource(int audioSource){
		this.audioSource = audioSource;
	}

	public short XCP_getFrameLength() {
		return frameLength;
	}
	public void XCP_setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

		/**
		 * Both sample rates are fixed at 44100 here whatever the other arguments are; use the XCP_
		 * setters to change them.
		 */
		public AudioCommParam(int wave, short sendbaudrate, float volume,
				short recvbaudrate, short voltage, int audioSource, short frameLength, String model) {
			super();
			
			this.wave = wave;
			this.sendBaud = sendbaudrate;
			this.sendVolume = volume;
			this.recvBaud = recvbaudrate;
					
			this.audioSource = audioSource;
			this.voltage = voltage;
			this.frameLength = frameLength;
			this.playSampleFrequency = 44100;
			this.recordSampleFrequency = 44100;
		}
		
		/**
		 * Prefixes Object's class@hash text, then lists every field in declaration-like order for
		 * logging.
		 */
		public String toString(){
	        StringBuilder info = new StringBuilder(super.toString());

            info.append(" { wave = ").append(wave);
            info.append(" sendBaud = ").append(sendBaud);
            info.append(" sendVolume = ").append(sendVolume);
            info.append(" recvBaud = ").append(recvBaud);
            info.append(" audioSource = ").append(audioSource);
            info.append(" voltage = ").append(voltage);
            info.append(" frameLength = ").append(frameLength);
            info.append(" playSampleFrequency = ").append(playSampleFrequency);
            info.append(" recordSampleFrequency = ").append(recordSampleFrequency);
            info.append(" } ");
            
            return info.toString();
		}

		/**
		 * Because every field is a primitive, the copy shares no state with the original. The
		 * class implements Cloneable, so Object.clone does not throw here and the null branch is
		 * not reached.
		 */
		public AudioCommParam clone(){
			AudioCommParam another = null;
			
			try {
				another = (AudioCommParam)super.clone();
			} catch (CloneNotSupportedException e) {
				Logger.shareInstance().writeLog("I-AudioCommParam.txt", "AudioCommParam : clone throw CloneNotSupportedException = " + e.getMessage());
				return null;
			}
			
			return another;
		}
	/**
	 * 构造
	 */
	public AudioCommParam() {
		// frameLength 256 passes CSetting's minimum of 64; wave 1 selects the square encoder in
		// CSetting.getEncode.
		this.wave = 1;
		this.sendBaud = 3675;
		this.sendVolume = 1.0f;
		this.recvBaud = 3675;
		this.audioSource = AudioSource.MIC;
		this.voltage = 1500;
		this.frameLength = 256;
		this.playSampleFrequency = 44100;
		this.recordSampleFrequency = 44100;
	}
}
