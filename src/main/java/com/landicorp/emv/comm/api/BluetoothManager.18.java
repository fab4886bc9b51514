package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
    private enum StartState {
        NOTSTART, START
    }
	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}
	/**
	 * Parser positions in frame order: frame number and length are two bytes each, high byte
	 * first, followed by data, LRC and ETX.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	private Lock lock = null;
	private boolean connected2 = false;
	private boolean ready = false;
	private boolean setupSuccess = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable sendCondition = null;
	private int retryCount3 = 0;
	private int sendRetryCount = 0;
	private long ackTimeoutMillis = 1000L;
	private CommunicationCallBack callback = null;// 回调
	private HandlerThread broadcastThread = null;
	private short errorCode = -32768;
	private short highRssi = 32767;
	private HandlerThread connectThread = null;
	private static boolean connectReceiverRegistered = false;
	private boolean lrcError = false;
	private boolean closing = false;
	private SetupConnectionThread setupThread = null;
	private ConnectedThread sendThread = null;
	private CtrlThread ctrlThread = null;
	private static Handler errorHandler = null;// 控制线程的handle
	private UnpackDataThread unpackThread = null;
	private Handler dataHandler = null;
	private int retryCount = 0;
	private int ackRetryCount = 0;
	private ConditionVariable ackCondition = null;
	private CommData lastCommData = null;
	/**
	 * Holds the number of the most recently received frame; ACKs and NAKs are built from it plus
	 * 1.
	 */
	private int maxBufferSize = 75536;
	/**
	 * Starts above 65535, so the first received data frame can never be taken as a repeat.
	 */
	private int bufferSize = 75536;
	private String macAddress = null;
	/**
	 * Set after a reconnect resend; while set, ACK timeouts take the retryCount2 path instead of
	 * plain resends.
	 */
	private boolean ackReceived = false;
	private int retryCount2 = 0;
	private Timer ackTimer = null;
	private Timer dataTimer = null;
	private long exchangeStartTime = 0L;
	private int commMode = -1;
	private boolean deviceChanged = false;
	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private CommFrame frame = null;
	private byte lrc = 0;
	private Object frameLock = new Object();
	private Object dataLock = new Object();
	private static boolean connectSucceeded = false;
	private int lastBondState = -1;// 连接中断前的状态
	private ConditionVariable downloadCondition = null;
	/**
	 * Copy of the last data frame received while downloading; it grows to fit larger frames.
	 */
	private byte[] receiveBuffer2 = new byte[512];
	private int downloadOffset = 0;
	private boolean downloading = false;
	private boolean downloadAckPending = false;
	private DownloadCallback downloadCallback = null;
	private int downloadCount2 = 0;
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private static Context context;

	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// notify must be called while holding adapterLock, which this block provides. Message
			// 1 fetches the default adapter on this handler's looper thread and wakes one waiter.
			synchronized (adapterLock) {
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}

	private class ScanTimeoutTask extends TimerTask {
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}

	/**
	 * Runs on the Timer's own thread and hands code 5 to the control thread. It posts only while
	 * still sending (status 3), so a timer that fires after the ACK posts nothing.
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		public void run() {
			lock.lock();
			if (getStatus() == 3) {
				if (errorHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
					Message msg = errorHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			lock.unlock();
		}
	}

	/**
	 * Posts code 14 whatever the status; the control thread decides by status what a data timeout
	 * means.
	 */
	private class WaitDataTimeoutTask extends TimerTask {
		public void run() {
			synchronized (BluetoothManager.this.dataLock) {
				lock.lock();
				if (errorHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message msg = errorHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				lock.unlock();
			}
		}
	}

	/**
	 * Owns the looper that runs errorHandler, so received frames, timeouts and disconnects are
	 * handled one at a time. Codes in arg1: 0 is a frame in obj, 5 an ACK timeout, 7 a
	 * frame-format error, 14 a data timeout, 20 a disconnect.
	 */
	private class CtrlThread extends Thread {
		public void run() {
			Looper.prepare();
			// The field is static, so every instance shares it, and starting another CtrlThread
			// replaces it.
			errorHandler = new Handler() {
				public void handleMessage(Message msg) {
					int frameNum = 0;
					BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
					// Every path below must release lock exactly once. A branch that leaves it
					// held stops both timeout tasks, which take the same lock, from ever posting
					// again.
					lock.lock();
					BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
					int dataFrameNum;
					if (msg.arg1 == 0) {
						CommData recvCommData = (CommData) msg.obj;
						if (recvCommData == null) {
							BluetoothLog.e("BluetoothCommManager", "recvCommData==null");
						}
						BluetoothLog.e("BluetoothCommManager", "Device state:" + getStatus());

						switch (getStatus()) {
						case 0:
							lock.unlock();
							break;
						case 1:
							lock.unlock();
							break;
						case 2:
							lock.unlock();
							break;
				
						case 3:
							// In duplex mode the peer may send data while our own frame still
							// awaits its ACK. It is ACKed and delivered here without leaving the
							// sending state.
							if ((commMode == 1) && (recvCommData.getType() == 68)) {
								BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive data");
								maxBufferSize = recvCommData.getFrameNum();
								BluetoothLog.w("BluetoothCommManager", "recvData framNum=" + maxBufferSize);
								byte[] temp = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									temp[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
								}
								// The ACK must carry the received frame number plus 1, so it
								// borrows the shared send counter and puts it back at once,
								// leaving the outgoing data sequence untouched. A data frame
								// numbered 40 is answered with ACK 41.
								CommData ackCommData = new CommData((byte) 65, null);
								dataFrameNum = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (maxBufferSize + 1));
								BluetoothManager.this.sendFrame(ackCommData);
								FrameUtil.setSendFrameNumber((short) dataFrameNum);
								// bufferSize holds the number of the last data frame handed on. An
								// equal number means the peer resent after missing our ACK, so the
								// frame is ACKed again above but not delivered twice.
								if (maxBufferSize == bufferSize) {
									BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								} else {
									bufferSize = maxBufferSize;
									final byte[] data = temp;
									new Thread() {
										public void run() {
											// Callbacks run on their own thread, so client code
											// cannot stall the control looper. The data is copied
											// into a final array first so the thread can capture
											// it.
											if (callback != null)
												callback.onReceive(data);
										}
									}.start();
								}
								lock.unlock();
								break;
							} else if ((commMode == 1) && (recvCommData.getType() == 77)) {
								BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive message");
								final byte[] data = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
								}
								new Thread() {
									public void run() {
										if (callback != null) {
											callback.onProgress(data);
										}
									}
								}.start();
								lock.unlock();
								break;
							} else if (recvCommData.getType() == 65) {
								BluetoothLog.w("BluetoothCommManager", "received ACK:FrameNum=" + recvCommData.getFrameNum() + ",last send data framNUM=" + (FrameUtil.getSendFrameNumber() - 8));
								boolean matched = false;
								// The code treats the current send frame number minus 8 as the
								// number of the last data frame sent, and a matching ACK must
								// carry that number plus 1. When the counter is 0 to 7 the
								// subtraction drops below zero, so it is lifted into 0..65535
								// first. A counter of 3 gives last frame 65531 and expects ACK
								// 65532; a counter of 7 gives last frame 65535, whose ACK wraps
								// round to 0.
								if ((FrameUtil.getSendFrameNumber() >= 0) && (FrameUtil.getSendFrameNumber() <= 7)) {
									// the last data frame number wrapped around below zero
									int lastDataFrameNum = 65536 + FrameUtil.getSendFrameNumber() - 8;
									if (recvCommData.getFrameNum() == 0 && lastDataFrameNum == 65535) {
										matched = true;
									} else if (recvCommData.getFrameNum() == lastDataFrameNum + 1) {
										matched = true;
									}
								} else if (recvCommData.getFrameNum() == FrameUtil.getSendFrameNumber() - 8 + 1) {
									matched = true;
								}
								if (matched) {
									retryCount = 0;
							        ackRetryCount = 0;
									ready = false;
									setStatus(4);
									BluetoothLog.w("BluetoothCommManager", "time of from send to received ack =" + (System.currentTimeMillis() - exchangeStartTime));
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									BluetoothLog.w("BluetoothCommManager", "send open 2");
									// connectSucceeded is written before ackCondition opens, so a
									// thread waiting on the condition reads the outcome of this
									// exchange.
									connectSucceeded = true;
									ackCondition.open();
									ackReceived = false;
									retryCount = 0;
									retryCount2 = 0;
									// During a download a matching ACK wakes the downloader only
									// when downloadAckPending is set; otherwise only downloadState
									// records the success.
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_SEND_OK;
										if (downloadAckPending) {
											downloadCondition.open();											
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
										}
									} else {
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onSendOK();
											}
										}.start();
									}
								} else if (ackRetryCount >= 3) {
									ackRetryCount = 0;
									markConnecting();
									BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
									BluetoothLog.w("BluetoothCommManager", "send open 9");
									BluetoothManager.connectSucceeded = true;
									ackCondition.open();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-8);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(8, "Sending StateUnknown Error, call closeResource and open device again.");
											}
										}.start();
									}
								} else {
									BluetoothLog.e("BluetoothCommManager", "received wrong ACK, resend data");
									dataFrameNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (dataFrameNum - 8));
									BluetoothLog.e("BluetoothCommManager", "resend data framNumber=" + FrameUtil.getSendFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
									BluetoothManager.this.sendFrame(lastCommData);
									FrameUtil.setSendFrameNumber((short) dataFrameNum);
									ackRetryCount += 1;
								}
							} else if (recvCommData.getType() == 78) {
								// A NAK is answered by a resend up to three times; the fourth NAK
								// in a row ends the exchange with error 8, or -8 during a
								// download.
								if (retryCount >= 3) {
									retryCount = 0;
									markConnecting();
									BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									BluetoothLog.w("BluetoothCommManager", "send open 3");
									BluetoothManager.connectSucceeded = true;
									ackCondition.open();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (dataTimer != null) {
										dataTimer.cancel();
										dataTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-8);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(8, "Sending StateUnknown Error, call closeResource and open device again.");
											}
										}.start();
									}
								} else {
									BluetoothLog.e("BluetoothCommManager", "received NAK, resend data");
									dataFrameNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (dataFrameNum - 8));
									BluetoothLog.e("BluetoothCommManager", "resend data framNumber=" + FrameUtil.getSendFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
									BluetoothManager.this.sendFrame(lastCommData);
									FrameUtil.setSendFrameNumber((short) dataFrameNum);
									retryCount += 1;
								}
							} else if ((recvCommData.getType() != 68) 
									&& (recvCommData.getType() != 77)) {
								if (recvCommData.getType() == 80) {	
									BluetoothLog.w("BluetoothCommManager", "receive paramater fram in sending state,abandon");
								} else {									
									BluetoothLog.w("BluetoothCommManager", "unknoe commond,abandon...");
								}
							} else {
								// Reached only outside duplex mode, since duplex data and messages
								// are handled above. A repeat of the last accepted data frame is
								// ACKed again so the peer stops resending; anything else is
								// dropped.
								BluetoothLog.w("BluetoothCommManager", "received data or message in sending state");
								if ((recvCommData.getType() == 68) 
										&& (bufferSize == recvCommData.getFrameNum())) {
									CommData ackCommData = new CommData((byte) 65, null);
									int number = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (maxBufferSize + 1));
									BluetoothManager.this.sendFrame(ackCommData);
									FrameUtil.setSendFrameNumber((short) number);
								} 
							}
							lock.unlock();
							break;
						case 4:
							if (recvCommData == null) {
								BluetoothLog.w("BluetoothCommManager", "recvCommData==null in ctrl thread");
							}
							if (recvCommData.getData() == null) {
								BluetoothLog.w("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
							}
							BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING");
							// Set from every frame received in this state, whatever its type.
							maxBufferSize = recvCommData.getFrameNum();
							BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING,FrameNum= " + maxBufferSize);
							// The receiving state ignores ACK, NAK and parameter frames; if
							// closing is set it falls back to status 2.
							if ((recvCommData.getType() != 65) 
									&& (recvCommData.getType() != 78) 
									&& (recvCommData.getType() != 80)) {
								if (recvCommData.getType() == 68) {
									if (closing) {
										BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
										closing = false;
									}
									final byte[] data = new byte[recvCommData.getData().size()];
									// receiveBuffer2 starts at 512 bytes and only grows, and only
									// while downloading. downloadOffset below records how many of
									// its bytes are valid.
									if (downloading && data.length > receiveBuffer2.length) {
										receiveBuffer2 = new byte[data.length];
									}
									for (int i = 0; i < recvCommData.getData().size(); i++) {
										data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
										if (downloading) {
											receiveBuffer2[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
										}
									}
									CommData ackCommData = new CommData((byte) 65, null);
									dataFrameNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (maxBufferSize + 1));
									BluetoothManager.this.sendFrame(ackCommData);
									FrameUtil.setSendFrameNumber((short) dataFrameNum);
									// A repeated frame has been ACKed again above, but it still
									// ends the receive without a second delivery.
									if (maxBufferSize == bufferSize) {
										BluetoothLog.w("BluetoothCommManager", "received same fram,but we have received it last time,abandon it now");
										markConnecting();
										lock.unlock();
									} else {
										bufferSize = maxBufferSize;
										markConnecting();
										if (dataTimer != null) {
											dataTimer.cancel();
											dataTimer = null;
										}
										lock.unlock();
										BluetoothLog.w("BluetoothCommManager", "downloadFlag=" + downloading + ",commMode=" + commMode);
										if (downloading) {
											downloadOffset = data.length;
											downloadState = DownloadState.DOWNLOAD_RECEIVE;
											downloadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");
										} else if (commMode == 0) {
											BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging=" + deviceChanged);
											// In master-slave mode data reaches the client only
											// while deviceChanged is set; clearing it allows a
											// single delivery per exchange.
											if (deviceChanged) {
												deviceChanged = false;
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onReceive(data);
													}
												}.start();
											}
										} else if (commMode == 1) {
											BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onReceive(data);
												}
											}.start();
										}
									}
								} else if (recvCommData.getType() == 77) {
									if (closing) {
										BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
										closing = false;
									}
									final byte[] data = new byte[recvCommData.getData().size()];
									for (int i = 0; i < recvCommData.getData().size(); i++) {
										data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
									}
									// A message frame aborts a download with -9. Otherwise it goes
									// to the client as progress, and the status stays receiving.
									if (downloading) {
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										if (dataTimer != null) {
											dataTimer.cancel();
											dataTimer = null;
										}
										markConnecting();
										lock.unlock();
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--333");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-9);
												}
											}
										}.start();
									} else {
										lock.unlock();
										if (commMode == 0) {
											if (deviceChanged) {
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onProgress(data);
													}
												}.start();
											}
										} else if (commMode == 1)
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onProgress(data);
												}
											}.start();
									}
								} else {
									// Any other frame type ends the exchange with error 11, or -9
									// during a download.
									if (closing) {
										BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
										closing = false;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (dataTimer != null) {
										dataTimer.cancel();
										dataTimer = null;
									}
									markConnecting();
									lock.unlock();
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--4");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-9);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(11, "Recving StateExchage state error,prompt send command again.");
											}
										}.start();
									}
								}
							} else {
								BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
								if (closing) {
									BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
									closing = false;
									setStatus(2);
								}
								lock.unlock();
							}
							break;
						case 5:
							// Status 5: any reply other than type 67 counts as a failed cancel.
							// Counting from 0, the cancel is resent after the first two failures,
							// and the third reports error 13, or -10 during a download.
							if (recvCommData.getType() == 67) {
								BluetoothLog.e("BluetoothCommManager", "cancel success!");
								markConnecting();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								lock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--5");
									new Thread() {
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-10);
											}
										}
									}.start();
								} else {
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(12, "Cancel success.");
										}
									}.start();
								}
							} else {
								BluetoothLog.e("BluetoothCommManager", "cancell failed!");
								retryCount3 += 1;
								if (retryCount3 > 2) {
									markConnecting();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									lock.unlock();
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--6");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-10);
												}
											}
										}.start();
									} else {
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(13, "Cancel failed.");
											}
										}.start();
									}
								} else {
									// Each cancel retry is waited for with a fresh one-second ACK
									// timer.
									ackTimeoutMillis = 1000L;
									CommData cancelCommData = new CommData((byte) 67, null);
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
									BluetoothManager.this.sendFrame(cancelCommData);
									lock.unlock();
								}
							}
							break;
						case 6:
							// Status 6: any reply other than type 83 counts as a failed shutdown,
							// retried twice in the same way. sendCondition opens on success or
							// after the third failure.
							if (recvCommData.getType() == 83) {
								BluetoothLog.e("BluetoothCommManager", "shutdown success!");
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								lock.unlock();
								sendCondition.open();
							} else {
								BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
								sendRetryCount += 1;
								if (sendRetryCount > 2) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									lock.unlock();
									sendCondition.open();
								} else {
									ackTimeoutMillis = 1000L;
									CommData shutdownCommData = new CommData((byte) 83, null);
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
									BluetoothManager.this.sendFrame(shutdownCommData);
									lock.unlock();
								}
							}
							// Runs for every reply in status 6, so any download in progress is
							// always marked failed.
							if (downloading) {
								downloadState = DownloadState.DOWNLOAD_ERROR;
								downloadCondition.open();
								BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--7");
							}
							break;
						}
					} else if (msg.arg1 == 20) {
						// Disconnect: each status tears down only what it owns. dataLock is held
						// throughout, and WaitDataTimeoutTask posts under that same monitor.
						BluetoothLog.e("BluetoothCommManager", "ctrl thread--disconnect,deviceState=" + getStatus());
						synchronized (BluetoothManager.this.dataLock) {
							switch (getStatus()) {
								case 0:
									lastBondState = 0;
									lock.unlock();
									break;
								case 1:
									// Marks the pending connect as failed and releases the thread
									// waiting on connectCondition.
									BluetoothManager.this.setupSuccess = false;
									lock.unlock();
									connectCondition.open();
									lastBondState = 1;
									break;
								case 2:
									if (!connected2) {
										BluetoothLog.e("BluetoothCommManager", "already closed device");
										lock.unlock();
									} else {
										if (setupThread != null) {
											setupThread.cancel3();
											setupThread = null;
										}
										if (sendThread != null) {
											sendThread.cancel2();
											sendThread = null;
										}
										// errorHandler is cleared first so the timer tasks stop
										// posting. getLooper().quit() then ends this control
										// thread's loop once the current message returns.
										errorHandler = null;
										ctrlThread = null;
										if (dataHandler != null) {
											dataHandler.removeMessages(0);
											dataHandler.getLooper().quit();
											dataHandler = null;
											unpackThread = null;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										getLooper().quit();
										lastBondState = 2;
										lock.unlock();
									}
									break;
								case 3:
									if (!connected2) {
										BluetoothLog.e("BluetoothCommManager", "already closed device");
										lock.unlock();
									} else {
										if (setupThread != null) {
											setupThread.cancel3();
											setupThread = null;
										}
										if (sendThread != null) {
											sendThread.cancel2();
											sendThread = null;
										}
										errorHandler = null;
										ctrlThread = null;
										if (dataHandler != null) {
											dataHandler.removeMessages(0);
											dataHandler.getLooper().quit();
											dataHandler = null;
											unpackThread = null;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										BluetoothLog.w("BluetoothCommManager", "send open 7");
										// Written before ackCondition opens, so the thread waiting
										// on the send sees a failure.
										connectSucceeded = false;
										ackCondition.open();
										getLooper().quit();
										lock.unlock();
										lastBondState = 3;
									}
									break;
								case 4:
									if (!connected2) {
										BluetoothLog.e("BluetoothCommManager", "already closed device");
										lock.unlock();
									} else {
										if (setupThread != null) {
											setupThread.cancel3();
											setupThread = null;
										}
										if (sendThread != null) {
											sendThread.cancel2();
											sendThread = null;
										}
										errorHandler = null;
										ctrlThread = null;
										if (dataHandler != null) {
											dataHandler.removeMessages(0);
											dataHandler.getLooper().quit();
											dataHandler = null;
											unpackThread = null;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										getLooper().quit();
										lock.unlock();
										lastBondState = 4;
									}
									break;
								case 5:
									if (!connected2) {
										BluetoothLog.e("BluetoothCommManager", "already closed device");
										lock.unlock();
									} else {
										if (setupThread != null) {
											setupThread.cancel3();
											setupThread = null;
										}
										if (sendThread != null) {
											sendThread.cancel2();
											sendThread = null;
										}
										errorHandler = null;
										ctrlThread = null;
										if (dataHandler != null) {
											dataHandler.removeMessages(0);
											dataHandler.getLooper().quit();
											dataHandler = null;
											unpackThread = null;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										getLooper().quit();
										lock.unlock();
										lastBondState = 5;
									}
									break;
								// During shutdown only the ACK timer is stopped and the shutdown
								// waiter released; no reconnect follows, because lastBondState 6
								// matches neither reconnect case.
								case 6:
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									lock.unlock();
									sendCondition.open();
									lastBondState = 6;
									break;
							}
							// The status before the drop decides recovery. Master-slave mode
							// reconnects after sending (3) or receiving (4); duplex mode only
							// after sending (3). Every other case reports error 20 and closes.
							if (commMode == 0) {
								BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp =" + lastBondState);
								if ((lastBondState == 3) || (lastBondState == 4)) {
									int DeviceState_temp = lastBondState;
									closeResourceForReconnect();
									if (openForReconnect(macAddress) < 0) {
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										if (dataTimer != null) {
											dataTimer.cancel();
											dataTimer = null;
										}
										if (downloading) {
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
											new Thread() {
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(-11);
													}
												}
											}.start();
										} else if (commMode == 0) {
											if (deviceChanged) {
												deviceChanged = false;
											}
											new Thread() {
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(20, "Bluetooth channel disconnected");
													}
												}
											}.start();
										} else if (commMode == 1) {
											new Thread() {
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(20, "Bluetooth channel disconnected");
													}
												}
											}.start();
										}
									} else {
										BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
										BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState=" + DeviceState_temp);
										// The status from before the drop is restored. If it was
										// sending, the last data frame is resent under its
										// previous number, and ackReceived is set so the next
										// timeout takes the single-resend path rather than
										// reconnecting again.
										setStatus(DeviceState_temp);
										if (DeviceState_temp == 3) {
											if (lastCommData == null) {
												BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
											} else {
												try {
													lastCommData.getFrameNum();
													setStatus(3);
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
													int frameNumber = FrameUtil.getSendFrameNumber();
													FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
													if (ackTimer != null) {
														ackTimer.cancel();
														ackTimer = null;
													}
													ackTimer = new Timer();
													ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
													BluetoothManager.this.sendFrame(lastCommData);
													FrameUtil.setSendFrameNumber((short) frameNumber);
													ackReceived = true;
												} catch (NullPointerException e) {
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
												}
											}
										}
									}
								} else {
									if (commMode == 0) {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (BluetoothManager.this.callback != null)
													BluetoothManager.this.callback.onError(20, "Bluetooth channel disconnected");
											}
										}.start();
									} else if (commMode == 1) {
										new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
												if (BluetoothManager.this.callback != null) {
													BluetoothManager.this.callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}
									closeResource();
								}
							} else if (commMode == 1) {
								BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDeviceState_temp=" + lastBondState);
								if (lastBondState == 3) {
									int DeviceState_temp = lastBondState;
									closeResourceForReconnect();
									if (openForReconnect(macAddress) < 0) {
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										if (dataTimer != null) {
											dataTimer.cancel();
											dataTimer = null;
										}
										if (downloading) {
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
											new Thread() {
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(-11);
													}
												}
											}.start();
										} else if (commMode == 0) {
											if (deviceChanged) {
												deviceChanged = false;
											}
											new Thread() {
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(20, "Bluetooth channel disconnected");
													}
												}
											}.start();
										} else if (commMode == 1) {
											new Thread() {
												public void run() {
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(20, "Bluetooth channel disconnected");
													}
												}
											}.start();
										}
									} else {
										BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
										BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState=" + DeviceState_temp);
										setStatus(DeviceState_temp);
										if (DeviceState_temp == 3) {
											if (lastCommData == null) {
												BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
											} else {
												try {
													lastCommData.getFrameNum();
													setStatus(3);
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
													int frameNumber = FrameUtil.getSendFrameNumber();
													FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
													if (ackTimer != null) {
														ackTimer.cancel();
														ackTimer = null;
													}
													ackTimer = new Timer();
													ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
													BluetoothManager.this.sendFrame(lastCommData);
													FrameUtil.setSendFrameNumber((short) frameNumber);
													ackReceived = true;
												} catch (NullPointerException e) {
													BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
												}
											}
										}
									}
								} else {
									if (commMode == 0) {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (BluetoothManager.this.callback != null)
													BluetoothManager.this.callback.onError(20, "Bluetooth channel disconnected");
											}
										}.start();
									} else if (commMode == 1) {
										new Thread() {
											public void run() {
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX--disconnect--");
												if (BluetoothManager.this.callback != null) {
													BluetoothManager.this.callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}
									closeResource();
								}
							}
						}
					} else {
						// Any other code becomes a ResultCode whose code and description follow
						// msg.arg1.
						final ResultCode result = new ResultCode(8, "Unknown Error, call closeResource and open device again.");
						result.setCode(msg.arg1);
						result.autoDespriction(msg.arg1);
						if (msg.arg1 == 7) {
							BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
							lock.unlock();
							// lock is released before frameLock is taken and retaken afterwards,
							// so this thread never holds both while resetting the frame parser.
							synchronized (frameLock) {
								frameState = FrameState.STX;
								receiveBuffer.clear();
								sendBuffer.clear();
								// The number of the frame that failed to parse is kept, so a NAK
								// can answer it with that number plus 1.
								frameNum = frame.getFrameNumber();
								BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + frameNum);
								frame = new CommFrame();
								lrc = 0;
							}
							lock.lock();
						}

						BluetoothLog.w("BluetoothCommManager", "DeviceState=" + getStatus());
						switch (getStatus()) {
						case 0:
							lock.unlock();
							break;
						case 1:
							lock.unlock();
							break;
						case 2:
							// In the connected state a frame-format error sends a NAK only when
							// lrcError is set. Any other error stops the ACK timer and fails a
							// running download.
							if (msg.arg1 == 7) {
								BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--lrcError=" + lrcError);
								if (lrcError) {
									BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
									CommData nakCommData = new CommData((byte) 78, null);
									int frameNumber = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (frameNum + 1));
									BluetoothManager.this.sendFrame(nakCommData);
									FrameUtil.setSendFrameNumber((short) frameNumber);
									lrcError = false;
								}
								lock.unlock();
							} else {
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								lock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--9");
								}
							}
							break;
						
						case 3:
							// A data timeout while sending reports onTimeout for master-slave
							// mode, then still falls through to the same resend ladder as an ACK
							// timeout.
							if (msg.arg1 == 14) {
								BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
								if ((!downloading) && (commMode == 0)) {
									if (deviceChanged) {
										deviceChanged = false;
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onTimeout();
											}
										}.start();
									}
								}
							}
							
							// Retry ladder for a timeout while sending. First come up to three
							// plain resends, as retryCount goes 0 to 3. Then comes one full
							// reconnect, which resends and sets ackReceived. With ackReceived set,
							// the next timeout resends once more as retryCount2 goes 0 to 1, and
							// the one after that gives up and closes everything. retryCount is
							// shared with the NAK resends above.
							if (retryCount < 3 && !ackReceived) {
								BluetoothLog.e("BluetoothCommManager", "timeout, resend data");
								// Stepping the counter back 8 makes the resent frame reuse the
								// last data frame number, the same minus-8 rule used when matching
								// ACKs. The counter is restored right after sendFrame.
								int frameNumber = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
								BluetoothLog.e("BluetoothCommManager", "resend data framNumber=" + FrameUtil.getSendFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
								BluetoothManager.this.sendFrame(lastCommData);
								FrameUtil.setSendFrameNumber((short) frameNumber);
								retryCount += 1;
							} else if (!ackReceived) {
								retryCount = 0;
								markConnecting();
								BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
								BluetoothLog.w("BluetoothCommManager", "send open 7");
								connectSucceeded = false;									
								ackCondition.open();
								// lock is dropped for the reconnect, which runs under dataLock
								// instead. The status may change meanwhile, so connected2 is
								// checked again once lock is retaken.
								boolean reconnectSuccess = false;
								lock.unlock();
								synchronized (dataLock) {
									closeResourceForReconnect();
									if (openForReconnect(macAddress) < 0) {
										reconnectSuccess = false;
									} else {
										reconnectSuccess = true;
									}
								}
								if (!reconnectSuccess) {
									lock.lock();
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (dataTimer != null) {
										dataTimer.cancel();
										dataTimer = null;
									}
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--10");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-11);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(20, "Bluetooth channel disconnected");
											}
										}.start();
									}
								} else {
									lock.lock();
									if (connected2) {
										setStatus(3);
										BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
										int frameNumber = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
										BluetoothLog.e("BluetoothCommManager", "reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										ackTimer = new Timer();
										ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
										BluetoothManager.this.sendFrame(lastCommData);
										FrameUtil.setSendFrameNumber((short) frameNumber);
										BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
										ackReceived = true;
									}
								}
							} else if (retryCount2 >= 1) {
								retryCount2 = 0;
								markConnecting();
								BluetoothLog.w("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
								connectSucceeded = false;										
								ackCondition.open();
								setStatus(0);
								ackReceived = false;
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (dataTimer != null) {
									dataTimer.cancel();
									dataTimer = null;
								}
								if (connectThread != null) {
									connectThread.quit();
									connectThread = null;
								} else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}
								BluetoothLog.w("BluetoothCommManager", "ctrlThread()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
								if (connectReceiverRegistered) {
									try {
										context.unregisterReceiver(disconnectReceiver);
										connectReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLog.w("BluetoothCommManager", "Receiver not registered--14--");
									} catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--60--");
									}
								}
								BluetoothLog.e("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--11");
									new Thread() {
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-11);
											}
										}
									}.start();
								} else {
									if (deviceChanged) {
										deviceChanged = false;
									}
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(20, "Bluetooth channel disconnected");
										}
									}.start();
								}
								// closeResource runs without lock held; it is retaken so the
								// single unlock after this if/else still balances.
								lock.unlock();
								closeResource();
								lock.lock();
							} else {
								BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
								int frameNumber = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (frameNumber - 8));
								BluetoothLog.e("BluetoothCommManager", "reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
								BluetoothManager.this.sendFrame(lastCommData);
								FrameUtil.setSendFrameNumber((short) frameNumber);
								retryCount2 += 1;
							}
							lock.unlock();
							break;
						case 4:
							// Same NAK rule in the receiving state. Any other error ends the
							// receive, and only code 14 is treated as a timeout.
							if (msg.arg1 == 7) {
								BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--lrcError=" + lrcError);
								if (lrcError) {
									BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
									CommData nakCommData = new CommData((byte) 78, null);
									int frameNumber = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (frameNum + 1));
									BluetoothManager.this.sendFrame(nakCommData);
									FrameUtil.setSendFrameNumber((short) frameNumber);
									lrcError = false;
								}
								lock.unlock();
							} else {
								markConnecting();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (dataTimer != null) {
									dataTimer.cancel();
									dataTimer = null;
								}
								lock.unlock();
								if (msg.arg1 == 14) {
									BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_TIMEOUT;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--12");
									} else {
										BluetoothLog.w("BluetoothCommManager", "ctrlThead:timeout,commMode=" + commMode + ",isExchanging=" + deviceChanged);
										if (commMode == 0) {
											if (deviceChanged) {
												deviceChanged = false;
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onTimeout();
													}
												}.start();
											}
										}
									}
								} else {
									if (downloading) {
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--13");
										new Thread() {
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-100);
												}
											}
										}.start();
									} else {
										if (deviceChanged) {
											deviceChanged = false;
										}
										// An ACK-timeout code (5) in the receiving state is not
										// passed to the client. The break leaves the switch with
										// lock already released above.
										if (result.getCode() == 5) {										
											break;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(result.getCode(), result.getCodeDespriction());
											}
										}.start();
									}
								}
							}
							break;
						case 5:
							BluetoothLog.e("BluetoothCommManager", "cancel failed!");
							retryCount3 += 1;
							if (retryCount3 > 2) {
								markConnecting();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (dataTimer != null) {
									dataTimer.cancel();
									dataTimer = null;
								}
								lock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--14");
									new Thread() {
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-10);
											}
										}
									}.start();
								} else {
									if (deviceChanged) {
										deviceChanged = false;
									}
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(13, "Cancel failed.");
										}
									}.start();
								}
							} else {
								ackTimeoutMillis = 1000L;
								CommData cancelCommData = new CommData((byte) 67, null);
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
								BluetoothManager.this.sendFrame(cancelCommData);
								lock.unlock();
							}
							break;
						case 6:
							BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
							sendRetryCount += 1;
							if (sendRetryCount > 2) {
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (dataTimer != null) {
									dataTimer.cancel();
									dataTimer = null;
								}
								lock.unlock();
								sendCondition.open();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--15");
								} else {
									if (deviceChanged) {
										deviceChanged = false;
									}
								}
							} else {
								ackTimeoutMillis = 1000L;
								CommData shutCommData = new CommData((byte) 83, null);
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new BluetoothManager.WaitAckTimeoutTask(), ackTimeoutMillis);
								BluetoothManager.this.sendFrame(shutCommData);
								lock.unlock();
							}
							break;
						}
					}
				}
			};
			Looper.loop();
		}
	}	
}
