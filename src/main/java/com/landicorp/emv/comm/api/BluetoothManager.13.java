package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives a file download over the Bluetooth link. Each phase sends a frame, waits on
 * downloadCondition for another thread to set mDownloadState, and then either continues or resets
 * the download flags and returns.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase{
    private boolean connected2 = false;
    private CommunicationCallBack callback = null;
    /**
     * -32768 is the smallest value a short can hold.
     */
    private short errorCode = -32768;
    
    private boolean downloadIdle = true;//Indicates that download is not in progress
    private int downloadCount = 0;
    private List<Byte> downloadBuffer = new ArrayList<Byte>();
    /**
     * This starts null, so it must be assigned before download() reaches its first wait, or
     * block() throws a NullPointerException.
     */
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
    /**
     * This frame is sent once after every file has been transferred. Its first byte differs from
     * the 0x70 that starts a download.
     */
    private byte endFrame[] = {0x60, 0x55, 0x55, 0x55, 0x55};
    
    /**
     * After each wait, only DOWNLOAD_SEND_OK lets download() go on. Every exit path leaves the
     * state at DOWNLOAD_END.
     */
    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }
    private DownloadState mDownloadState = DownloadState.DOWNLOAD_START;


    private enum StartState {
        NOTSTART,
        START
    }

    private enum FrameState {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }
    
    /**
     * Sends rawFileData either as a single file or, for a UNS package, as each file listed in its
     * directory. The result is reported through callback on a separate thread. Several paths, such
     * as wait timeouts and a failed transfer, only reset state and never invoke the callback.
     */
    private void download(byte[] rawFileData, DownloadCallback callback) {
    	// This is stored before the connection check. The error thread reads the field when it
    	// runs, so a later call can replace the callback it reaches.
    	pendingCallback = callback;
		if (!connected2) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + " Device is not open");
			downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadOffset = 0;
            downloadIdle = true;
            mDownloadState = DownloadState.DOWNLOAD_END;
            // The callback runs on its own thread after the flags are reset, so it may fire after
            // download() has already returned.
            new Thread() {
                public void run () {
            		if (pendingCallback != null) {
            			pendingCallback.onDownloadError(-6);
        			}  
                }
            }.start();
			return;
		}
		
		downloadCallback = callback;
        downloading = true;
        mDownloadState = DownloadState.DOWNLOAD_START;
        downloadIdle = false;
        downloadAckPending = false;
        downloadOffset = 0;
        // The receive buffer is cleared at the start of every download.
        for (int p = 0; p < receiveBuffer2.length; p++)
        	receiveBuffer2[p] = 0;
        
        int i;
        int j;
        int k;
        int n;
        int m;
        int size = rawFileData.length;
        String typeString = null;
        int type = -1;
		byte uns_CRC16_hi;
		byte uns_CRC16_low;
		int fileNum = 0;
		byte[] rawFileType = new byte[16];
		byte cac_uns_CRC16_hi;
		byte cac_uns_CRC16_low;
    	//Calculate frame and send data
    	
    	/********************** First, judge the file type ***********************/
		if(downloadCount == 0) {
			// The header check needs at least 16 bytes; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			for (i = 0; i < 16; i++) {
				rawFileType[i] = rawFileData[i];
			}
			try {
				// Every Java platform must support UTF-8, so the catch below never runs in
				// practice. If it did, type would stay -1 and the data would take the common-file
				// path.
				typeString = new String(rawFileType, new String("UTF-8"));
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString=" + typeString);
				if (typeString != null) {
					// The first substring that matches wins, so the order of these checks matters.
					// For example, a header holding both "USER" and "PAR" is treated as USER.
					// Unlike the directory checks further down, only this list accepts
					// "LANDI-UNS".
					if (typeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is CTRL file");
						type = 0;
					} else if (typeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is USER file");
						type = 1;
					} else if (typeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is PARA file");
						type = 2;
					} else if (typeString.contains("LANDI-UNS")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is UNS file");
						type = 3;
					} else if (typeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is FONT file");
						type = 4;
					} else if (typeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is USCFG file");
						type = 5;
					} else if (typeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is DBCFG file");
						type = 6;
					} else if(typeString.contains("PMPT")){
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is PROMPT file");
						type = 7;
					} else if(typeString.contains("BTFW")){
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is BTFW file");
						type = 8;
					} else if(typeString.contains("GM")){
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is GM file");
						type = 9;
					} else {
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
						downloadBuffer.clear();
                        downloading = false;
                        downloadAckPending = false;
                        downloadOffset = 0;
                        downloadIdle = true;
                        mDownloadState = DownloadState.DOWNLOAD_END;
                        new Thread() {
                            public void run () {
                        		if (downloadCallback != null) {
                        			downloadCallback.onDownloadError(-1);
                    			}
                            }
                        }.start();
						return;
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "download:UnsupportedEncodingException");
			}
		} else if (downloadCount == 1) {
			// 0x32 matches no named type, so a second download always takes the common-file path.
			// Any downloadCount other than 0 or 1 leaves type at -1, which does the same.
			type = 0x32;
		}
	
		// number of files downloaded so far
		i = 0;
		
		/***********************Data Send**************************/
		if (type == 0x03) {
			// UNS package layout, all little-endian: the CRC is at bytes 16 (low) and 17 (high),
			// the file count at bytes 18 and 19, and the directory starts at byte 128 with 32
			// bytes per entry.
			downloadAck = true;
			/********************** UNS file **********************/
            uns_CRC16_low = rawFileData[16];
            uns_CRC16_hi = rawFileData[17];
			// Example: if byte 18 is 0x03 and byte 19 is 0x01, fileNum is 259. The result is
			// always between 0 and 65535.
			fileNum = ((rawFileData[19]<<8) & 0xff00) + (rawFileData[18] & 0xff);

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rawFileData[16]=" + rawFileData[16] +
							",rawFileData[17]=" + rawFileData[17] + ",rawFileData[18]=" + rawFileData[18] +
							",rawFileData[19]="+rawFileData[19]);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "((int)rawFileData[18])&0xff=" + (rawFileData[18]&0xff));
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);

			
			// The package CRC covers byte 18 through the end of the array, so the file count and
			// directory are included.
			byte[] tmp = new byte[size-18];
			for (j = 18; j < size; j++) {	
				tmp[j - 18] = rawFileData[j];	
			}
			short cac_uns_CRC16 = (new CRC16()).getCrc(tmp);//CRC
			cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);;
			cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi&0xff) 
					+ ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low&0xff)
					+ ",cac_uns_CRC16=" + (cac_uns_CRC16&0xffff));

			// The bytes are compared one by one against the stored CRC. A mismatch aborts with -13
			// before anything is sent.
			if ((cac_uns_CRC16_low != uns_CRC16_low) || (cac_uns_CRC16_hi != uns_CRC16_hi)) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns CRC wrong");
				
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
                mDownloadState = DownloadState.DOWNLOAD_END;
                new Thread() {
                    public void run () {
                		if (downloadCallback != null) {
                			downloadCallback.onDownloadError(-13);
            			}
                    }
                }.start();
				return;
			} else {
				// downloadRetry collects the total number of 4096-byte frames across all files.
				// downloadCount2 counts the frames already sent.
				downloadRetry = 0;
				downloadCount2 = 0;
				//get total frame
				for (k = 0; k < fileNum; k++) {
                    // Entry k holds the file offset at 128+k*32..131+k*32 and the length at the
                    // next four bytes. For k=2 that is offset bytes 192..195 and length bytes
                    // 196..199. A value with the top bit set comes out negative.
                    n = (rawFileData[131 + k * 32]<<24 & 0xff000000)
                            + (rawFileData[130 + k * 32]<<16 & 0x00ff0000)
                            + (rawFileData[129 + k * 32]<<8  & 0x0000ff00)
                            + (rawFileData[128 + k * 32] & 0x000000ff);
                    j = (rawFileData[135 + k * 32]<<24 & 0xff000000)
                            + (rawFileData[134 + k * 32]<<16 & 0x00ff0000)
                            + (rawFileData[133 + k * 32]<<8  & 0x0000ff00)
                            + (rawFileData[132 + k * 32] & 0x000000ff);
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileOffSet=" + n + ",fileLen=" + j);

					// The offset must leave at least 16 bytes before the end of rawFileData.
					for (m = 0; m < 16; m++) {
						rawFileType[m] = rawFileData[m + n];
					}
					try {
						typeString = new String(rawFileType, new String("UTF-8"));
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileTypeString=" + typeString);
						if (typeString != null) {
							if (typeString.contains("CTRL")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is CTRL file");
								type = 0;
							} else if (typeString.contains("USER")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is USER file");
								type = 1;
							} else if (typeString.contains("PAR")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is PARA file");
								type = 2;
								//para file length 8k most
								if (j > 8192) {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",PARA file--fileLen=" + j + ",set it to 8192");
									// In this first pass the clamp only limits the frame count. A
									// PARA file adds at most 2 frames.
									j = 8192;
								} else {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",PARA file--fileLen=" + j);
								}
							} else if (typeString.contains("FONT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is FONT file");
								type = 4;
							} else if (typeString.contains("USCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is USCFG file");
								type = 5;
							} else if (typeString.contains("DBCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is DBCFG file");
								type = 6;
							} else if (typeString.contains("PMPT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is PROMPT file");
								type = 7;
							} else if (typeString.contains("BTFW")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is BTFW file");
								type = 8;
							} else if (typeString.contains("GM")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",file is GM file");
								type = 9;
							} else {
								// Because this first pass checks every directory entry, an unknown
								// type is rejected with -2 before any frame goes out. A nested UNS
								// file is rejected here unless its header also contains one of the
								// other names.
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",no surport type--0");
								downloadBuffer.clear();
			                    downloading = false;
			                    downloadAckPending = false;
			                    downloadOffset = 0;
			                    downloadIdle = true;
			                    mDownloadState = DownloadState.DOWNLOAD_END;
			                    new Thread() {
				                    public void run () {
				                		if (downloadCallback != null) {
				                			downloadCallback.onDownloadError(-2);
				            			}  
				                    }
			                    }.start();
								return;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",UnsupportedEncodingException--11");
					}
					// This rounds up to whole 4096-byte frames. For example, 10000 bytes gives 3,
					// 8192 gives 2, and 0 gives 0.
					int singleFileTotalFrame = (j + 4096 - 1)
							/ 4096;
					downloadRetry = downloadRetry + singleFileTotalFrame;
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k + ",fileLen=" + j + ",singleFileTotalFrame=" + singleFileTotalFrame);
				}
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + downloadRetry);
				
				downloadBuffer.clear();
				// Start frame: 0x70, then the high CRC byte, then the low CRC byte. For a UNS
				// package these are the stored bytes 17 and 16.
				downloadBuffer.add((byte)0x70);
				downloadBuffer.add(uns_CRC16_hi);
				downloadBuffer.add(uns_CRC16_low);
				
				// The flags are set before the send, not after it.
				downloadAckPending = true;
				downloadIdle = false;
				if (downloadSendData(downloadBuffer, 1000L) < 0) {
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
					downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
		    		mDownloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        public void run () {
                    		if (downloadCallback != null) {
                    			// A send failure reports -11 if the link has dropped and -3
                    			// otherwise.
                    			if (connected2 == false) {
                        			downloadCallback.onDownloadError(-11);
                        		} else {
                        			downloadCallback.onDownloadError(-3);
                        		}
        			    	}
                        }
                    }.start();
					return;
				}
				
				/**************** Wait downloadAck ******************/
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
				// Waits up to 10 s for another thread to update mDownloadState and open the
				// condition. On timeout the state may still be DOWNLOAD_START, which falls to the
				// default branch.
				downloadCondition.block(10 * 1000);
				// Closing here resets the condition, so the next block() waits again instead of
				// returning at once.
				downloadCondition.close();
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
				
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
				
				// The timeout, error and default branches only reset the flags; none of them
				// invokes downloadCallback.
				switch(mDownloadState) {
				case DOWNLOAD_SEND_OK:
					break;
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
			    	mDownloadState = DownloadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
			    	mDownloadState = DownloadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
                    downloading = false;
                    downloadAckPending = false;
                    downloadOffset = 0;
                    downloadIdle = true;
			    	mDownloadState = DownloadState.DOWNLOAD_END;
					return;
				}
			
				// The second pass reads each directory entry again and transfers the files in
				// directory order.
				for (i = 0; i < fileNum; i++) {
					//get file length
                    n = (((int) rawFileData[131 + i * 32])<<24 & 0xff000000)
                            + (((int) rawFileData[130 + i * 32])<<16 & 0x00ff0000)
                            + (((int) rawFileData[129 + i * 32])<<8  & 0x0000ff00)
                            + (((int) rawFileData[128 + i * 32])  & 0x000000ff);

                    j = (((int) rawFileData[135 + i * 32])<<24 & 0xff000000)
                            + (((int) rawFileData[134 + i * 32])<<16 & 0x00ff0000)
                            + (((int) rawFileData[133 + i * 32])<<8  & 0x0000ff00)
                            + (((int) rawFileData[132 + i * 32])  & 0x000000ff);

					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",fileOffSet=" + n + ",fileLen=" + j);
					// The copy uses the unclamped length, so offset plus length must not exceed
					// the array size.
					byte[] tmp2 = new byte[j];
					for (k = n; k < (n + j); k++) {		
						tmp2[k - n] = rawFileData[k];	
					}
					for (m = 0; m < 16; m++) {
						rawFileType[m] = tmp2[m];
					}
					try {
						typeString = new String(rawFileType, new String("UTF-8"));
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",fileTypeString=" + typeString);
						if (typeString != null) {
							if (typeString.contains("CTRL")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is CTRL file");
								type = 0;
							} else if (typeString.contains("USER")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is USER file");
								type = 1;
							} else if (typeString.contains("PAR")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is PARA file");
								type = 2;
								//para file length 8k most
								if (j > 8192) {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",PARA file--fileLen=" + j + ",set it to 8192");
									j = 8192;
								} else {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",PARA file--fileLen=" + j);
								}
							} else if (typeString.contains("FONT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is FONT file");
								type = 4;
							} else if (typeString.contains("USCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is USCFG file");
								type = 5;
							} else if (typeString.contains("DBCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is DBCFG file");
								type = 6;
							} else if (typeString.contains("PMPT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is PROMPT file");
								type = 7;
							} else if (typeString.contains("BTFW")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is BTFW file");
								type = 8;
							} else if (typeString.contains("GM")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",file is GM file");
								type = 9;
							} else {
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",no surport type--0");
								downloadBuffer.clear();
			                    downloading = false;
			                    downloadAckPending = false;
			                    downloadOffset = 0;
			                    downloadIdle = true;
			                    mDownloadState = DownloadState.DOWNLOAD_END;
			                    new Thread() {
                                    public void run () {
                                		if (downloadCallback != null) {
                                			downloadCallback.onDownloadError(-2);
                            			} 
                                    }
			                    }.start();
								return;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i + ",UnsupportedEncodingException--11");
					}
					// For PARA, only the first j bytes are passed on, at most 8192.
					if (type == 0x02) {  //para
						byte[] tmp3 = new byte[j];
						for (k = 0; k < j; k++) {
							tmp3[k] = tmp2[k];
						}
						int ret = transferFile(tmp3, type, j);
						if (ret != 0) {
							// Breaking leaves i equal to the number of files sent so far. That
							// sends control to the failure branch below instead of sending the end
							// frame.
							break;
						}
					} else {
						int ret = transferFile(tmp2, type, j);
						if (ret != 0) {
							break;
						}
					}
					// Frame count for this file, rounded up as in the first pass.
					int ii = (j + 4096 - 1)
							/ 4096;
					
					downloadCount2 = downloadCount2 + ii;
					
				}
			}
      	} else {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + " not uns file");
			//COMMON FILE 
			short data_CRC16 = (new CRC16()).getCrc(rawFileData);//先将数据CRC校验
			byte data_CRC16_low = (byte) (data_CRC16 & 0xff);;
			byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "0x70+crc-- data_CRC16 = " + (data_CRC16&0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi&0xff) + ",data_CRC16_low=" + (data_CRC16_low&0xff));
			downloadBuffer.clear();
            downloadBuffer.add((byte)0x70);;
			downloadBuffer.add(data_CRC16_hi);
			downloadBuffer.add(data_CRC16_low);
			
			downloadAckPending = true;
			downloadIdle = false;
			if (downloadSendData(downloadBuffer, 1000L) < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed-");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	mDownloadState = DownloadState.DOWNLOAD_END;
                new Thread() {
                    public void run () {
                		if (downloadCallback != null) {
                			if (connected2 == false) {
                    			downloadCallback.onDownloadError(-11);
                    		} else {
                    			downloadCallback.onDownloadError(-3);
                    		}
            			}  
                    }
		    	}.start();
				
				return;
			}
                        
			/**************** Wait downloadAck ******************/
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
			downloadCondition.block(10000L);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
			
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
			
			switch(mDownloadState) { 
			case DOWNLOAD_SEND_OK:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	mDownloadState = DownloadState.DOWNLOAD_END;
				return;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	mDownloadState = DownloadState.DOWNLOAD_END;
				return;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	mDownloadState = DownloadState.DOWNLOAD_END;
				return;
			}

			int ret = 0;
			// With fileNum set to 1, i reaches fileNum only if transferFile returns 0.
			fileNum = 1;
			downloadCount2 = 0;
			// This is the opposite of the UNS path, which sets downloadAck to true.
			downloadAck = false;
			// para file is limited to 8192 bytes
			if (type == 0x02) {
				if (size > 8192) {
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "PARA file--size=" + size + ",set it to 8192");
					// Only the first 8192 bytes are sent. The CRC in the start frame was already
					// computed over the full array before this clamp.
					size = 8192;
				} else {
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "PARA file--fileLen=" + size);
				}
				// For example, 5000 bytes gives 2 frames.
				downloadRetry = (size + 4096 - 1) / 4096;
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + downloadRetry);
				byte[] tmp2 = new byte[size];
				for (k = 0; k < size; k++) {
					tmp2[k] = rawFileData[k];
				}
				ret = transferFile(tmp2, type, size);
				if (ret == 0) {
					i++;
				}
			} else {//other file
				downloadRetry = (size + 4096 - 1) / 4096;
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame=" + downloadRetry);
				ret = transferFile(rawFileData, type, size);
				if (ret == 0) {
					i++;
				}
			}
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum + ",i=" + i);
		// A UNS package with fileNum 0 skips both passes and goes straight to the end frame.
		if (i == fileNum) {
			// all files sent: send the end frame
			downloadBuffer.clear();
            for (k = 0; k < endFrame.length; k++)
			    downloadBuffer.add(endFrame[k]);
			
			downloadAckPending = true;
			downloadIdle = false;
			if (downloadSendData(downloadBuffer, 1000L) < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	// If another thread has already set DOWNLOAD_ERROR, no callback is raised from
		    	// this path.
		    	if (mDownloadState == DownloadState.DOWNLOAD_ERROR) {
		    		mDownloadState = DownloadState.DOWNLOAD_END;
		    	} else {
		    		mDownloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        public void run () {
                    		if (downloadCallback != null) {
                    			if (connected2 == false) {
                        			downloadCallback.onDownloadError(-11);
                        		} else {
                        			// -100 marks an end-frame send failure while the link is still
                        			// up.
                        			downloadCallback.onDownloadError(-100);
                        		}    
                			}  
                        }
                    }.start();
		    	}	
				return;
			}
			
			/**************** Wait downloadAck ******************/
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
			downloadCondition.block(10000L);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
			
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
			
			switch(mDownloadState) { 
			case DOWNLOAD_SEND_OK:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	mDownloadState = DownloadState.DOWNLOAD_END;
				return;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	mDownloadState = DownloadState.DOWNLOAD_END;
				return;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
                downloading = false;
                downloadAckPending = false;
                downloadOffset = 0;
                downloadIdle = true;
		    	mDownloadState = DownloadState.DOWNLOAD_END;
				return;
			}
        	/**************** Download success ******************/
        	BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download successful");
            downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadOffset = 0;
            downloadIdle = true;
	    	mDownloadState = DownloadState.DOWNLOAD_END;
            // The completion callback is started before closeResource(), so the two may run at the
            // same time.
            new Thread() {
                public void run () {
            		if (downloadCallback != null) {
            			downloadCallback.onDownloadComplete();  
        			}  
                }
            }.start();
			closeResource();
		} else {
			// A partial download only resets the flags here; downloadCallback is not called.
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download failed--" + i + " files downloaded");
			downloadBuffer.clear();
            downloading = false;
            downloadAckPending = false;
            downloadOffset = 0;
            downloadIdle = true;
	    	mDownloadState = DownloadState.DOWNLOAD_END;
		}
    }

}
