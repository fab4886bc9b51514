package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private Lock lock = null;
	private boolean connected2 = false;
	private CommunicationCallBack callback = null;
	/**
	 * -1 << 15 is -32768, the smallest short.
	 */
	private short errorCode = -1 << 15;
	private boolean lrcError = false;
	private boolean closing = false;
	private SetupConnectionThread setupThread = null;
	private static Handler errorHandler = null;
	private int commMode = -1;

	/**
	 * Holds raw bytes received but not yet parsed, kept across calls to UnPackBluetoothFrame.
	 */
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();// when unpack raw data use
	/**
	 * Collects the data bytes of the frame being parsed; it is cleared after each complete frame.
	 */
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();// when unpack raw data use
	private CommFrame frame = null;// when unpack raw data use
	private byte lrc = 0;// when unpack raw data use
	private Object frameLock = new Object();// when unpack raw data use
	private boolean userBreak = false;
	private static short defaultParamFirst = -1;
	private static short defaultParamSecond = -1;
	private static short defaultParamThird = -1;
	private BluetoothAdapter defaultAdapter = null;
	private boolean downloadRetry2 = false;
	private boolean clearRequested = false;
	/**
	 * Holds the frame length while it is parsed.
	 */
	private short downloadCrc = 0;// when unpack raw data use
	/**
	 * Holds the frame number while it is parsed.
	 */
	private int downloadTotal = 0;// when unpack raw data use
	private CalibrateParamCallback calibrateCallBack = null;
    private String calibrateMessage = null;
    private double calibrateProgress = 0;
    private double calibrateTotal = 0;
    private BluetoothCommParam calibrateParam = null;
    private boolean calibrating = false;
    private boolean calibrateStopped = false;

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}
	//表示当前数据包正在被解包的字段编号
	private FrameState curUnpackState = FrameState.STX;//when unpack raw data use
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	private enum StartState {
		NOTSTART, START
	}

	/**
	 * Runs on the timer thread when the scan time runs out and stops discovery.
	 */
	private class ScanTimeoutTask extends TimerTask {
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}

	/**
	 * Reads filesDir/btCommParam/btCommParams.xml. Returns null when the file is missing or cannot
	 * be loaded.
	 */
	private BluetoothCommParam loadCommParam(Context context){
		
		com.landicorp.liu.comm.api.CommParameter params = new com.landicorp.liu.comm.api.CommParameter();
		
		BluetoothCommParam commParam = null;
		File defaultPath = context.getFilesDir();
		File defaultLastPath = new File(defaultPath.getPath() +File.separator+ "btCommParam");
		File lastPath = new File(defaultPath.getPath() +File.separator+ "btCommParam"+File.separator+"btCommParams.xml");
		if(!lastPath.exists()){
			BluetoothLog.w("BluetoothCommManager", "load-- "+lastPath.toString()+",not exist ");
			return null;
		}
		BluetoothLog.w("BluetoothCommManager", "Load path = " + lastPath.getAbsolutePath());
		if(params.load(lastPath.getAbsolutePath())){
			BluetoothLog.w("BluetoothCommManager", "load path success!");
			BluetoothLog.w("BluetoothCommManager", "load--commparams = "+params.getBluetoothCommParam().toString());
			commParam = params.getBluetoothCommParam();
			return commParam;
		}else{
			BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
			return null;
		}
	}

	/**
	 * Parses the frame STX 0x02, type, number (2 bytes, high first), length (2 bytes, high first),
	 * data, LRC, ETX 0x03. Bytes that do not finish a frame stay in receiveBuffer and
	 * curUnpackState, and the next call resumes from there. One call can complete several frames.
	 * The LRC is the XOR of every byte from type through data; STX and ETX are not included.
	 */
	public void UnPackBluetoothFrame(byte[] rawData, int rawDataSize)
			throws FrameParseException {
		synchronized (frameLock) {

			for (int i = 0; i < rawDataSize; i++) {
				receiveBuffer.add(rawData[i]);
			}

			BluetoothLog.w("BluetoothCommManager",
					"UnPackBluetoothFrame, rawDataList.size="
							+ receiveBuffer.size() + ",curUnpackState="
							+ curUnpackState);

			// The only normal exit is an empty buffer. A byte that breaks the format throws
			// instead: -1 STX, -3 type, -2 length, -4 LRC, -5 ETX.
			while (true) {
				if (receiveBuffer.size() == 0) {
					return;
				}

				switch (curUnpackState) {
				case STX:
					BluetoothLog.w("BluetoothCommManager", "STX");
					if (receiveBuffer.get(0) == 0x02) {
						frame.setSTX(receiveBuffer.get(0));
						receiveBuffer.remove(0);
						curUnpackState = FrameState.FRAMETYPE;
					} else {
						BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
						FrameParseException e = new FrameParseException(
								"STX is wrong!");
						e.setErrorType(-1);
						throw e;
					}
					break;
				case FRAMETYPE:
					BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
					BluetoothLog.w("BluetoothCommManager", "FRAMETYPE="
							+ receiveBuffer.get(0));
					// Accepted types are P, S, 65, N, M, D and C; any other byte throws error type
					// -3.
					if (receiveBuffer.get(0) == 'P'
							|| receiveBuffer.get(0) == 'S'
							|| receiveBuffer.get(0) == 65
							|| receiveBuffer.get(0) == 'N'
							|| receiveBuffer.get(0) == 'M'
							|| receiveBuffer.get(0) == 'D'
							|| receiveBuffer.get(0) == 'C') {
						lrc ^= receiveBuffer.get(0);
						frame.setFrameType(receiveBuffer.get(0));
						receiveBuffer.remove(0);
						curUnpackState = FrameState.FRAMENUMBER_HI;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"FrameType is wrong!");
						FrameParseException e = new FrameParseException(
								"FrameType is wrong!");
						e.setErrorType(-3);
						throw e;
					}

					break;
				case FRAMENUMBER_HI:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMENUMBER_HI,FRAMENUMBER_HI="
									+ (receiveBuffer.get(0) & 0xFF));
					lrc ^= receiveBuffer.get(0);
					downloadTotal = 0;
					// The Byte is sign-extended before the shift, so the & 0xFF00 keeps only the
					// high byte. Bytes 0x01, 0x02 give 0x0100 | 0x02 = 258.
					downloadTotal = (receiveBuffer.get(0) << 8) & 0xFF00;

					receiveBuffer.remove(0);
					curUnpackState = FrameState.FRAMENUMBER_LO;
					break;

				case FRAMENUMBER_LO:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMENUMBER_LO,FRAMENUMBER_LO="
									+ (receiveBuffer.get(0) & 0xFF));
					downloadTotal |= (receiveBuffer.get(0) & 0xFF);

					BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber="
							+ downloadTotal);

					lrc ^= receiveBuffer.get(0);

					receiveBuffer.remove(0);
					frame.setFrameNumber(downloadTotal);
					curUnpackState = FrameState.FRAMELENGTH_HI;
					break;

				case FRAMELENGTH_HI:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMELENGTH_HI");
					lrc ^= receiveBuffer.get(0);
					downloadCrc = 0;
					downloadCrc = (short) (receiveBuffer.get(0) << 8);
					receiveBuffer.remove(0);
					curUnpackState = FrameState.FRAMELENGTH_LO;
					break;

				case FRAMELENGTH_LO:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMELENGTH_LO");
					// The & 0xff stops a negative low byte from sign-extending over the high byte.
					// Bytes 0x01, 0x2C give 256 | 44 = 300.
					downloadCrc |= (receiveBuffer.get(0) & 0xff);
					BluetoothLog.w("BluetoothCommManager", "frameLength="
							+ downloadCrc);
					// downloadCrc is a short, so a length high byte of 0x80 or more makes it
					// negative and the frame is rejected with error type -2; lengths above 32767
					// never get through, so the 65534 bound is never what rejects a frame.
					if (downloadCrc >= 0 && downloadCrc <= 65534) {
						lrc ^= receiveBuffer.get(0);
						receiveBuffer.remove(0);
						frame.setFrameLength(downloadCrc);

						curUnpackState = FrameState.FRAMEDATA;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"FrameLength is wrong!");
						FrameParseException e = new FrameParseException(
								"FrameLength is wrong!");
						e.setErrorType(-2);
						throw e;
					}
					break;

				case FRAMEDATA:
					// Takes one byte per loop pass. A zero-length frame goes straight to FRAMELRC,
					// but only once at least one more byte has arrived.
					if (sendBuffer.size() < frame.getFrameLength()) {
						lrc ^= receiveBuffer.get(0);
						sendBuffer.add(receiveBuffer.get(0));
						receiveBuffer.remove(0);
					}

					if (sendBuffer.size() == frame.getFrameLength()) {
						BluetoothLog.w("BluetoothCommManager",
								"FRAMEDATA--read all data=" + sendBuffer.size());
						frame.setFrameData(sendBuffer);
						curUnpackState = FrameState.FRAMELRC;
					}
					break;

				case FRAMELRC:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMELRC");
					byte controlresult = receiveBuffer.get(0);
					receiveBuffer.remove(0);
				    
					BluetoothLog.w("BluetoothCommManager", " calcLRC:"
							+ (lrc&0xff)+" compareLRC:"+(controlresult&0xff));
					if (lrc == controlresult) {
						frame.setFrameLRC(controlresult);
						// lrc is cleared only on a match, so the next frame starts its XOR from
						// zero.
						lrc = 0;
						curUnpackState = FrameState.FRAMEETX;
					} else {
						FrameParseException e = new FrameParseException(
								"FrameLRC is wrong! calcLRC:"
								+ (lrc&0xff)+" compareLRC:"+(controlresult&0xff));
						// lrcError is set under lock because other threads read it.
						lock.lock();
						lrcError = true;
						lock.unlock();
						e.setErrorType(-4);
						throw e;
					}
					break;

				case FRAMEETX:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMEETX");
					if (receiveBuffer.get(0) == 0x03) {
						frame.setETX(receiveBuffer.get(0));
						receiveBuffer.remove(0);
					} else {
						BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
						FrameParseException e = new FrameParseException(
								"ETX is wrong!");
						e.setErrorType(-5);
						throw e;
					}
					BluetoothLog.w("BluetoothCommManager",
							"rawDataList size=" + receiveBuffer.size());
					// The payload is copied into its own list because sendBuffer is cleared just
					// below for the next frame.
					ArrayList<Byte> data = new ArrayList<Byte>();
					for (int i = 0; i < sendBuffer.size(); i++) {
						data.add(sendBuffer.get(i));
					}
					CommData commData = new CommData(frame.getFrameType(), data);
					commData.setFrameNum(frame.getFrameNumber());
					sendBuffer.clear();
					curUnpackState = FrameState.STX;
					frame = new CommFrame();
					lock.lock();
					if (errorHandler != null) {
						// When status is 2 it becomes 4 and closing is set before the frame is
						// posted. The message carries arg1 0 and the CommData as obj.
						if (getStatus() == 2) {
							setStatus(4);
							closing = true;
						}
						BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame-send data handle event");
						Message message = errorHandler.obtainMessage();
						message.arg1 = 0;
						message.obj = commData;
						message.sendToTarget();
					}
					lock.unlock();
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Only sets the flag; calibrateCommParameter checks it at the start of its next try.
	 */
	public void stopCalibrate() {    
		 BluetoothLog.w("BluetoothCommManager","stopCalibrate()");
	  calibrateStopped = true;   
	 } 
	
	/**
	 * Runs on the caller's thread and tries parameters 0 to 12 in turn. Each try closes resources,
	 * removes an existing bond, sleeps 3 s and then opens the device, so a full failed run blocks
	 * for at least 39 s. Results in onComplete: 0 success, -1 null identifiers, -2 already
	 * calibrating, -3 all failed, -4 stopped. Callbacks run on new threads.
	 */
	public boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cpcb) {
		  BluetoothLog.w("BluetoothCommManager","calibrateCommParameter begin!!");
		  this.calibrateCallBack = cpcb;
		  if (identifiers == null) {    
		   if(cpcb != null){
		    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--identifiers==null");   
		    this.calibrateMessage = "identifiers==null";
		    final String message = this.calibrateMessage;
		    new Thread(){
		     public void run(){
		      calibrateCallBack.onInformation(message);
		      calibrateCallBack.onComplete(-1, null);
		     }
		    }.start();
		   }
		   this.calibrating = false;
		   return false;   
		  } else {    
		   if (calibrating) {     
		    if(cpcb != null){
		     BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--is Calibrating now, can't calibrate again!");
		     this.calibrateMessage = "is Calibrating now, can't calibrate again!";
		     final String message = this.calibrateMessage;
		     new Thread(){
		      public void run(){
		       calibrateCallBack.onInformation(message);
		       calibrateCallBack.onComplete(-2, null);
		      }
		     }.start();
		    }
		    return false;
		   }    
		   this.calibrating = true;
		   this.calibrateStopped = false;    
		   int currentCalibratedParam = -100;    
		   double progress = 0;
		   double total = 0;
		   // sum of all parameter indexes, used as the progress denominator
		   for (int i = 0; i <= 12; i++) {
		    total += i;
		   }
		   int baseParamNumber = 0;    
	    while (baseParamNumber <= 12) {      
	     // Stop is checked only before each try, so a try already running finishes first.
	     if(calibrateStopped){    
	      BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--exit beacuse stopCalibrate()");
	      if(cpcb != null){
	       this.calibrateMessage = "stopCalibrate successful";
	       final String message = this.calibrateMessage;
	       new Thread(){
	        public void run(){
	         calibrateCallBack.onInformation(message);
	         calibrateCallBack.onComplete(-4, null);
	        }
	       }.start();
	      }
	      this.calibrating = false;
	      return false;
	     }
	     
	     calibrateParam = new BluetoothCommParam((short)(0 + baseParamNumber));     
	     BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--try use PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber());     
	     
	     // Progress adds up over the tries: after parameter k it is k(k+1)/2, so parameter 3
	     // reports 6*100/78, about 7.7%, and parameter 0 reports 0%.
	     progress += baseParamNumber;
	            //通知目前的情况，只要不为null就可以    
	     if(cpcb != null){      
	      if(baseParamNumber == 0){
	       this.calibrateMessage = "try use PARAMETER_NUMBER_DEFAULT to open";   
	      } else {
	       this.calibrateMessage = "try use PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " to open";
	      }
	      
	      calibrateProgress = progress;      
	      calibrateTotal = total;      
	      final String message = this.calibrateMessage;
	      new Thread(){
	       public void run(){
	        calibrateCallBack.onInformation(message);
	        calibrateCallBack.onProgress(calibrateProgress * 100.0 / calibrateTotal);
	             }
	            }.start();
	        }      
	        
	        //释放部分内存与文件资源    
	     this.closeResource();      
			BluetoothDevice mBtDev = defaultAdapter.getRemoteDevice(identifiers);
			if (mBtDev.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!ClsUtils.removeBond(mBtDev.getClass(), mBtDev)) {
						BluetoothLog.w("BluetoothCommManager", "cancel pair failed");
					} else {
						BluetoothLog.w("BluetoothCommManager", "cancel pair Success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager", "cancel pair Exception");
				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "not paired");
			}
			
			   try { 
			    Thread.sleep(3000);            
			   } catch (InterruptedException e) {     
			    e.printStackTrace();            
			   }            
			   // The device is closed again even when it opens, so calibration only tests
			   // parameters and leaves no open connection.
			   if(tryOpenDevice(identifiers, calibrateParam) == 0) {      
			    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " is ok");      
			    this.closeResource();      
			    if(cpcb != null){//开启新线程回调结果      
			     // With parameter 0, the callback receives a parameter built from
			     // defaultParamFirst, defaultParamThird, defaultParamSecond in that order. When
			     // cpcb is null, no such substitution happens.
			     if(baseParamNumber == 0){//如果是蓝牙默认，开启的参数保持默认参数，能重设为重设为开启的参数     
			         calibrateParam = new BluetoothCommParam(defaultParamFirst,defaultParamThird,defaultParamSecond);
			      this.calibrateMessage = "PARAMETER_NUMBER_DEFAULT is ok";     
			     } else {      
			      this.calibrateMessage = "PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " is ok";     
			     }     
			     final String message = this.calibrateMessage;     
			     new Thread(){      
			      public void run(){       
			       calibrateCallBack.onInformation(message);       
			       calibrateCallBack.onProgress(100.0);
			       CommParameter params = new CommParameter(calibrateParam,CommParameter.CommParamType.TYPE_BLUETOOTH);
			       calibrateCallBack.onComplete(0, params);      
			      }       
			     }.start();      
			     this.calibrating = false;     
			     return true;
			    }
			    //如果为空，就不用回调结果了，直接返回校准结果    
			    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--cpcb=null,return directly");
			    this.calibrating = false;     
			    return true;
		   } else {
		    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " is failed");
		    if(cpcb != null){
		     if(baseParamNumber == 0) {
		      this.calibrateMessage = "PARAMETER_NUMBER_DEFAULT is failed";
		     } else {
		      this.calibrateMessage = "PARAMETER_NUMBER_" + calibrateParam.getBluetoothParamNumber() + " is failed";
		     }
		     final String message = this.calibrateMessage;
		     new Thread(){
		      public void run(){
		       calibrateCallBack.onInformation(message);
		      }
		     }.start();
		    }
	    }
	    baseParamNumber ++;
	   }
	    BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--sorry...all para is failed,");
	    if(cpcb != null) {
	     this.calibrateMessage = "all PARAMETER_NUMBER failed";
	     final String message = this.calibrateMessage;
	     new Thread(){
	      public void run(){
	                       calibrateCallBack.onInformation(message);    
	                       calibrateCallBack.onComplete(-3, null);
	      }
	     }.start();
	    }
	    this.calibrating = false;
	    return false;
	  }
	 }
	    
	@Override
	public boolean isConnected() {
		return connected2;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
		userBreak = true;
		if(setupThread != null){
			// cancel3 runs on a separate thread so the caller is not blocked. userBreak is already
			// set before that thread starts.
			new Thread(){
				@Override
				public void run() {
					setupThread.cancel3();
					setupThread = null;
				}
			}.start();
		}
	}  
	

	@Override
	public int openDevice(String identifier, CommParameter param) {
		BluetoothLog.w("BluetoothCommManager", "openDevice(identifier, param) begin!");
		return tryOpenDevice(identifier, param.getBluetoothCommParam());
	}

	@Override
	public int openDevice(String identifier, CommParameter param,
			CommunicationCallBack cb, CommunicationMode mode) {
		BluetoothLog.w("BluetoothCommManager",
				"openDevice(identifier,param, cb, mode) begin!");
		return tryOpenDevice(identifier, param.getBluetoothCommParam(), cb, mode);
	}
	
	@Override
	public void cancelDownload() {
		// Only sets downloadRetry2; no download is stopped here.
		BluetoothLog.w("BluetoothCommManager", "downloadSuspend,set bDownloadSuspend = true");
		downloadRetry2 = true;
	}

	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager", "newDownload,set bDownloadClear = true");
		clearRequested = true;
		downLoad(path, dlCB);
		clearRequested = false;
	}

	@Override
	public int getCommunicationMode() {
		BluetoothLog.w("BluetoothCommManager", "getCommunicationMode--commMode="+commMode);
		return commMode;
	}
	
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH;
	}

}
