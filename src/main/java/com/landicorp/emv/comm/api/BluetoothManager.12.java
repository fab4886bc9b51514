package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Silences the lint warning about locale-dependent string case and formatting.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private BluetoothAdapter adapter = null;
	private boolean connected = false;
	/**
	 * The standard Bluetooth Serial Port Profile UUID.
	 */
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private short errorCode = -32768;

	private boolean downloadIdle = true;
	private int downloadCount = 0;
	/**
	 * Outgoing command bytes. The list is cleared and refilled before every send.
	 */
	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	private ConditionVariable downloadCondition = null;
	/**
	 * Reply buffer. It is zeroed before every command so that bytes left from an earlier reply
	 * cannot satisfy the reply checks that follow.
	 */
	private byte[] receiveBuffer = new byte[512];

	private int downloadOffset = 0;
	private boolean downloading = false;
	private boolean downloadAckPending = false;
	private DownloadCallback downloadCallback = null;
	private DownloadCallback pendingCallback = null;
	private int downloadCount2 = 0;
	private int currentFrameIndex = 0;
	private int downloadFileIndex = 0;
	private boolean downloadRetry = false;
	private boolean clearRequested = false;
	private byte[] endFrame = new byte[]{0x60, 0x55, 0x55, 0x55, 0x55}; // 标识下载结束，ACK应答

	private enum StartState {
		NOTSTART, START
	}

	/**
	 * In this method, DOWNLOAD_RECEIVE is the expected state after a command that waits for a
	 * reply, and DOWNLOAD_SEND_OK after a data frame. TIMEOUT and ERROR end the download, and
	 * every exit sets DOWNLOAD_END.
	 */
	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	private DownloadState downloadState = DownloadState.DOWNLOAD_START;

	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/**
	 * Sends the file at filepath to the connected device in this order: an optional buffer clear,
	 * a CRC and size handshake, a 0x06 0x42 start, the file in 4096-byte bags of 1024-byte frames,
	 * then the end frame. It blocks the caller until done, and results reach the callback only on
	 * new threads. Error codes are -6 not connected, -4 file not found, -5 read, size or close
	 * failure, -1 under 16 bytes or no "LANDI-UNS" tag, -16 buffer clear failed, -3 handshake
	 * failed, -11 disconnected when a send fails, -12 frame acknowledgement timeout, -14 or -15
	 * stopped by downloadRetry, and -100 other transfer or end failures. Every exit resets the
	 * download fields and sets DOWNLOAD_END.
	 */
	private void downloadFile(final String filepath, final DownloadCallback callback) {
		// Stored before the connection check because downloadCallback is assigned only after it,
		// so the not-connected error goes through pendingCallback.
		this.pendingCallback = callback;
		if (!this.connected) {
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine() + "Device is not open");

			//重置状态
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			//回调外部，提示错误
			new Thread() {
				@Override
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}

		downloadCallback = callback;

		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		downloadIdle = false;
		downloadAckPending = false;
		downloadOffset = 0;
		for (int i = 0; i < receiveBuffer.length; i++) {
			receiveBuffer[i] = 0;
		}
		int readLen = 0;

		int fileSize = 0;
		int fileType = 0x03;
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine() + "filePath=" + filepath);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filepath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "downLoad FileNotFoundException--1");

			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					// Each callback thread reads the callback field when it runs, so the error
					// reaches whatever callback is current at that moment.
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-4);
					}
				}
			}.start();
			return;
		}

		try {
			// available() is taken as the whole file length. The read below must return exactly
			// that many bytes, or the download fails with -5.
			fileSize = fis.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "downLoad IOException--1");

			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -5;
			try {
				fis.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}

		byte[] fileDataTemp = new byte[fileSize];
		try {
			readLen = fis.read(fileDataTemp);
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine() + "is.read failed--IOException--");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -5;
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}
		if (readLen != fileSize) {
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine() + "file size!=readLen,size="
							+ fileSize + ",readLen=" + readLen);
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -5;
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}
		// The first 16 bytes are read as the file-type tag, so shorter files are rejected here
		// with -1. An empty file reads 0 of 0 bytes, passes the length check and is also rejected
		// here.
		if (fileSize < 16) {
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine() + "fileLen<16, no surport this file");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -1;
			try {
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}
		try {
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine()
							+ "is.close() failed--IOException--11--");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			int state = -5;
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(state);
					}
				}
			}.start();
			return;
		}

		byte[] fileData = fileDataTemp;
		byte[] fileTypeBuff = new byte[16];
		for (int i = 0; i < 16; i++) {
			fileTypeBuff[i] = fileData[i];
		}
		String fileTypeString;
		try {
			// The tag must contain "LANDI-UNS" somewhere in the first 16 bytes decoded as UTF-8.
			// Any other file ends with -1.
			fileTypeString = new String(fileTypeBuff, new String("UTF-8"));
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "fileTypeString="+fileTypeString);
			if (fileTypeString == null) {
				fileType = 3;
			}else if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "file is UNS file");
				fileType = 0x03;
			} else  {
				BluetoothLog.e("BluetoothCommManager",
						Util.getMethodLine()
								+ "no surport type");
				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				int errorState = -1;
				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(errorState);
						}
					}
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					Util.getMethodLine()
							+ "UnsupportedEncodingException");
		}

		if (clearRequested){
			BluetoothLog.d("BluetoothCommManager",
					Util.getMethodLine()
							+ "clear device buffer");
			downloadBuffer.clear();
			// Buffer-clear command 0x30 0x43. It is sent only when clearRequested is set, and
			// always before the handshake.
			downloadBuffer.add((byte)0x30);
			downloadBuffer.add((byte)0x43);
			downloadOffset = 0;
			for (int i = 0; i < receiveBuffer.length; i++) {
				receiveBuffer[i] = 0;
			}
			downloadAckPending = false;
			downloadIdle = true;
			if (downloadSendData(downloadBuffer, 10000) < 0) {
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				clearRequested = false;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							if(!connected){
								downloadCallback.onDownloadError(-11);
							}else {
								downloadCallback.onDownloadError(-16);
							}
						}
					}
				}.start();
				return;
			}
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "mDownLoadCondition block");
			// Waits up to 10 s. close() re-arms the condition so the next block() waits again
			// instead of returning at once. downloadCondition starts null and must be set before a
			// download reaches here.
			downloadCondition.block(10000);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "mDownloadState="+downloadState);
			// After the wait, only DOWNLOAD_RECEIVE lets the clear step continue. A timeout, an
			// error or any other state ends the download with -16.
			if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
				switch (downloadState) {
					case DOWNLOAD_TIMEOUT:
						BluetoothLog.e("BluetoothCommManager",
								Util.getMethodLine()
										+ "DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						clearRequested = false;

						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(-16);
								}
							}
						}.start();
						return;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager",
								Util.getMethodLine()
										+ "DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						clearRequested = false;

						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(-16);
								}
							}
						}.start();
						return;
					default:
						BluetoothLog.e("BluetoothCommManager",
								Util.getMethodLine()
										+ "default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						clearRequested = false;

						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(-16);
								}
							}
						}.start();
						return;
				}
			}

			// The device confirms the buffer clear with 0x30 0x05.
			if (receiveBuffer[0] != 0x30 || receiveBuffer[1] != 0x05) {
				BluetoothLog.e("BluetoothCommManager",
						Util.getMethodLine()
								+ "clear device buf failed");

				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearRequested = false;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(-16);
						}
					}
				}.start();
				return;
			}
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "clear device buf successful");
		}

		// HandShake
		byte cac_uns_CRC16_hi = 0x00;
		byte cac_uns_CRC16_low = 0x00;
		short cac_uns_CRC16 = 0x00;

		CRC16 crc = new CRC16();
		// CRC16 over the whole file. It is split into high and low bytes for the handshake and for
		// comparing against the device's reply.
		cac_uns_CRC16 = crc.getCrc(fileData);
		cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0x000000FF);
		cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0x000000FF);
		int maxBagLen = 4096;
		int singleFrameLen = 1024;
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff)
						+ ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff)
						+ ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));

		// Number of 4096-byte bags, rounded up: 5000 bytes gives 2, and 4096 bytes gives 1.
		int totalframe = (fileSize + maxBagLen - 1) / maxBagLen;
		// Handshake command: 0x70, CRC high, CRC low, then the file size big-endian in four bytes,
		// so 5000 bytes is sent as 00 00 13 88. Only the first seven bytes of this 20-byte array
		// are sent.
		byte[] downloadFileParam = new byte[20];
		downloadFileParam[0] = 0x70;
		downloadFileParam[1] = cac_uns_CRC16_hi;
		downloadFileParam[2] = cac_uns_CRC16_low;
		downloadFileParam[3] = (byte) ((fileSize >> 24) & 0x000000FF);
		downloadFileParam[4] = (byte) ((fileSize >> 16) & 0x000000FF);
		downloadFileParam[5] = (byte) ((fileSize >> 8) & 0x000000FF);
		downloadFileParam[6] = (byte) (fileSize & 0x000000FF);
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "size="+fileSize
						+ ",data[3]=" + (downloadFileParam[3] & 0xff)
						+ ",data[4]=" + (downloadFileParam[4] & 0xff)
						+ ",data[5]=" + (downloadFileParam[5] & 0xff)
						+ ",data[6]=" + (downloadFileParam[6] & 0xff));

		downloadBuffer.clear();
		for (int i = 0; i < 7; i++) {
			downloadBuffer.add(downloadFileParam[i]);
		}
		downloadOffset = 0;
		for (int i = 0; i < receiveBuffer.length; i++) {
			receiveBuffer[i] = 0;
		}
		downloadAckPending = false;
		downloadIdle = true;
		// A negative return from downloadSendData counts as a send failure. -11 is reported if the
		// link has dropped, and -3 otherwise.
		if (downloadSendData(downloadBuffer, 10000) < 0) {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						if(!connected){
							downloadCallback.onDownloadError(-11);
						}else{
							downloadCallback.onDownloadError(-3);
						}
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownLoadCondition block");
		downloadCondition.block(10000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownloadState="+downloadState);
		if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
		}else {
			switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
			}
		}

		// Handshake reply layout: 0x70, then the device's CRC high and low bytes, then a frame
		// number in bytes 3 and 4.
		if (receiveBuffer[0] != 0x70) {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "hand shake failed,tmprcv!=0x70");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return;
		}
		byte rcv_CRC16_hi = receiveBuffer[1];
		byte rcv_CRC16_low = receiveBuffer[2];
		int tmprcv = 0;
		// The frame number is big-endian in bytes 3 and 4. The mask drops sign extension: byte
		// 0x81 gives -127*256 = 0xFFFF8100, masked to 0x8100, and byte 4 = 0x02 then gives 0x8102.
		tmprcv = (int) (receiveBuffer[3] * 256 & 0x0000ff00);
		tmprcv += (int) (receiveBuffer[4] & 0x000000ff);
		int rcvFrameno = tmprcv;
		// A reported frame number of 0xFFFF is read as 0, so the resume check skips nothing.
		if (tmprcv == 0x0000ffff) {
			rcvFrameno = 0;
		}
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "rcv_CRC16_hi = " + rcv_CRC16_hi
						+ ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno="
						+ rcvFrameno);

		int needDownload = 0;
		// Bags below rcvFrameno are skipped only when the device reports the same CRC as this
		// file. Any mismatch resends the whole file from bag 0.
		if (cac_uns_CRC16_hi == rcv_CRC16_hi && cac_uns_CRC16_low == rcv_CRC16_low) {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "receive crc==send crc");
		} else {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "receive crc!=send crc");
			needDownload = 1;
		}

		downloadBuffer.clear();
		downloadBuffer.add((byte) 0x06);
		downloadBuffer.add((byte) 0x42);
		downloadOffset = 0;
		for (int i = 0; i < receiveBuffer.length; i++) {
			receiveBuffer[i] = 0;
		}
		downloadAckPending = false;
		downloadIdle = true;
		if (downloadSendData(downloadBuffer, 10000) < 0) {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						if(!connected){
							downloadCallback.onDownloadError(-11);
						}else{
							downloadCallback.onDownloadError(-3);
						}
					}
				}
			}.start();

			return;
		}
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownLoadCondition block");
		downloadCondition.block(10000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",
				Util.getMethodLine()
						+ "mDownloadState="+downloadState);
		if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
		} else {
			switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
			}
		}

		// The device must echo 0x06 0x42 (ASCII "B") before any file data is sent.
		if (receiveBuffer[0] == 0x06 && receiveBuffer[1] == 0x42) {
			try {
				// 100 ms pause between the echo and the first data frame.
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "downLoad IOException");
				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(-100);
						}
					}
				}.start();
				return;
			}

			// Download
			byte[] fileSegment = new byte[singleFrameLen];
			byte[] sendData = new byte[singleFrameLen + 4];
			int sendLen = 0;
			int sendLeft = fileSize;
			int i = 0;
			for (i = 0; i < totalframe; i++) {
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "totalFrame="+totalframe+",rcvFrameno="+rcvFrameno+",i="+i);

				for (int m = 0; m < maxBagLen; m += singleFrameLen) {
					// downloadRetry is checked before every frame. When it is set, the transfer
					// stops there: sendDownloadStart() returning 0 reports -14 and anything else
					// reports -15. The flag is then cleared.
					if (downloadRetry) {
						int state = 0;
						state = sendDownloadStart();
						if (state == 0) {
							BluetoothLog.w("BluetoothCommManager",
									Util.getMethodLine()
											+ "downLoadSuspend ok");

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(-14);
									}
								}
							}.start();
						} else {
							BluetoothLog.e("BluetoothCommManager",
									Util.getMethodLine()
											+ "downLoadSuspend failed");

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(-15);
									}
								}
							}.start();
						}

						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadRetry = false;
						return;
					}

					int h = 0;
					int segmentLen;
					// Once the file is used up, segmentLen is 0, and the remaining slots of the
					// last bag still go out as 4-byte header-only frames flagged 0x80.
					if (sendLeft > singleFrameLen) {
						segmentLen = singleFrameLen;
					} else {
						segmentLen = sendLeft;
					}
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "h="+h+",sendLen="+sendLen+",sendLeft="+sendLeft);

					int k = 0;
					for (k = 0; k < segmentLen; k++) {
						fileSegment[k] = fileData[k + sendLen];
					}

					// sendLen and sendLeft advance before the resume check below, so frames that
					// are skipped still move the file offset and a resumed transfer continues at
					// the right byte.
					int reallen = k;
					sendLen += reallen;
					sendLeft = fileSize - sendLen;
					// when the CRC matches, frames before rcvFrameno are not sent again
					if (needDownload == 0 && i < rcvFrameno) {
						continue;
					}
					// Four-byte frame header. Bytes 0 and 1 hold the bag index i big-endian (i =
					// 300 gives 0x01, 0x2C; above 65535 the index wraps). Byte 2 is the flag set
					// below, and byte 3 is always 0.
					sendData[0] = (byte) (i / 256);
					sendData[1] = (byte) (i % 256);
					// 0x80 marks the last 1024-byte slot of a 4096-byte bag, or any frame shorter
					// than 1024 bytes. For a 5000-byte file, bag 0 sends four full frames and only
					// the fourth is flagged; bag 1 starts with a 904-byte frame flagged 0x80.
					if (((m != (maxBagLen - singleFrameLen))) && (reallen >= singleFrameLen)) {
						sendData[2] = (byte) 0x00;
					} else {
						sendData[2] = (byte) 0x80;
					}
					sendData[3] = (byte) 0x00;
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "sendData[2]="+sendData[2]+",sendData[3]="+sendData[3]+",realsize="+reallen);
					System.arraycopy(fileSegment, 0, sendData, 4, reallen);
					downloadBuffer.clear();
					for (int n = 0; n < reallen + 4; n++) {
						downloadBuffer.add(sendData[n]);
					}
					// Data frames are sent with downloadAckPending set and must end in
					// DOWNLOAD_SEND_OK. The handshake-style commands above expect DOWNLOAD_RECEIVE
					// instead.
					downloadAckPending = true;
					downloadIdle = false;
					if (downloadSendData(downloadBuffer, 1000) < 0) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine()
										+ "downloadSendData failed");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						// If the state is already DOWNLOAD_ERROR when the send fails, this returns
						// without any error callback.
						if (downloadState == DownloadState.DOWNLOAD_ERROR) {
							downloadState = DownloadState.DOWNLOAD_END;
							return;
						}
						downloadState = DownloadState.DOWNLOAD_END;
						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									if(!connected){
										downloadCallback.onDownloadError(-11);
									}else{
										downloadCallback.onDownloadError(-100);
									}
								}
							}
						}.start();
						return;
					}
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "mDownLoadCondition block");
					downloadCondition.block(10000);
					downloadCondition.close();
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "mDownLoadCondition close");
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "mDownloadState="+downloadState);
					if (downloadState == DownloadState.DOWNLOAD_SEND_OK) {
					}else {
						switch (downloadState) {
							case DOWNLOAD_TIMEOUT:
								BluetoothLog.e("BluetoothCommManager",
										Util.getMethodLine()
												+ "DOWNLOAD_TIMEOUT");
								downloadBuffer.clear();
								downloading = false;
								downloadAckPending = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								new Thread(){
									public void run() {
										if(downloadCallback!=null){
											downloadCallback.onDownloadError(-12);
										}
									}
								}.start();
								return;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager",
										Util.getMethodLine()
												+ "DOWNLOAD_ERROR");
								downloadBuffer.clear();
								downloading = false;
								downloadAckPending = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								new Thread(){
									public void run() {
										if(downloadCallback!=null){
											downloadCallback.onDownloadError(-100);
										}
									}
								}.start();
								return;
							default:
								BluetoothLog.e("BluetoothCommManager",
										Util.getMethodLine()
												+ "default--DOWNLOAD_ERROR");
								downloadBuffer.clear();
								downloading = false;
								downloadAckPending = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								new Thread(){
									public void run() {
										if(downloadCallback!=null){
											downloadCallback.onDownloadError(-100);
										}
									}
								}.start();
								return;
						}
					}
					try {
						// 30 ms gap after each acknowledged frame.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine()
										+ "downLoad IOException");
						downloadBuffer.clear();
						downloading = false;
						downloadAckPending = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;

						new Thread(){
							public void run() {
								if(downloadCallback!=null){
									downloadCallback.onDownloadError(-100);
								}
							}
						}.start();
						return;
					}
				}
				// Progress is reported only for bags that were actually sent, as (bag index + 1,
				// total bags). The thread reads the two fields when it runs, not when it is
				// started.
				if (needDownload == 0 && i < rcvFrameno) {
					continue;
				}
				currentFrameIndex = i;
				downloadFileIndex = totalframe;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadProgress(currentFrameIndex + 1, downloadFileIndex);
						}
					}
				}.start();
			}

			if (i == totalframe) {
				downloadBuffer.clear();
				for (int t = 0; t < endFrame.length; t++) {
					downloadBuffer.add(endFrame[t]);
				}
				downloadOffset = 0;
				for (int t = 0; t < receiveBuffer.length; t++) {
					receiveBuffer[t] = 0;
				}
				downloadAckPending = false;
				downloadIdle = true;
				long timeout;
				// The end frame gets 60 s for the device's reply, against 10 s for the other
				// commands. The wait below adds 5 ms to it.
				timeout = 60000L;
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "size="+fileSize + ",timeout=" + timeout);

				if (downloadSendData(downloadBuffer, timeout) < 0) {
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					if (downloadState == DownloadState.DOWNLOAD_ERROR) {
						downloadState = DownloadState.DOWNLOAD_END;
						return;
					}
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								if(!connected){
									downloadCallback.onDownloadError(-11);
								}else{
									downloadCallback.onDownloadError(-100);
								}
							}
						}
					}.start();
					return;
				}
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "mDownLoadCondition block");
				downloadCondition.block(timeout + 5);
				downloadCondition.close();
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "mDownLoadCondition close");
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "mDownloadState="+downloadState);
				if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
					switch (downloadState) {
						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager",
									Util.getMethodLine()
											+ "DOWNLOAD_TIMEOUT");
							downloadBuffer.clear();
							downloading = false;
							downloadAckPending = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(-100);
									}
								}
							}.start();
							return;
						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager",
									Util.getMethodLine()
											+ "DOWNLOAD_ERROR");
							downloadBuffer.clear();
							downloading = false;
							downloadAckPending = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(-100);
									}
								}
							}.start();
							return;
						default:
							BluetoothLog.e("BluetoothCommManager",
									Util.getMethodLine()
											+ "default--DOWNLOAD_ERROR");
							downloadBuffer.clear();
							downloading = false;
							downloadAckPending = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							new Thread(){
								public void run() {
									if(downloadCallback!=null){
										downloadCallback.onDownloadError(-100);
									}
								}
							}.start();
							return;
					}
				}

				// The device confirms the whole download with 0x60 0x05.
				if (receiveBuffer[0] == 0x60
						&& receiveBuffer[1] == 0x05) {
					BluetoothLog.w("BluetoothCommManager",
							Util.getMethodLine()
									+ "Download successful");
					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					// The completion callback is started on its own thread before closeResource()
					// runs, so the two may overlap.
					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadComplete();
							}
						}
					}.start();
					closeResource();
				} else {
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "downloadRcvData[0]=0x"
									+ Integer
									.toHexString(receiveBuffer[0])
									+ ",downloadRcvData[1]=0x"
									+ Integer
									.toHexString(receiveBuffer[1]));
					BluetoothLog.e("BluetoothCommManager",
							Util.getMethodLine()
									+ "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");

					downloadBuffer.clear();
					downloading = false;
					downloadAckPending = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-100);
							}
						}
					}.start();
				}
			} else {
				BluetoothLog.w("BluetoothCommManager",
						Util.getMethodLine()
								+ "Download failed--"+i+" files downloaded");

				downloadBuffer.clear();
				downloading = false;
				downloadAckPending = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							downloadCallback.onDownloadError(-100);
						}
					}
				}.start();
			}
		} else {
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");

			downloadBuffer.clear();
			downloading = false;
			downloadAckPending = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
		}
	}

	/**
	 * Checks the file before handing its bytes to download(). A one-byte result from
	 * readFileBytes() is taken as an error marker: 0x01 reports -4, 0x02 reports -5, and any other
	 * value returns with no callback. A real one-byte file therefore never reaches download().
	 */
	private void prepareDownload(final String filepath, final DownloadCallback callback) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath="
				+filepath);
		downloadCount = 0;
		this.pendingCallback = callback;
		downloadCallback = callback;

		// The suffix test is case-sensitive: only "NLP" and "nlp" set downloadCount to 1.
		if (filepath.endsWith("NLP") || filepath.endsWith("nlp")) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
			downloadCount = 1;
		}

		byte[] buf = readFileBytes(filepath);

		int fileDataLen = buf.length;

		if(fileDataLen ==1){
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine()
							+ "downLoad FileNotFoundException");
			switch (buf[0]){
				case 0x01:
					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-4);
							}
						}
					}.start();
					break;
				case 0x02:
					new Thread(){
						public void run() {
							if(downloadCallback!=null){
								downloadCallback.onDownloadError(-5);
							}
						}
					}.start();
					break;
				default:
					break;
			}
			return;
		}

		// Same 16-byte minimum as downloadFile(), and shorter files report -1.
		if (fileDataLen < 16) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");

			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(-1);
					}
				}
			}.start();

			return;
		}

		download(buf, callback);
	}


}
