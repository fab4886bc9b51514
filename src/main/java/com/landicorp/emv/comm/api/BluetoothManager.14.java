package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;
import java.util.ArrayList;
import java.util.List;

/**
 * BLUETOOTH通信管理类
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private boolean connected2 = false;
	private short errorCode = -32768;
	private boolean downloadIdle = true;
	private int downloadCount = 0;
	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	private ConditionVariable downloadCondition = null;
	private byte receiveBuffer2[] = new byte[512];
	private int downloadOffset = 0;
	private boolean downloading = false;
	private boolean downloadAckPending = false;
	private DownloadCallback downloadCallback = null;
	private DownloadCallback pendingCallback = null;
	private int downloadRetry = 0;
	private int downloadCount2 = 0;
	private boolean downloadAck = false;
	private int currentFrameIndex = 0, downloadFileIndex = 0;
	private BluetoothManager.DownloadState downloadState = BluetoothManager.DownloadState.DOWNLOAD_START;
	private enum StartState {
		NOTSTART, START;
	}
	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}
	private enum FrameParseState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	/**
	 * Reads the file at filePath, keeps the sub-file that matches hardcfg and passes it to
	 * download(). Every failure is reported only through onDownloadError on a new thread, so this
	 * method returns before the callback runs.
	 */
	private void startDownload(String filePath, DownloadCallback callback, String hardcfg) {
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("filePath=").append(filePath).append(",hardcfg=")
		                .append(hardcfg).toString());
		this.downloadCount = 0;
		// Both callback fields point to the same callback; the error threads below read
		// downloadCallback.
		this.pendingCallback = callback;
		this.downloadCallback = this.pendingCallback;
		// A name ending in NLP or nlp sets downloadCount to 1; any other name leaves it at 0.
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("newLand download--0").toString());
			this.downloadCount = 1;
		}
		byte[] file = readFileBytes(filePath);
		int fileLen = file.length;
		// a one-byte result is an error code from reading the file
		if (fileLen == 1) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("downLoad FileNotFoundException").toString());
			// Code 1 is reported as -4 and code 2 as -5; any other one-byte value returns without
			// a callback.
			switch (file[0]) {
				case 1:
					new Thread() {
						@Override
						public void run() {
							if (BluetoothManager.this.downloadCallback != null) {
								BluetoothManager.this.downloadCallback.onDownloadError(-4);
							}
						}
					}.start();
					return;
				case 2:
					new Thread() {
						@Override
						public void run() {
							if (BluetoothManager.this.downloadCallback != null) {
								BluetoothManager.this.downloadCallback.onDownloadError(-5);
							}
						}
					}.start();
					return;
			}
			return;
		}
		// Files shorter than 16 bytes are rejected with -1 before sub-file filtering.
		if (fileLen < 16) {
			BluetoothLog.e("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine()))
			                .append("fileLen<16, no surport this file").toString());
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						BluetoothManager.this.downloadCallback.onDownloadError(-1);
					}
				}
			}.start();
			return;
		}
		// A one-byte result holding 1 means no sub-file matched hardcfg, reported as -18.
		byte[] code = filterSubFiles(file, hardcfg);
		if ((code.length == 1) && (code[0] == 1)) {
			BluetoothLog.e("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("NOT_FIND_MATCH_FILE").toString());
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						BluetoothManager.this.downloadCallback.onDownloadError(-18);
					}
				}
			}.start();
			return;
		}
		download(code, callback);
	}
	/**
	 * Sends len bytes of data to the terminal in three stages: a type handshake, a CRC and length
	 * message, then 4096-byte frames. Returns 0 when all frames have been walked and -1 on any
	 * failure. Every failure first resets the download fields and sets DOWNLOAD_END.
	 */
	private int transferFile(byte[] data, int type, int len) {
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("begin,type=").append(type).toString());
		// Reset first and zero the reply buffer so the checks below never read bytes left over
		// from an earlier reply.
		this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_START;
		this.downloadIdle = false;
		this.downloadAckPending = false;
		this.downloadOffset = 0;
		for (int i = 0; i < this.receiveBuffer2.length; i++) {
			this.receiveBuffer2[i] = 0;
		}
		this.downloadBuffer.clear();
		// The handshake is two bytes: 80, then a code chosen by type. Only types 0, 1, 2, 4 to 9
		// and 50 are accepted; any other type fails with -1.
		this.downloadBuffer.add(Byte.valueOf((byte) 80));
		if (type == 0) {
			this.downloadBuffer.add(Byte.valueOf((byte) 67));
		} else if (type == 1) {
			this.downloadBuffer.add(Byte.valueOf((byte) 85));
		} else if (type == 2) {
			this.downloadBuffer.add(Byte.valueOf((byte) 80));
		} else if (type == 4) {
			this.downloadBuffer.add(Byte.valueOf((byte) 68));
		} else if (type == 5) {
			this.downloadBuffer.add(Byte.valueOf((byte) 71));
		} else if (type == 6) {
			this.downloadBuffer.add(Byte.valueOf((byte) 72));
		} else if (type == 7) {
			this.downloadBuffer.add(Byte.valueOf((byte) 79));
		} else if (type == 8) {
			this.downloadBuffer.add(Byte.valueOf((byte) 81));
		} else if (type == 9) {
			this.downloadBuffer.add(Byte.valueOf((byte) 73));
		} else if (type == 50) this.downloadBuffer.add(Byte.valueOf((byte) 78));
		else {
			BluetoothLog.e("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("no surport type").toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						BluetoothManager.this.downloadCallback.onDownloadError(-1);
					}
				}
			}.start();
			return -1;
		}
		this.downloadIdle = true;
		if (downloadSendData(this.downloadBuffer, 5000L) < 0) {
			BluetoothLog.e("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("downloadSendData failed").toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						// A dropped connection is reported as -11; any other send failure is
						// reported as -3.
						if (!BluetoothManager.this.connected2)
							BluetoothManager.this.downloadCallback.onDownloadError(-11);
						else {
							BluetoothManager.this.downloadCallback.onDownloadError(-3);
						}
					}
				}
			}.start();
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition block").toString());
		// Waits up to 10 s for the reply. close() re-arms the condition; without it, the next
		// block() would return at once on the old signal.
		this.downloadCondition.block(10000L);
		this.downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition close").toString());
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownloadState=").append(this.downloadState)
		                .toString());
		// This method sets DOWNLOAD_START itself, so DOWNLOAD_RECEIVE can only come from outside
		// while it is blocked. Any other state, including a timeout, is reported as -3.
		if (this.downloadState != BluetoothManager.DownloadState.DOWNLOAD_RECEIVE) switch (this.downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_TIMEOUT").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-3);
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_ERROR").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-3);
					}
				}.start();
				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("default--DOWNLOAD_ERROR").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-3);
					}
				}.start();
				return -1;
		}
		// The reply must echo 80 as its first byte, like the handshake that was sent.
		if (this.receiveBuffer2[0] != 80) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("hand shake failed,tmprcv!=0x50")
			                .toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-3);
				}
			}.start();
			return -1;
		}
		// handshake reply: CRC the terminal holds and the frame number it has reached
		byte rcvCrcHi = this.receiveBuffer2[1];
		byte rcvCrcLow = this.receiveBuffer2[2];
		// The frame number is big-endian in bytes 3 and 4. The & 0xFF00 strips sign extension; for
		// example, bytes 0x01 and 0x02 give 258. 65535 is treated as 0, so nothing is skipped.
		int downTmp = (this.receiveBuffer2[3] * 256 & 0xFF00) + (this.receiveBuffer2[4] & 0xFF);
		if (downTmp == 65535) {
			downTmp = 0;
		}
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("rcv_CRC16_hi = ").append(rcvCrcHi)
		                .append(",rcv_CRC16_low=").append(rcvCrcLow).append(",rcvFrameno=").append(downTmp).toString());
		this.downloadBuffer.clear();
		// Only the first 7 bytes are sent: 6, CRC high, CRC low, then len as 4 big-endian bytes.
		byte[] file = new byte[20];
		file[0] = 6;
		CRC16 crc16 = new CRC16();
		// The CRC covers the whole data array, while the length field and the frames use len.
		short data_CRC16 = crc16.getCrc(data);
		byte data_CRC16_low = (byte) (data_CRC16 & 0xFF);
		byte data_CRC16_hi = (byte) (data_CRC16 >> 8 & 0xFF);
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("data_CRC16 = ").append(data_CRC16 & 0xFFFF)
		                .append(",data_CRC16_hi=").append(data_CRC16_hi & 0xFF).append(",data_CRC16_low=")
		                .append(data_CRC16_low & 0xFF).toString());
		// on a CRC match, frames the terminal already received are skipped
		boolean crcError;
		if ((data_CRC16_hi != rcvCrcHi) || (data_CRC16_low != rcvCrcLow)) crcError = true;
		else {
			crcError = false;
		}
		file[1] = data_CRC16_hi;
		file[2] = data_CRC16_low;
		// Rounds up: len 10000 gives (10000 + 4095) / 4096 = 3 frames, the last one holding 1808
		// bytes.
		int totalFrame = (len + 4096 - 1) / 4096;
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("size = ").append(len).append(",totalframe=")
		                .append(totalFrame).append(",rcvFrameno=").append(downTmp).toString());
		// For example, len 10000 is sent as 00 00 27 10.
		file[3] = (byte) (len >> 24 & 0xFF);
		file[4] = (byte) (len >> 16 & 0xFF);
		file[5] = (byte) (len >> 8 & 0xFF);
		file[6] = (byte) (len & 0xFF);
		for (int i = 0; i < 7; i++) {
			this.downloadBuffer.add(Byte.valueOf(file[i]));
		}
		this.downloadIdle = true;
		if (downloadSendData(this.downloadBuffer, 5000L) < 0) {
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) {
						if (!BluetoothManager.this.connected2)
							BluetoothManager.this.downloadCallback.onDownloadError(-11);
						else {
							BluetoothManager.this.downloadCallback.onDownloadError(-3);
						}
					}
				}
			}.start();
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition block").toString());
		this.downloadCondition.block(10000L);
		this.downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition close").toString());
		BluetoothLog.w("BluetoothCommManager",
		        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownloadState=").append(this.downloadState)
		                .toString());
		if (this.downloadState != BluetoothManager.DownloadState.DOWNLOAD_RECEIVE) switch (this.downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_TIMEOUT").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-3);
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_ERROR").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-3);
					}
				}.start();
				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("default--DOWNLOAD_ERROR").toString());
				this.downloadBuffer.clear();
				this.downloading = false;
				this.downloadAckPending = false;
				this.downloadOffset = 0;
				this.downloadIdle = true;
				this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-3);
					}
				}.start();
				return -1;
		}
		// The reply to the CRC and length message must start with 6.
		if (this.receiveBuffer2[0] != 6) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("hand shake failed,tmprcv!=0x06")
			                .toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-3);
				}
			}.start();
			return -1;
		}
		// Waits 100 ms before the first packet. An interrupt here is reported as -100.
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("downLoad IOException").toString());
			this.downloadBuffer.clear();
			this.downloading = false;
			this.downloadAckPending = false;
			this.downloadOffset = 0;
			this.downloadIdle = true;
			this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (BluetoothManager.this.downloadCallback != null) BluetoothManager.this.downloadCallback.onDownloadError(-100);
				}
			}.start();
			return -1;
		}
		// Each packet holds 1024 data bytes plus a 4-byte header.
		byte file_tmp[] = new byte[1024];
		byte send_tmp[] = new byte[1028];
		int send_i = 0;
		int send_len = 0;
		int tmp_last_len = len;
		int j1;
		// each 4096-byte frame is sent in 1024-byte packets
		for (j1 = 0; j1 < totalFrame; j1++) {
			BluetoothLog.w("BluetoothCommManager",
			        new StringBuilder(String.valueOf(Util.getMethodLine())).append("totalFrame=").append(totalFrame)
			                .append(",rcvFrameno=").append(downTmp).append(",i=").append(j1).toString());
			send_i = 0;
			// Four passes per frame, at send_i 0, 1024, 2048 and 3072. Once data runs out, h is 0
			// and the pass sends nothing.
			while (send_i < 4096) {
				this.downloadAckPending = true;
				int tmp_len = 0;
				int h = 0;
				if (tmp_last_len > 1024) {
					tmp_len = 1024;
				} else {
					tmp_len = tmp_last_len;
				}
				BluetoothLog.w("BluetoothCommManager",
				        new StringBuilder(String.valueOf(Util.getMethodLine())).append("h=").append(h).append(",sendLen=")
				                .append(send_len).append(",sendLeft=").append(tmp_last_len).toString());
				// The copy and the send_len advance run even for skipped frames, so the offsets of
				// later frames stay aligned with data.
				for (h = 0; h < tmp_len; h++) {
					file_tmp[h] = data[(h + send_len)];
				}
				send_len += h;
				tmp_last_len = len - send_len;
				// A packet is sent only when the CRC differed or the frame is at or past the frame
				// the terminal reported.
				if ((crcError) || (j1 >= downTmp)) if (h > 0) {
					// Frame number, high byte first: j1 = 300 gives 1 and 44.
					send_tmp[0] = ((byte) (j1 / 256));
					send_tmp[1] = ((byte) (j1 % 256));
					// marks the last packet of a frame
					if ((send_i == 3072) || (h < 1024) || (tmp_last_len < 1)) {
						send_tmp[2] = 1;
					} else {
						send_tmp[2] = 0;
					}
					send_tmp[3] = 0;
					System.arraycopy(file_tmp, 0, send_tmp, 4, h);
					this.downloadBuffer.clear();
					for (int i = 0; i < h + 4; i++) {
						this.downloadBuffer.add(Byte.valueOf(send_tmp[i]));
					}
					this.downloadIdle = false;
					// Packets wait only 1 s for the send, against 5 s for the handshake messages.
					if (downloadSendData(this.downloadBuffer, 1000L) < 0) {
						BluetoothLog.w("BluetoothCommManager",
						        new StringBuilder(String.valueOf(Util.getMethodLine())).append("downloadSendData failed")
						                .toString());
						this.downloadBuffer.clear();
						this.downloading = false;
						this.downloadAckPending = false;
						this.downloadOffset = 0;
						this.downloadIdle = true;
						// When the state is already DOWNLOAD_ERROR, this returns -1 without
						// starting an error callback thread.
						if (this.downloadState == BluetoothManager.DownloadState.DOWNLOAD_ERROR) {
							this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
							return -1;
						}
						this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
						new Thread() {
							@Override
							public void run() {
								if (BluetoothManager.this.downloadCallback != null) {
									if (!BluetoothManager.this.connected2)
										BluetoothManager.this.downloadCallback.onDownloadError(-11);
									else {
										BluetoothManager.this.downloadCallback.onDownloadError(-100);
									}
								}
							}
						}.start();
						return -1;
					}
					BluetoothLog.w("BluetoothCommManager",
					        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition block")
					                .toString());
					this.downloadCondition.block(10000L);
					this.downloadCondition.close();
					BluetoothLog.w("BluetoothCommManager",
					        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownLoadCondition close")
					                .toString());
					BluetoothLog.w("BluetoothCommManager",
					        new StringBuilder(String.valueOf(Util.getMethodLine())).append("mDownloadState=")
					                .append(this.downloadState).toString());
					// Each packet must be answered with DOWNLOAD_SEND_OK. Failures at this stage
					// return -1 without any error callback.
					if (this.downloadState != BluetoothManager.DownloadState.DOWNLOAD_SEND_OK) switch (this.downloadState) {
						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager",
							        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_TIMEOUT")
							                .toString());
							this.downloadBuffer.clear();
							this.downloading = false;
							this.downloadAckPending = false;
							this.downloadOffset = 0;
							this.downloadIdle = true;
							this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
							return -1;
						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager",
							        new StringBuilder(String.valueOf(Util.getMethodLine())).append("DOWNLOAD_ERROR")
							                .toString());
							this.downloadBuffer.clear();
							this.downloading = false;
							this.downloadAckPending = false;
							this.downloadOffset = 0;
							this.downloadIdle = true;
							this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
							return -1;
						default:
							BluetoothLog.e("BluetoothCommManager",
							        new StringBuilder(String.valueOf(Util.getMethodLine())).append("default--DOWNLOAD_ERROR")
							                .toString());
							this.downloadBuffer.clear();
							this.downloading = false;
							this.downloadAckPending = false;
							this.downloadOffset = 0;
							this.downloadIdle = true;
							this.downloadState = BluetoothManager.DownloadState.DOWNLOAD_END;
							return -1;
					}
				}
				send_i += 1024;
			}
			// Progress is reported only for frames that were actually sent, after their last
			// packet is acknowledged.
			if ((crcError) || (j1 >= downTmp)) {
				// With downloadAck set, progress adds downloadCount2 to the frame count and
				// reports downloadRetry as the total. Otherwise it reports frame j1 + 1 of
				// totalFrame.
				if (this.downloadAck) {
					this.currentFrameIndex = j1;
					this.downloadFileIndex = this.downloadCount2;
					new Thread() {
						@Override
						public void run() {
							if (BluetoothManager.this.downloadCallback != null) {
								int frameIndex = BluetoothManager.this.currentFrameIndex;
								int frameOffset = BluetoothManager.this.downloadFileIndex;
								int frameTotal = BluetoothManager.this.downloadRetry;
								// The thread reads these fields when it runs, not when it is
								// started.
								BluetoothManager.this.downloadCallback.onDownloadProgress(
								        frameIndex + 1 + frameOffset,
								        frameTotal);
							}
						}
					}.start();
				} else {
					this.currentFrameIndex = j1;
					this.downloadFileIndex = totalFrame;
					new Thread() {
						@Override
						public void run() {
							if (BluetoothManager.this.downloadCallback != null) {
								int frameIndex = BluetoothManager.this.currentFrameIndex;
								int frameTotal = BluetoothManager.this.downloadFileIndex;
								BluetoothManager.this.downloadCallback.onDownloadProgress(frameIndex + 1, frameTotal);
							}
						}
					}.start();
				}
			}
		}
		// Every failure returns earlier, so reaching this line means the loop ran through all
		// totalFrame frames.
		return j1 == totalFrame ? 0 : -1;
	}
}
