/*
 * Pushes a firmware or configuration file from the phone to a connected card reader over a
 * CommunicationManagerBase link, and reports progress, completion or a negative error code through
 * a DownloadCallback. The calling thread runs the whole exchange synchronously: each step fills
 * sendBuffer, calls exchangeData with this object as the callback, then blocks on sendOkCondition
 * and dataReadCondition. The link's onSendOK, onReceive and onError calls are posted to a handler
 * on a private looper thread, which copies the reply into receiveBuffer, records errorCode and
 * opens the matching condition. downLoad first tries a 0x80 handshake: a reply leads to the framed
 * UNS transfer in downloadFileByChannel, while silence falls back to downloadFileOld and the
 * per-file protocol in downloadFileBytes and sendFileFrames. Every call into the DownloadCallback
 * is made from a new short-lived thread.
 */
package com.landicorp.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.ResultCode;
import com.landicorp.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds the state of one download. The callback, both buffers, the condition
 * variables, the receive thread and errorCode are instance fields reused by every step, so two
 * downloads must not run on the same instance at the same time.
 */
public class download implements CommunicationCallBack{
	
	//version flag 
	private boolean bAbroadVersion=true;  
	//download result codes
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE=-1;//DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE
	/**
	 * The codes in this list are negative values handed to onDownloadError. The suspend outcome,
	 * -14 or -15, also arrives through that error callback.
	 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS=-2;//DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED=-3;//DOWNLOAD_ERROR_HANDSHARK_FAILED
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG=-4;//DOWNLOAD_ERROR_FILEPATH_WRONG
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED=-5;//DOWNLOAD_ERROR_FILE_OPERATE_FAILED
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN=-6;//DOWNLOAD_ERROR_DEVICE_NOT_OPEN
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE=-7;//DOWNLOAD_ERROR_IS_DOWNLOADING_STATE
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK=-8;//DOWNLOAD_ERROR_NO_RESPOND_ACK
	public static final int DOWNLOAD_ERROR_WRONG_FRAM=-9;//DOWNLOAD_ERROR_WRONG_FRAM
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE=-10;//DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED=-11;//DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT=-12;//DOWNLOAD_ERROR_HANDSHARK_TIMEOUT
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR=-13;//DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR
	public static final int DOWNLOAD_ERROR_SUSPEND_OK=-14;//DOWNLOAD_ERROR_SUSPEND_OK
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED=-15;//DOWNLOAD_ERROR_SUSPEND_FAILED
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED=-16;//DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX=-17;//DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE=-18;//DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR=-100;//DOWNLOAD_ERROR_UNKNOWN_ERROR
	
	public static String getLibVersion() {
		return "V1.0.3.0725";
	}
	
	/*
	 *File type
	 */
	public static final int CTRL=0x0;
	/**
	 * Kinds of file recognised from the text in a 16-byte header. sendFileFrames maps each kind to
	 * a one-byte type code that follows 0x50. NEWLAND is never detected from a header; it is
	 * chosen when the path ends in NLP or nlp.
	 */
	public static final int USER=0x1;
	public static final int PARA=0x2;
	public static final int UNS=0x3;
	public static final int FONT=0x4;
	public static final int USCFG=0x5;
	public static final int DBCFG=0x6;
	public static final int PROMPT=0x7;
	public static final int BTFW=0x8;
	public static final int GM=0x9;
	public static final int NEWLAND=50;
	
	/*
	 *the size of the frame that host send to reader 
	 */
	private final int bigFrameSize=4096;//4K 
	/**
	 * A 4K frame is the unit counted in progress reports and in the device's resume count. Over
	 * USB each 4K frame goes as one packet; otherwise it is split into two 2K packets.
	 * sendFileFrames always uses 2K packets.
	 */
	private final int smallFrameSize=2048;//2K 

	/*
	 * the  communication mode
	 */
	private final int modeSimplex = 0;//Simplex mode
	/**
	 * Only modeDuplex is compared with getCommunicationMode(). Any other mode stops the download
	 * with DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX before anything is sent.
	 */
	private final int modeDuplex = 1;	//Duplex mode

	/**
	 * downloadFileOld and downloadMatchedConfig set this to 1 for NLP paths. downloadFileBytes
	 * then skips the header text check and sends the file as NEWLAND.
	 */
	private int newLandFlag=0;
	
	/*
	 * the callback that receives the download progress and result
	 */
	private DownloadCallback downloadCallback=null;
	
	/*
	 * the callback of the communication manager, restored after download
	 */
	private CommunicationCallBack originalCallBack=null;
	/*
	 * the data to be sent
	 */
	private List<Byte> sendBuffer=new ArrayList<>();
	/*
	 *receive data info for download file
	 */
	private byte[] receiveBuffer=new byte[512];//the read data info
	/**
	 * Opened by the handler thread when a reply arrives or an error is reported. Each wait blocks
	 * with a timeout and then closes its condition, so the next step waits for a fresh signal. A
	 * signal that arrives before block is kept, and block then returns at once.
	 */
	private ConditionVariable dataReadCondition=null;//receive data while download file
	/**
	 * Opened when the link confirms a send or reports an error. Replies are copied into the
	 * 512-byte receiveBuffer, so bytes past 512 are dropped and the checks read only the first few
	 * bytes.
	 */
	private ConditionVariable sendOkCondition=null;//does sending data succeed ?
	/*
	 *receive data and sending data manage thread 
	 */
	private ReceiveThread receiveThread=null;
	
	/*
	 * download error code
	 */
	private int errorCode=0;
	
	/*
	 * download received data
	 */
	private int receivedLength=0;
	
	//notify event handler use
	private volatile Handler notifyHandler=null;
	
	/*
	 * whether clear the data cached in device
	 */
	private boolean clearDeviceBuffer=false;
	/**
	 * Set by cancelDownload from any thread. Only downloadFileByChannel reads it, before each data
	 * packet, and it clears the flag after sending the suspend command. The old-protocol path
	 * never checks it.
	 */
	private boolean suspendRequested=false;
	
	/**
	 * Progress values reach the callback threads through these two fields. In the UNS case of
	 * sendFileFrames, totalFrames holds the frames of earlier sub files rather than a total.
	 */
	private int currentFrame=0;
	private int totalFrames=0;

	public download(){
		
	}

	/*
	 * XOR of len bytes of data starting at start
	 */
	private static byte xorChecksum(byte[] data,int start,int len){
		byte result=0;
		int end=start+len;
		// The data.length bound stops the loop at the array end if start+len runs past it, and len
		// 0 gives 0. Example: a full USB packet of pkgLen 4101 XORs bytes 0 to 4099, and the
		// result goes into byte 4100.
		for(int i=start;i<data.length && i<end;i++){
			result^=data[i];
		}
		return result;
	}

	/*
	 * whether call suspend  command
	 */
	public void cancelDownload(){
		// Only sets the flag. In the framed path the download thread sees it before its next
		// packet, sends the suspend command and reports DOWNLOAD_ERROR_SUSPEND_OK or
		// DOWNLOAD_ERROR_SUSPEND_FAILED.
		BluetoothLog.w("download", Util.getMethodLine()+"set bDownloadSuspend = true");
		suspendRequested=true;
	}
	/**
	 * @param bByUsb true when the device is connected over USB
	 */
	public void newDownload(CommunicationManagerBase mManager,String path, DownloadCallback dlCB,boolean bByUsb){
		// downLoad runs synchronously, so the flag stays true for the whole transfer and is false
		// again afterwards. Only the framed path reads it and then sends 0x30 0x43 before the CRC
		// step; the old protocol ignores it.
		BluetoothLog.w("download", Util.getMethodLine()+"set bDownloadClear = true");
		clearDeviceBuffer = true;
		downLoad(mManager,path, dlCB,bByUsb);
		clearDeviceBuffer = false;
		
	}

	/**
	 * Sent after the last file data: the 0x60 command byte followed by four 0x55 bytes. The framed
	 * path then waits up to 60 s for the reply 0x60 0x05. The old path only waits for the send to
	 * be confirmed.
	 */
	private byte[] endFrameData={0x60,0x55,0x55,0x55,0x55};
	//the file has uns file
	private boolean unsFile=false;
	//the total num frames of the file
	private int allFileTotalFrame=0;
	/**
	 * unsFile, allFileTotalFrame and downloadedFrames let sendFileFrames report progress across
	 * all sub files of an UNS package. downloadFileBytes sets them before sending and adds each
	 * sub file's frame count to downloadedFrames after that sub file succeeds.
	 */
	private int downloadedFrames=0;
	/**
	 * Used for data packets only. downLoad sets 25000 ms for the audio jack channel and 3000 ms
	 * for any other channel. Command frames use fixed send times and fixed reply waits instead.
	 */
	private int sendTimeout=3000;

	//upgrade entry
	public  void downLoad(CommunicationManagerBase mManager,final String path, DownloadCallback dlCB,boolean bByUsb){
		// Runs the whole download on the calling thread and returns only when it has ended; the
		// result arrives through dlCB. bByUsb selects how a send is confirmed: over USB
		// exchangeData must return 0, otherwise onSendOK must arrive within the timeout. Every
		// return path puts the manager's earlier callback back with setCallBack.
		BluetoothLog.w("download",Util.getMethodLine()+"downLoad(mManager, path, dlCB) begin" );
		this.downloadCallback=dlCB;
		// Saved before any check so that even the early error returns can restore it.
		originalCallBack=mManager.getCallBack();			
		//check whether the device is open
		if(!mManager.isConnected()){
			BluetoothLog.e("download", Util.getMethodLine()+"device is not open");
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError((DOWNLOAD_ERROR_DEVICE_NOT_OPEN));
					}
				};
			}.start();
		
			mManager.setCallBack(originalCallBack);
			return;
		}
		
		if(mManager.getCommunicationMode()!=modeDuplex){
			BluetoothLog.e("download", Util.getMethodLine()+"Communication Mode is not MODE_DUPLEX");
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
					}
				};
			}.start();
			
			mManager.setCallBack(originalCallBack);
			return;
		}
		
		/*
		 *1:按照通道配置不同的超时时间
		 */
		if(mManager.getDeviceCommunicationChannel()==CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
		{
			// Audio jack packets get 25 s for both the exchange and the send-confirmation wait.
			// The field is set again on every downLoad call.
			sendTimeout=25000;
			BluetoothLog.w("download", Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}else
		{
			sendTimeout=3000;
			BluetoothLog.w("download", Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}
		// errorCode is cleared only at the start of a download. Once the handler records an error,
		// every later wait in this download that checks errorCode fails.
		this.errorCode=0;
		
		// Each download gets new condition variables and a new looper thread. ReceiveThread.start
		// returns only after notifyHandler exists, so the reply to the first command cannot be
		// lost. releaseHandler must run on every path after this point to stop that looper.
		dataReadCondition=new ConditionVariable();
		sendOkCondition=new ConditionVariable();
		BluetoothLog.e("download", Util.getMethodLine()+"creat receiveDataThread");
		receiveThread=new ReceiveThread();
		receiveThread.start();
	
		// With bAbroadVersion false the handshake is skipped and the old protocol is used
		// directly.
		if(!bAbroadVersion){
			//----------Handshake Old Protocol
			BluetoothLog.w("download", Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			
			downloadFileOld(mManager,path,dlCB);
			releaseHandler();
			mManager.setCallBack(originalCallBack);
			return;
		}
		
		//Handshake
		int downloadSendLen=0;
		int downloadSendLeft=0;
		//send frame 0x80
		byte downloadSendData0=(byte)0x80;
		
		// The handshake is a single 0x80 byte. The reply buffer and length are cleared first, so
		// the check cannot read bytes left from an earlier exchange.
		sendBuffer.clear();
		sendBuffer.add(downloadSendData0);
		for(int i=0;i<receiveBuffer.length;i++){
			receiveBuffer[i]=0;
		}
		receivedLength=0;
		int ret=mManager.exchangeData(sendBuffer, 3000, this);
		// Without USB, the send counts as done only when onSendOK arrives within 3 s with no
		// error. Over USB, a nonzero return from exchangeData fails at once.
		if(!bByUsb)
		{
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			boolean b=sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
			if((b==false) || errorCode!=0){
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called,failed...");
				releaseHandler();
				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							// The link's Bluetooth-disconnect code maps to its own download error.
							// Any other failure is reported as a failed handshake.
							if(errorCode==ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							}else{
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					};
				}.start();
				mManager.setCallBack(originalCallBack);
				return;
				
			}
		}else
		{
			if(ret!=0)
			{
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed...");
				releaseHandler();
				new Thread(){
					public void run() {
						if(downloadCallback!=null){
							if(errorCode==ResultCode.TRANS_ERROR_BLUETOOTH_DISCONNECTED){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							}else{
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					};
				}.start();
				mManager.setCallBack(originalCallBack);
				return;
			}
		}

		//receive w0 w1
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		// A device that does not answer 0x80 within 3 s, or a reported error, is taken as a device
		// that speaks the old protocol. The download then continues with downloadFileOld instead
		// of failing.
		boolean b=dataReadCondition.block(3000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
		if((b==false) || errorCode!=0){
			//no answer: fall back to the old protocol
			BluetoothLog.e("download", Util.getMethodLine()+"old protocal");
			downloadFileOld(mManager,path,dlCB);
			releaseHandler();
			mManager.setCallBack(originalCallBack);
			return;
		}
		
		// At least two reply bytes are needed before the first two are examined.
		if(receivedLength<2){
			BluetoothLog.e("download", Util.getMethodLine()+"downloadRcvLen<2");
			releaseHandler();
			new Thread(){public void run() {
				if(downloadCallback!=null)
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
			};}.start();
			mManager.setCallBack(originalCallBack);
			return;
		}
		byte tmprcv1=receiveBuffer[0];
		byte tmprcv2=receiveBuffer[1];
		if((tmprcv1 != (byte)0x80) && (tmprcv2 != 0x01)){
			BluetoothLog.e("download", Util.getMethodLine()+"(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
			releaseHandler();
			new Thread(){public void run() {
				if(downloadCallback!=null)
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
			};}.start();
			mManager.setCallBack(originalCallBack);
			return;
		}else{
			// The handshake was accepted, so the file goes through the framed UNS protocol.
			downloadFileByChannel(mManager,path,dlCB,bByUsb);
			releaseHandler();
			mManager.setCallBack(originalCallBack);
			return;
		}
	}
	/**
	 * Downloads only the sub files of an UNS package whose names match config, as built by
	 * buildConfigPackage. Unlike the other overload, it neither saves nor restores the manager's
	 * callback. Config matching is reached only on the old-protocol branch.
	 */
	public  void downLoad(CommunicationManagerBase mManager,final String path, DownloadCallback dlCB,final String config){
		BluetoothLog.w("download",Util.getMethodLine()+"downLoad(mManager, path, dlCB, hardcfg) begin" );
		BluetoothLog.w("download",Util.getMethodLine()+"filePath="+path+",hardcfg="+config);
		this.downloadCallback=dlCB;
		//check whether the device is open
		if(!mManager.isConnected()){
			BluetoothLog.e("download",Util.getMethodLine()+ "device is not open");
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError((DOWNLOAD_ERROR_DEVICE_NOT_OPEN));
					}
				};
			}.start();
			return;
		}
		
		if(mManager.getCommunicationMode()!=modeDuplex){
			BluetoothLog.e("download", Util.getMethodLine()+"Communication Mode is not MODE_DUPLEX");
			new Thread(){
				public void run() {
					if(downloadCallback!=null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
					}
				};
			}.start();
			return;
		}
		
		/**
		 * 1:按照通道配置超时时间不同
		 */
		if(mManager.getDeviceCommunicationChannel()==CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
		{
			sendTimeout=25000;
			BluetoothLog.w("download", Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}else
		{
			sendTimeout=3000;
			BluetoothLog.w("download", Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}
		this.errorCode=0;
		
		dataReadCondition=new ConditionVariable();
		sendOkCondition=new ConditionVariable();
		BluetoothLog.e("download", Util.getMethodLine()+"creat receiveDataThread");
		receiveThread=new ReceiveThread();
		receiveThread.start();
	
		if(!bAbroadVersion){
			//----------Handshake Old Protocol
			BluetoothLog.w("download", Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			
			downloadMatchedConfig(mManager,path,dlCB,config);
			releaseHandler();
			return;
			
		}else{
			BluetoothLog.w("download", Util.getMethodLine()+ "no support");
			releaseHandler();
			return;
		}		
		
	}
	/*
	 *检查文件类型并按帧下载UNS文件
	 */
	private void downloadFileByChannel(CommunicationManagerBase bluetooth, String path, DownloadCallback _callback, boolean bDownVersion){
		
		// Sends a LANDI-UNS file in the framed protocol, in this order: an optional buffer clear
		// (0x30 0x43); the file CRC and length (0x70); a USB packet size query (0x06 0x46, USB
		// only); the start command (0x06 0x42); the data packets, each acknowledged by 0x06 0x05;
		// and the end frame, acknowledged by 0x60 0x05. bDownVersion carries downLoad's bByUsb
		// flag. Each failure posts one error code and returns. Only success calls closeResource.
		int downloadSendLen=0;
		int downloadSendLeft=0;
		this.downloadCallback=_callback;
		this.receivedLength=0;
		int ret=0;
		boolean b=false;
		for(int i=0;i<receiveBuffer.length;i++){
			receiveBuffer[i]=0;
		}
		
		BluetoothLog.w("download", Util.getMethodLine()+"filePath="+path);
		int fileLen=0;//file length
		
		FileInputStream is=null;
		try {
			is=new FileInputStream(path);
		} catch (FileNotFoundException e) {//file not find
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+ "downLoad FileNotFoundException--1");
			sendBuffer.clear();
			receivedLength=0;
			newThread_DOWNLOAD_ERROR_FILEPATH_WRONG();
			return;

		}
		try {
			// The whole file is read into memory, with available() as its size. A short read is
			// treated as a file error and is not retried.
			fileLen=is.available();
		} catch (IOException e) {//file operate failed
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+ "downLoad IOException--1");
			sendBuffer.clear();
			receivedLength=0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			newThread_DOWNLOAD_ERROR_FILE_OPERATE_FAILED();
			return;
		}
	
		int readLen=0;
		byte[] tmpSendData=new byte[fileLen];
		
		//read file data
		try{
			readLen=is.read(tmpSendData);
		} catch (IOException e) {//file read failed
			e.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+ "is.read failed--IOException--");
			sendBuffer.clear();
			receivedLength=0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			newThread_DOWNLOAD_ERROR_FILE_OPERATE_FAILED();
			return;
		}
		if(readLen!=fileLen){//file size is not equal to the read data's size
			BluetoothLog.e("download", Util.getMethodLine()+"file size!=readLen,size="+fileLen+",readLen="+readLen);
			sendBuffer.clear();
			receivedLength=0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			newThread_DOWNLOAD_ERROR_FILE_OPERATE_FAILED();
			return;
		}
		// A file of fewer than 16 bytes cannot hold the type header checked next.
		if(fileLen<16){
			BluetoothLog.e("download", Util.getMethodLine()+ "fileLen<16, no surport this file");
			sendBuffer.clear();
			receivedLength=0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			newThread_DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE();
			return;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+ "is.close() failed--IOException--11--");
			sendBuffer.clear();
			receivedLength=0;
			newThread_DOWNLOAD_ERROR_FILE_OPERATE_FAILED();
			return;
		}
		
		//check fileType
		int filekind=UNS;
		byte[] fileType=new byte[16];
		for(int i=0;i<16;i++){
			fileType[i]=tmpSendData[i];
		}
		try {
			String fileTypeString=new String(fileType,"UTF-8");
			BluetoothLog.w("download", Util.getMethodLine()+"fileTypeString="+fileTypeString);
			if(fileTypeString.contains("LANDI-UNS")){
				filekind=UNS;
				BluetoothLog.w("download", Util.getMethodLine()+ "file is UNS file");
			}	
			else{
				BluetoothLog.e("download", Util.getMethodLine()+ "no surport type");
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE();
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+ "UnsupportedEncodingException");
		}
		
		/*
		 *1:send 0x30+0x43
		 */
		if(clearDeviceBuffer){
			// This clear step runs only for newDownload. The device must answer 0x30 0x05 within
			// 10 s. Every failure here also resets clearDeviceBuffer.
			BluetoothLog.w("download",Util.getMethodLine()+"clear device buffer");
			
			byte[] tmpdata = new byte[2]; 
			tmpdata[0]=0x30;
			tmpdata[1]=0x43;
			sendBuffer.clear();
			for(int m=0;m<tmpdata.length;m++)
			{
				sendBuffer.add(tmpdata[m]);
			}
			receivedLength=0;
			for(int j=0;j<receiveBuffer.length;j++){
				receiveBuffer[j]=0;
			}
			
			ret=bluetooth.exchangeData(sendBuffer, 3000, this);
			if(!bDownVersion)
			{
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
				b=sendOkCondition.block(3000);
				sendOkCondition.close();
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
				if((b==false) || errorCode!=0){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
					sendBuffer.clear();
					receivedLength=0;
					clearDeviceBuffer=false;
					
					newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED();
					return;
				}
			}else
			{
				if(ret!=0)
				{
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
					sendBuffer.clear();
					receivedLength=0;
					clearDeviceBuffer=false;
					newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED();
					return;
				}

			}

			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
			b=dataReadCondition.block(10000);
			dataReadCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
			if((b==false) || errorCode!=0){
				BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
				sendBuffer.clear();
				receivedLength=0;
				clearDeviceBuffer=false;
				newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED();
				return;
			}
			
			if((receiveBuffer[0] != 0x30) || (receiveBuffer[1] !=0x05)){
				BluetoothLog.e("download", Util.getMethodLine()+"clear device buf failed");
				sendBuffer.clear();
				receivedLength=0;
				clearDeviceBuffer=false;
				newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED();
				return;
			}else{
				BluetoothLog.w("download", Util.getMethodLine()+"clear device buf successful");
			}
		}
		/**
		 *2:send 0x70+crc 
		 */
		byte tmprcv=(byte) 0x00;
		//calculate file CRC
		CRC16 crcObj = new CRC16();
		// The CRC covers the whole file, header included, and is sent high byte first. The device
		// answers with the CRC it already holds, and a matching CRC allows the transfer to resume.
		int int_data_CRC16=crcObj.getCrc(tmpSendData);
		byte data_CRC16_low=(byte) (int_data_CRC16 & 0xff);
		byte data_CRC16_hi=(byte) ((int_data_CRC16>>8)& 0xff);
		BluetoothLog.w("download", Util.getMethodLine()+"cac_uns_CRC16_hi="+(data_CRC16_hi&0xff)+",cac_uns_CRC16_low="+(data_CRC16_low&0xff)+",cac_uns_CRC16="+(int_data_CRC16&0xffff));
		//get total frame num
		int totalFrame=0;
		if(bigFrameSize==0){
			totalFrame=0;
		}else{
			// This is a rounded-up count of 4K frames. For example, a 10000-byte file gives
			// (10000+4095)/4096 = 3.
			totalFrame=(fileLen+bigFrameSize-1)/bigFrameSize;
		}
		byte[] data=new byte[20];
		data[0]=0x70;
		data[1]=data_CRC16_hi;
		data[2]=data_CRC16_low;
		// The file length goes big-endian into bytes 3 to 6. For example, 10000 = 0x2710 is sent
		// as 00 00 27 10. Only the first 7 bytes of data are sent.
		data[3]=(byte)((fileLen>>24) & 0xff);
		data[4]=(byte)((fileLen>>16) & 0xff);
		data[5]=(byte)((fileLen>>8) & 0xff);
		data[6]=(byte)(fileLen & 0xff);
		BluetoothLog.w("download", Util.getMethodLine()+"size="+fileLen+",data[3]="+(data[3]&0xff)+",data[4]="+(data[4]&0xff)+",data[5]="+(data[5]&0xff)+",data[6]="+(data[6]&0xff));
		//send 0x70 data_crc size
		sendBuffer.clear();
		int sendLength=7;
		for(int k=0;k<sendLength;k++){
			sendBuffer.add(data[k]);
		}
		receivedLength=0;
		for(int j=0;j<receiveBuffer.length;j++){
			receiveBuffer[j]=0;
		}
		ret=bluetooth.exchangeData(sendBuffer, 3000, this);
		if(!bDownVersion)
		{
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			b=sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
			if((b==false) || errorCode!=0){
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called,failed");
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
				return;
			}
		}else
		{
			if(ret!=0)
			{
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
				return;
			}
		}

		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		b=dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
		if((b==false) || errorCode!=0){//read data timeout
			BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
			sendBuffer.clear();
			receivedLength=0;
			newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
			return;
		}
		// The expected reply is 0x70, then the device's stored CRC high and low bytes, then a
		// big-endian count of frames it already holds. A count of 0xffff means none.
		tmprcv = receiveBuffer[0];
		if(tmprcv!=((byte)0x70)){
			//receive is not 0x70
			BluetoothLog.w("download", Util.getMethodLine()+"hand shake failed,tmprcv!=0x70");
			sendBuffer.clear();
			receivedLength=0;
			newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
			return;
		}
		//check short frame data_CRC16
		byte rcv_CRC16_hi = receiveBuffer[1];
		byte rcv_CRC16_low = receiveBuffer[2];
		// Multiplying and then masking undoes the sign extension of byte 3. For example, bytes
		// 0x01 0x2C give 256 + 44 = 300 frames.
		int rcv_totalframe = ((int)receiveBuffer[3]*256) &0xff00 ;
		rcv_totalframe = rcv_totalframe + (((int)receiveBuffer[4]) & 0xff);
		if(rcv_totalframe == 0xffff)
			rcv_totalframe = 0;
		BluetoothLog.w("download",Util.getMethodLine()+" rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcv_totalframe);
		int sendLeftFrame=0;
		boolean bRetransSplFrame=false;
		// When the stored CRC equals the new file's CRC, frames below rcv_totalframe are skipped
		// and the transfer resumes. With any other CRC, every frame is sent. Example: totalFrame
		// 10, rcv_totalframe 4 and equal CRCs send frames 4 to 9 and report progress starting at 5
		// of 10.
		if(data_CRC16_hi==rcv_CRC16_hi && data_CRC16_low==rcv_CRC16_low)
		{
			BluetoothLog.w("download", Util.getMethodLine()+" receive crc==send crc");
			bRetransSplFrame = false;
		}			
		else{
			BluetoothLog.w("download", Util.getMethodLine()+" receive crc!=send crc");
			bRetransSplFrame=true;					
		}
		/**
		 *step2:get usb Max length 
		 * send 0x06 0x46 0x10 0x04
		 */
		if(bDownVersion)
		{
			// USB only: the command 0x06 0x46 0x10 0x04 must be answered with 0x06 0x46 0x05
			// within 10 s. Failures here are reported as
			// DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED.
			BluetoothLog.w("download",Util.getMethodLine()+"get usb max length");
			sendBuffer.clear();
			sendBuffer.add((byte)0x06);
			sendBuffer.add((byte)0x46);
			sendBuffer.add((byte)0x10);
			sendBuffer.add((byte)0x04);
			receivedLength=0;
			for(int j=0;j<receiveBuffer.length;j++){
				receiveBuffer[j]=0;
			}
			ret=bluetooth.exchangeData(sendBuffer, 3000, this);
			if(!bDownVersion)
			{
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
				b=sendOkCondition.block(3000);
				sendOkCondition.close();
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
				if((b==false) || errorCode!=0){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
					sendBuffer.clear();
					receivedLength=0;
					clearDeviceBuffer=false;
					
					newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED();
					return;
				}
			}else
			{
				if(ret!=0)
				{
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
					sendBuffer.clear();
					receivedLength=0;
					clearDeviceBuffer=false;
					
					newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED();
					return;
				}
			}
			
			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
			b=dataReadCondition.block(10000);
			dataReadCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
			if((b==false) || errorCode!=0){//read data timeout
				BluetoothLog.e("download", Util.getMethodLine()+ "read data timeout");
				sendBuffer.clear();
				receivedLength=0;
				clearDeviceBuffer=false;
				newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED();
				return;
			}
			tmprcv = receiveBuffer[0];
			
			if(tmprcv==0x06 && receiveBuffer[1]==0x46 && receiveBuffer[2]==0x05){
				BluetoothLog.w("download", Util.getMethodLine()+"get usb max length successful");
			}else{
				BluetoothLog.e("download", Util.getMethodLine()+ "get usb max length failed");
				sendBuffer.clear();
				receivedLength=0;
				clearDeviceBuffer=false;
				newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED();
				return;
			}
		}
		/*
		 *3:send 0x06+0x42 send handshark
		 */
		sendBuffer.clear();
		// The start command 0x06 0x42 must be echoed by the device as 0x06 0x42 before any data is
		// sent.
		sendBuffer.add((byte) 0x06);
		sendBuffer.add((byte) 0x42);
		receivedLength=0;
		for(int j=0;j<receiveBuffer.length;j++){
			receiveBuffer[j]=0;
		}
		ret=bluetooth.exchangeData(sendBuffer, 3000, this);
		if(!bDownVersion)
		{
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			b=sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
			if((b==false) || errorCode!=0){
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
				sendBuffer.clear();
				receivedLength=0;
				
				newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
				return;
			}
		}else
		{
			if(ret!=0)
			{
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
				sendBuffer.clear();
				receivedLength=0;
				
				newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
				return;
			}
		}

		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		b=dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
		if((b==false) || errorCode!=0){//read data timeout
			BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
			sendBuffer.clear();
			receivedLength=0;
			newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
			return;
		}
		tmprcv = receiveBuffer[0];
		if(tmprcv==0x06 && receiveBuffer[1]==0x42){
			//send file data
		}else{
			//receive is not ack
			BluetoothLog.w("download", Util.getMethodLine()+"hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
			sendBuffer.clear();
			receivedLength=0;
			newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
			return;
		}
		/*
		 *4:send filedata
		 */
		//delay 100Ms
		try {
			// A 100 ms pause follows the start echo before the first data packet. An interrupt
			// during the pause ends the download with UNKNOWN_ERROR.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+ "downLoad IOException");
			sendBuffer.clear();
			receivedLength=0;
			newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
			return;

		}
		//cut the physical frame,send the frame to the opposite device
		int sendSplDataLen=0;
		int sendFrameNo=0;
		int k=0;
		int h=0;
		// The packet payload is 4096 bytes over USB and 2048 otherwise, so the inner loop runs
		// once or twice per 4K frame. splData holds the 4-byte header, the payload and, over USB,
		// a 1-byte XOR trailer.
		int getFrameSize=smallFrameSize;
		if(bDownVersion)
			getFrameSize=bigFrameSize;
		byte[] sendSplData=new byte[getFrameSize];
		byte[] splData=new byte[getFrameSize+5];
		
		sendLeftFrame = fileLen;
		int splFrameCnt;
		// The outer loop counts 4K frames and the inner loop counts the packets within one frame.
		// downloadSendLen is the file offset of the next packet, and sendLeftFrame is the number
		// of bytes after it.
		for(splFrameCnt=0; splFrameCnt < totalFrame; splFrameCnt++){
			BluetoothLog.w("download", Util.getMethodLine()+"totalFrame="+totalFrame+",rcvFrameno="+rcv_totalframe+",i="+splFrameCnt);
			for(sendFrameNo=0;sendFrameNo<bigFrameSize;sendFrameNo+=getFrameSize){
				/*
				 * 1:suspend
				 */
				if(suspendRequested){
					// Suspend is checked before each packet. The suspend command's result is
					// reported as SUSPEND_OK or SUSPEND_FAILED through onDownloadError. The flag
					// is then cleared, and the method returns without sending the end frame or
					// calling closeResource.
					int dSuspendResult=suspendDownload(bluetooth);
					if(dSuspendResult == 0){
						BluetoothLog.w("download", Util.getMethodLine()+" downLoadSuspend ok");
						new Thread(){public void run() {
							if(downloadCallback != null)
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_OK);
						};}.start();
					}else{
						BluetoothLog.e("download", Util.getMethodLine()+"downLoadSuspend failed");
						new Thread(){public void run() {
							if(downloadCallback != null)
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_FAILED);
						};}.start();
					}
					sendBuffer.clear();
					receivedLength=0;
					suspendRequested=false;
					return;
				}
				sendSplDataLen=0;
				h=0;
				if(sendLeftFrame > getFrameSize)
				{
					sendSplDataLen = getFrameSize;
				}else
				{
					sendSplDataLen = sendLeftFrame;
				}
				BluetoothLog.w("download", Util.getMethodLine()+"h="+h+",sendLen="+downloadSendLen+",sendLeft="+sendLeftFrame);
				// The payload is copied and the offsets advanced even for skipped frames. This
				// keeps each resumed packet starting at the correct file offset.
				for(h=0;h<sendSplDataLen;h++){
					sendSplData[h]=tmpSendData[h+downloadSendLen];
				} 
				downloadSendLen=downloadSendLen+h;
				downloadSendLeft=fileLen-downloadSendLen;
				sendLeftFrame = downloadSendLeft;

				//frames the device already holds are skipped
				if(bRetransSplFrame || splFrameCnt>=rcv_totalframe){
					/*
					 * sfMode 0x80: last small frame of a big frame or of the file
					 */
					int sfMode;
					// sfMode 0x80 marks the last packet of a 4K frame or a short packet. Over USB
					// every packet is the whole frame, so it always gets 0x80. With 2K packets,
					// the second half of a frame gets 0x80.
					if(sendFrameNo==(bigFrameSize-getFrameSize) || h<getFrameSize){
						sfMode=0x80;
					}else{
						sfMode=0x00;
					}

					int pkgLen=0;
					// USB header: the frame number big-endian, then sfMode plus the high part of
					// pkgLen-1, then its low byte. Example: a full 4096-byte packet gives pkgLen
					// 4101 and pkgLen-1 = 4100 = 0x1004, so bytes 2 and 3 are 0x80+0x10 = 0x90 and
					// 0x04. Without USB, byte 2 is sfMode alone and byte 3 is 0.
					if(bDownVersion)
					{
						pkgLen=sendSplDataLen+5;
						splData[0]=(byte)(splFrameCnt/256);
						splData[1]=(byte)(splFrameCnt%256);
						splData[2]=(byte)(sfMode+(pkgLen-1)/256);
						splData[3]=(byte)((pkgLen-1)%256);
					}else
					{
						pkgLen=sendSplDataLen+4;
						splData[0]=(byte)(splFrameCnt/256);
						splData[1]=(byte)(splFrameCnt%256);
						splData[2]=(byte)sfMode;
						splData[3]=(byte)0x00;
					}

					BluetoothLog.w("download", Util.getMethodLine()+"sendData[2]="+splData[2]+",sendData[3]="+splData[3]+",realsize="+pkgLen);
					System.arraycopy(sendSplData, 0, splData, 4, sendSplDataLen);
							
					//put these file data and the frame number into sendBuffer
					if(bDownVersion)
					{
						// The trailer is the XOR of the header and the payload, stored in the last
						// byte of the packet.
						splData[pkgLen-1] = xorChecksum(splData,0,pkgLen-1);
					}
					sendBuffer.clear();
					
					for(k=0;k<pkgLen;k++){
						sendBuffer.add(splData[k]);
					}
					
					// Packets use sendTimeout instead of the fixed 3 s, so slow audio jack links
					// get 25 s.
					ret=bluetooth.exchangeData(sendBuffer, (long)sendTimeout, this);
					if(!bDownVersion)
					{
						BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
						b=sendOkCondition.block((long)sendTimeout);
						sendOkCondition.close();
						BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
						if((b==false) || errorCode!=0){
							BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
							sendBuffer.clear();
							receivedLength=0;
							newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
							return;

						}
					}else
					{
						if(ret!=0)
						{
							BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
							sendBuffer.clear();
							receivedLength=0;
							
							newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
							return;

						}
					}

					BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
					b=dataReadCondition.block(10000);
					dataReadCondition.close();
					BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition close");
					
					if((b==false) || errorCode!=0){//read data timeout
						BluetoothLog.e("download", Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
						sendBuffer.clear();
						receivedLength=0;
						newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
						return;
					}
	
					// Each packet must be acknowledged with 0x06 0x05 within 10 s. Any other
					// reply, a timeout or a link error aborts the download with UNKNOWN_ERROR. A
					// 30 ms pause follows each acknowledged packet.
					if(receiveBuffer[0] != 0x06 || receiveBuffer[1] !=0x05){
						BluetoothLog.w("download", Util.getMethodLine()+"download failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=0x05");
						sendBuffer.clear();
						receivedLength=0;
						newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
						return;
					}
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.w("download", Util.getMethodLine()+ "downLoad IOException");
						sendBuffer.clear();
						receivedLength=0;
						newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
						return;
					}
				}
				
			}	
			/*
			 * send progress 
			 */
			if(bRetransSplFrame || splFrameCnt>=rcv_totalframe)
			{
				// Progress is reported once per 4K frame and only for frames actually sent, as the
				// frame number plus one over totalFrame.
				currentFrame=splFrameCnt;
				totalFrames=totalFrame;
				new Thread(){public void run() {
					if(downloadCallback != null){
						int curr=currentFrame;
						int total=totalFrames;
						downloadCallback.onDownloadProgress(curr+1,total);	
					}
				};}.start();	
			}	
		}
		
		if(splFrameCnt==totalFrame){//file send success
			sendBuffer.clear();
			for(k=0;k<endFrameData.length;k++){
				sendBuffer.add(endFrameData[k]);
			}
			receivedLength=0;
			for(int j=0;j<receiveBuffer.length;j++){
				receiveBuffer[j]=0;
			}
			// The device gets up to 60 s plus 5 ms to answer the end frame. Only 0x60 0x05 counts
			// as success, after which onDownloadComplete is posted and closeResource is called on
			// the manager.
			long longtimeout=60000;
			BluetoothLog.w("download", Util.getMethodLine()+"size="+fileLen+",timeout="+longtimeout);
			ret=bluetooth.exchangeData(sendBuffer, 3000, this);
			if(!bDownVersion)
			{
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
				b=sendOkCondition.block(3000);
				sendOkCondition.close();
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
				if((b==false) || errorCode!=0){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
					sendBuffer.clear();
					receivedLength=0;
					newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
					return;

				}
				
			}else
			{
				if(ret!=0)
				{
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
					sendBuffer.clear();
					receivedLength=0;
					newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
					return;

				}
			}

			BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
			b=dataReadCondition.block((long)longtimeout+5);
			dataReadCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition close");
			
			if(b!=false && errorCode==0){

				if(receiveBuffer[0] == (byte)0x60 && receiveBuffer[1] ==0x05){
					BluetoothLog.w("download", Util.getMethodLine()+"Download successful");
					sendBuffer.clear();
					receivedLength=0;
					
					new Thread(){public void run() {
						if(downloadCallback != null){
							downloadCallback.onDownloadComplete();	
						}
					};}.start();
					bluetooth.closeResource();
					return;
					
				}else{
					BluetoothLog.w("download", Util.getMethodLine()+ "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
					sendBuffer.clear();
					receivedLength=0;
					newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
					return;
				}
			}else{
				BluetoothLog.e("download", Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
				return;
			}
			
		}else{//Download failed
			BluetoothLog.w("download", Util.getMethodLine()+ "Download failed--" + splFrameCnt + " files downloaded");
			sendBuffer.clear();
			receivedLength=0;
			newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR();
			return;
		}
		
	}
	//downLoad functions that used by using old device communication protocol
	private void downloadFileOld(CommunicationManagerBase bluetooth, String path, DownloadCallback _callback){
		
		// Old-protocol entry. Reads the file, picks NEWLAND from the path suffix, rejects files
		// shorter than 16 bytes and passes the bytes to downloadFileBytes. readFileBytes reports a
		// failure as a one-byte array, so a length of 1 is tested first.
		BluetoothLog.w("download", Util.getMethodLine()+"filePath="+path);
		byte[] rawFileData=null;
		
		// Reset first so that an earlier NLP download does not carry over.
		this.newLandFlag=0;
		this.downloadCallback=_callback;
		if(path.endsWith("NLP") || path.endsWith("nlp")){
			BluetoothLog.w("download", Util.getMethodLine()+"newLand download--0");
			newLandFlag=1;
		}
		
		rawFileData=readFileBytes(path);
		int fileLen=rawFileData.length;
		if(fileLen==1){
			byte readFileResult=(byte)rawFileData[0];
			BluetoothLog.w("download", Util.getMethodLine()+ "downLoad FileNotFoundException");
			
			// 0x01 means the file could not be opened. 0x02 means it could not be sized, read
			// fully or closed.
			switch(readFileResult){
			case 0x01:
				new Thread(){public void run() {
					if(downloadCallback != null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
					}
				};}.start();
				break;
			case 0x02:
				new Thread(){public void run() {
					if(downloadCallback != null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				};}.start();		
			}
			return;
		}
		if(fileLen<16){
			BluetoothLog.e("download", Util.getMethodLine()+ "fileLen<16, no surport this file");
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			};}.start();
			return;
		}

		//files down
		downloadFileBytes(bluetooth,rawFileData,_callback);
	}
	//this function is used for downLoad for device in which old protocol file channels are meet.
	private void downloadFileBytes(CommunicationManagerBase mManager,byte[] fileData,DownloadCallback _callback){
		
		// Sends raw file bytes with the old protocol. A single file gets its CRC (0x70) and then
		// one sendFileFrames call. An UNS package is first checked against its own CRC and sub
		// file table, then announced with its stored CRC, and each sub file is sent by its own
		// sendFileFrames call. The end frame goes out only when every file succeeds.
		int filekind=-1;
		int subfileNum=0;
		int fileLen=fileData.length;
		
		// The buffer and length are cleared so that the first reply check cannot see bytes from an
		// earlier exchange.
		this.receivedLength=0;
		for(int j=0;j<receiveBuffer.length;j++){
			receiveBuffer[j]=0;
		}
		byte[] fileType=new byte[16];
		// Type detection searches the 16-byte header text in a fixed order and takes the first
		// substring found, so the order of the tests decides the kind.
		if(this.newLandFlag==0){
			for(int i=0;i<16;i++){
				fileType[i]=fileData[i];
			}
			try{
				String fileTypeString=new String(fileType,"UTF-8");
				BluetoothLog.w("download", Util.getMethodLine()+"fileTypeString="+fileTypeString);
				if(fileTypeString.contains("CTRL")){
					filekind=CTRL;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is CTRL file");
				}else if(fileTypeString.contains("USER")){
					filekind=USER;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is USER file");
				}
				else if(fileTypeString.contains("PAR")){
					filekind=PARA;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is PARA file");
				}
				else if(fileTypeString.contains("LANDI-UNS")){
					filekind=UNS;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is UNS file");
				}else if(fileTypeString.contains("FONT")){
					filekind=FONT;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is FONT file");
				}
				else if(fileTypeString.contains("USCFG")){
					filekind=USCFG;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is USCFG file");
				}
				else if(fileTypeString.contains("DBCFG")){
					filekind=DBCFG;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is DBCFG file");
				}
				else if(fileTypeString.contains("PMPT")){
					filekind=PROMPT;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is PROMPT file");
				}
				else if(fileTypeString.contains("BTFW")){
					filekind=BTFW;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is BTFW file");
				}
				else if(fileTypeString.contains("GM")){
					filekind=GM;
					BluetoothLog.w("download", Util.getMethodLine()+ "file is GM file");
				}else{
					BluetoothLog.e("download", Util.getMethodLine()+ "no surport type");
					sendBuffer.clear();
					receivedLength=0;
					
					new Thread(){
						public void run() {
							if(downloadCallback != null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
							}
						};
					}.start();
					return;
				}
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
				BluetoothLog.e("download", Util.getMethodLine()+ "download:UnsupportedEncodingException");
			}
		}else if(this.newLandFlag==1){
			filekind=NEWLAND;
		}
		
		int j=0;
		// UNS layout used here: bytes 16-17 hold the stored CRC, low byte first; bytes 18-19 hold
		// the sub file count, low byte first. From offset 128, each sub file has a 32-byte entry
		// whose first 4 bytes are its offset and next 4 bytes its length, both little-endian.
		if(filekind==UNS){
			unsFile=true;
			// At least 20 bytes are needed to read the CRC and the sub file count.
			if(fileLen<20){
				BluetoothLog.e("download", Util.getMethodLine()+ "uns file too short,fileLen="+fileLen);
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE();
				return;
			}
			//uns file format, the 16 bytes description had been extracted
			int k;
			int i;
			byte uns_CRC16_hi= fileData[16+1];
			byte uns_CRC16_low = fileData[16+0];
			subfileNum = (((int)fileData[16+3])*256) &0xff00 ;
			subfileNum = subfileNum + (((int)fileData[16+2]) & 0xff);
			// The table of 32-byte entries must fit after offset 128. For example, 3 sub files
			// need a file of at least 128 + 96 = 224 bytes.
			if(subfileNum>0 && 32*subfileNum>fileLen-128){
				BluetoothLog.e("download", Util.getMethodLine()+ "uns file head incomplete,fileNum="+subfileNum+",fileLen="+fileLen);
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE();
				return;
			}
			BluetoothLog.w("download", Util.getMethodLine()+ "rawFileData[16]="+fileData[16+0] +",rawFileData[17]="+fileData[16+1]+",rawFileData[18]="+fileData[16+2]+",rawFileData[19]="+fileData[16+3]);
			BluetoothLog.w("download", Util.getMethodLine()+ "((int)rawFileData[18])&0xff="+(((int)fileData[16+2]) & 0xff));
			BluetoothLog.w("download", Util.getMethodLine()+ "fileNum="+subfileNum);

			BluetoothLog.w("download", Util.getMethodLine()+"uns_CRC16_hi="+uns_CRC16_hi+",uns_CRC16_low="+uns_CRC16_low);
			// The stored CRC covers everything from byte 18 to the end, count and table included.
			// A mismatch stops the download before anything is sent.
			byte[] unsData=new byte[fileLen-16-2];
			for(i=18;i<fileLen;i++){
				unsData[i-18]=fileData[i];
			}
			CRC16 crcObj1 = new CRC16();
			int int_CRC16=crcObj1.getCrc(unsData);
			byte data_CRC16_low=(byte) (int_CRC16 & 0xff);
			byte data_CRC16_hi=(byte) ((int_CRC16>>8)& 0xff);
			BluetoothLog.w("download", Util.getMethodLine()+"cac_uns_CRC16_hi="+(data_CRC16_hi&0xff)+",cac_uns_CRC16_low="+(data_CRC16_low&0xff)+",cac_uns_CRC16="+(int_CRC16&0xffff));
			if(data_CRC16_low!=uns_CRC16_low || data_CRC16_hi!=uns_CRC16_hi){
				BluetoothLog.e("download", Util.getMethodLine()+ "uns CRC wrong");
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR();
				return;
			}
			this.allFileTotalFrame=0;
			this.downloadedFrames=0;
			//get total frame of all file
			int fileOffSet=0;
			// The first pass validates every entry and adds up the 4K frames of all sub files into
			// allFileTotalFrame, so progress can cover the whole package. PARA files count at most
			// 8192 bytes, which is 2 frames.
			for(k=0;k<subfileNum;k++){
				//get file offset address and file len 
				fileOffSet= ((((int)fileData[131+32*k]*256*256*256) & 0xff000000) + (((int)fileData[130+32*k]*256*256) & 0x00ff0000)
				+(((int)fileData[129+32*k]*256) & 0x0000ff00) +(((int)fileData[128+32*k]) & 0x000000ff));
				fileLen= ((((int)fileData[135+32*k]*256*256*256) & 0xff000000) + (((int)fileData[134+32*k]*256*256) & 0x00ff0000)
				+(((int)fileData[133+32*k]*256) & 0x0000ff00) +(((int)fileData[132+32*k]) & 0x000000ff));	   
				BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
				// Each sub file must start inside the file, hold at least its 16-byte header and
				// end before the file does. The check is written as a subtraction so that a large
				// length cannot overflow.
				if(fileOffSet<0 || fileLen<16 || fileLen>fileData.length-fileOffSet){
					BluetoothLog.e("download", Util.getMethodLine()+"k="+k+",sub file out of range");
					sendBuffer.clear();
					receivedLength=0;
					newThread_DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE();
					return;
				}
				//get file type
				for(i=0;i<16;i++){
					fileType[i]=fileData[i+fileOffSet];
				}
				try {
					String fileTypeString=new String(fileType,"UTF-8");
					BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",fileTypeString="+fileTypeString);
					if(fileTypeString.contains("CTRL")){
						filekind=CTRL;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is CTRL file");
					}else if(fileTypeString.contains("USER")){
						filekind=USER;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is USER file");
					}
					else if(fileTypeString.contains("PAR")){
						filekind=PARA;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is PARA file");
						//file length less 8k
						if(fileLen>0x2000){
							BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
							fileLen=0x2000;
						}else{
							BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",PARA file--fileLen="+fileLen);
						}
					}else if(fileTypeString.contains("FONT")){
						filekind=FONT;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is FONT file");
					}
					else if(fileTypeString.contains("USCFG")){
						filekind=USCFG;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is USCFG file");
					}
					else if(fileTypeString.contains("DBCFG")){
						filekind=DBCFG;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is DBCFG file");
					}
					else if(fileTypeString.contains("PMPT")){
						filekind=PROMPT;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is PROMPT file");
					}
					else if(fileTypeString.contains("BTFW")){
						filekind=BTFW;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is BTFW file");
					}
					else if(fileTypeString.contains("GM")){
						filekind=GM;
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is GM file");
					}else{
						BluetoothLog.e("download", Util.getMethodLine()+"k="+k+",no surport type--0");
						sendBuffer.clear();
						receivedLength=0;
						
						new Thread(){
							public void run() {
								if(downloadCallback != null){
									downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
								}
							};
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("download", Util.getMethodLine()+"i="+j+",UnsupportedEncodingException--11");
				}
				int singleFileTotalFrame=(fileLen+bigFrameSize-1)/bigFrameSize;
				this.allFileTotalFrame+=singleFileTotalFrame;
				BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);
			}
			
			BluetoothLog.w("download", Util.getMethodLine()+"AllFileTotalFrame="+this.allFileTotalFrame);
			
			//(2)send 0x70+crc
			sendBuffer.clear();
			// The package is announced with 0x70 and the CRC stored in the file, high byte first.
			// Only the send is confirmed; no reply is awaited here.
			sendBuffer.add((byte)0x70);
			sendBuffer.add(uns_CRC16_hi);
			sendBuffer.add(uns_CRC16_low);
			mManager.exchangeData(sendBuffer, 3000, this);
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			boolean b=sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
			if((b==false) || errorCode!=0){
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
				return;
			}
			
			//(3)send file info
			BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
			// The second pass reads each entry again and sends that sub file. A failed send breaks
			// out with j below subfileNum, and the failing sendFileFrames call has already posted
			// its own error.
			for(j=0;j<subfileNum;j++){
				fileOffSet= ((((int)fileData[131+32*j]*256*256*256) & 0xff000000) + (((int)fileData[130+32*j]*256*256) & 0x00ff0000)
				+(((int)fileData[129+32*j]*256) & 0x0000ff00) +(((int)fileData[128+32*j]) & 0x000000ff));
				fileLen= ((((int)fileData[135+32*j]*256*256*256) & 0xff000000) + (((int)fileData[134+32*j]*256*256) & 0x00ff0000)
				+(((int)fileData[133+32*j]*256) & 0x0000ff00) +(((int)fileData[132+32*j]) & 0x000000ff));	   
				BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
				byte[] newFileData=new byte[fileLen];
				for(i=fileOffSet;i<(fileOffSet+fileLen);i++){
					newFileData[i-fileOffSet]=fileData[i];
				}
				for(i=0;i<16;i++){
					fileType[i]=newFileData[i];
				}
				filekind=-1;
				try {
					String fileTypeString=new String(fileType,"UTF-8");
					BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",fileTypeString="+fileTypeString);
					if(fileTypeString.contains("CTRL")){
						filekind=CTRL;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is CTRL file");
					}else if(fileTypeString.contains("USER")){
						filekind=USER;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is USER file");
					}
					else if(fileTypeString.contains("PAR")){
						filekind=PARA;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is PARA file");
						//file length less 8k
						if(fileLen>0x2000){
							BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",PARA file--fileLen="+fileLen+",set it to 8192");
							fileLen=0x2000;
						}else{
							BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",PARA file--fileLen="+fileLen);
						}
					}else if(fileTypeString.contains("FONT")){
						filekind=FONT;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is FONT file");
					}
					else if(fileTypeString.contains("USCFG")){
						filekind=USCFG;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is USCFG file");
					}
					else if(fileTypeString.contains("DBCFG")){
						filekind=DBCFG;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is DBCFG file");
					}
					else if(fileTypeString.contains("PMPT")){
						filekind=PROMPT;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is PROMPT file");
					}
					else if(fileTypeString.contains("BTFW")){
						filekind=BTFW;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is BTFW file");
					}
					else if(fileTypeString.contains("GM")){
						filekind=GM;
						BluetoothLog.w("download", Util.getMethodLine()+"i="+j+",file is GM file");
					}else{
						BluetoothLog.e("download", Util.getMethodLine()+"i="+j+",no surport type--0");
						sendBuffer.clear();
						receivedLength=0;
						
						new Thread(){public void run() {
							if(downloadCallback != null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
							}
						};}.start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("download",Util.getMethodLine()+ "i="+j+",UnsupportedEncodingException--11");
				}
				
				// PARA sub files are cut to their first 8192 bytes before sending, and the cut
				// length is also used for the frame count.
				if(filekind==PARA){
					//PARA file is sent with its truncated length
					byte[] newParaFileData=new byte[fileLen];
					for(i=0;i<fileLen;i++){
						newParaFileData[i]=newFileData[i];
					}
					if(sendFileFrames(mManager,newParaFileData,filekind,fileLen)!=0){
						break;
					}
				}else if(sendFileFrames(mManager,newFileData,filekind,fileLen)!=0){
					break;
				}
				// Counted only after success, so that sendFileFrames can offset its progress by
				// the frames of earlier sub files.
				downloadedFrames+=((fileLen+bigFrameSize-1)/bigFrameSize);
			}
		}else{

			BluetoothLog.w("download", Util.getMethodLine()+ "not uns file");
	
			// Single file: the CRC covers the whole file and is sent as 0x70, high byte, low byte.
			// Only the send is confirmed.
			CRC16 crcObj = new CRC16();
			int int_data_CRC16=crcObj.getCrc(fileData);
			byte data_CRC16_low=(byte) (int_data_CRC16 & 0xff);
			byte data_CRC16_hi=(byte) ((int_data_CRC16>>8)& 0xff);
			BluetoothLog.w("download", Util.getMethodLine()+"0x70+crc-- data_CRC16 = "+(int_data_CRC16&0xffff)+",data_CRC16_hi="+(data_CRC16_hi&0xff)+",data_CRC16_low="+(data_CRC16_low&0xff));
			sendBuffer.clear();
			sendBuffer.add((byte)0x70);
			sendBuffer.add(data_CRC16_hi);
			sendBuffer.add(data_CRC16_low);
			mManager.exchangeData(sendBuffer, 3000, this);
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			boolean b=sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
			if((b==false) || errorCode!=0){
				BluetoothLog.w("download", Util.getMethodLine()+ "onSendOk not called, failed-");
				sendBuffer.clear();
				receivedLength=0;
				newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED();
				return;
			}
			
			BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
			subfileNum=1;
			this.downloadedFrames=0;
			this.unsFile=false;
			int tmpfileLen=0;
			// A PARA file is sent as at most its first 8192 bytes. j becomes 1 only when the send
			// succeeds, and the success check below compares j with subfileNum = 1.
			if(filekind==PARA){
				//file length less 8k
				if(fileLen>0x2000){
					BluetoothLog.w("download",Util.getMethodLine()+ "PARA file--size="+fileLen+",set it to 8192");
					fileLen=0x2000;
				}else{
					BluetoothLog.w("download",Util.getMethodLine()+ "PARA file--fileLen="+fileLen);
				}
				this.allFileTotalFrame=(fileLen+bigFrameSize-1)/bigFrameSize;
				BluetoothLog.w("download", Util.getMethodLine()+"AllFileTotalFrame="+this.allFileTotalFrame);
				tmpfileLen=fileLen;
				byte[] kfileData=new byte[fileLen];
				for(int k=0;k<fileLen;k++){
					kfileData[k]=fileData[k];
				}
				
				if(sendFileFrames(mManager,kfileData,filekind,tmpfileLen)==0){
					j++;
				}
			}
			else{
				this.allFileTotalFrame=(fileLen+bigFrameSize-1)/bigFrameSize;
				BluetoothLog.w("download", Util.getMethodLine()+"AllFileTotalFrame="+this.allFileTotalFrame);

				tmpfileLen=fileLen;
				if(sendFileFrames(mManager,fileData,filekind,tmpfileLen)==0){
					j++;
				}
			}
			
		}
		
		BluetoothLog.w("download", Util.getMethodLine()+"fileNum="+subfileNum+",i="+j);
		// An UNS package with zero sub files reaches here with j = 0 and goes straight to the end
		// frame. Unlike the framed path, success needs only the send confirmation of the end
		// frame; no reply is read.
		if(j==subfileNum){//file send success
			sendBuffer.clear();
			for(int k=0;k<endFrameData.length;k++){
				sendBuffer.add(endFrameData[k]);
			}
			mManager.exchangeData(sendBuffer, 3000, this);
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			boolean b=sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
			if(b!=false && errorCode==0){//file send all success
				BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
				BluetoothLog.w("download", Util.getMethodLine()+"Download successful");
				sendBuffer.clear();
				receivedLength=0;

				new Thread(){public void run() {
					if(downloadCallback != null){
						downloadCallback.onDownloadComplete();
					}
				};}.start();
				
				mManager.closeResource();
				return;
			}else{//end file send failed
				BluetoothLog.w("download", Util.getMethodLine()+ "onSendOk not called, failed");
				sendBuffer.clear();
				receivedLength=0;
				new Thread(){public void run() {
					if(downloadCallback != null){
						downloadCallback.onDownloadError( DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				};}.start();
				return;
			}
		}else{//Download failed
			// No callback is posted here, because the failing sendFileFrames call has already
			// posted its error.
			BluetoothLog.w("download", Util.getMethodLine()+ "Download failed--" + j + " files downloaded");
			sendBuffer.clear();
			receivedLength=0;
		}
		
	}
	//下载硬件配置
	private void downloadMatchedConfig(CommunicationManagerBase mManager,final String filePath, final DownloadCallback _callback,final String hardcfg){
		
		// Reads the package as downloadFileOld does, then lets buildConfigPackage keep only the
		// sub files that match hardcfg, and sends the result through downloadFileBytes. A one-byte
		// result holding 0x01 means no usable match and is reported as
		// DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE.
		BluetoothLog.w("download", Util.getMethodLine()+"filePath="+filePath);
		this.newLandFlag=0;
		this.downloadCallback = _callback;
		if(filePath.endsWith("NLP") || filePath.endsWith("nlp")){
			BluetoothLog.w("download", Util.getMethodLine()+"newLand download--0");
			newLandFlag=1;
		}
		
		byte[] rawFileData=readFileBytes(filePath);
		int fileLen0=rawFileData.length;
		if(fileLen0==1){
			byte readFileResult=(byte)rawFileData[0];
			BluetoothLog.w("download", Util.getMethodLine()+ "downLoad FileNotFoundException");
			
			switch(readFileResult){
			case 0x01:
				new Thread(){public void run() {
					if(downloadCallback != null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
					}
				};}.start();
				break;
			case 0x02:
				new Thread(){public void run() {
					if(downloadCallback != null){
						downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				};}.start();		
			}
			return;
		}
		if(fileLen0<16){
			BluetoothLog.e("download", Util.getMethodLine()+ "fileLen<16, no surport this file");
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			};}.start();
			return;
		}
		
		byte[] fileData=buildConfigPackage(rawFileData,hardcfg);
		int fileLen=fileData.length;
		if(fileLen==1&&fileData[0]==0x01){
			BluetoothLog.e("download",Util.getMethodLine()+ "NOT_FIND_MATCH_FILE");
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
				}
			};}.start();
			return;
		}
		
		//files down
		downloadFileBytes(mManager,fileData,_callback);
	}
	
	/*
	 * send file frames to device, returns 0 on success and -1 on failure
	 */
	private int sendFileFrames(CommunicationManagerBase mManager,byte[] data,int kind,int len){ 
		// Old-protocol transfer of one file, in this order. First 0x50 plus a type byte, answered
		// by 0x50, the stored CRC and the frame count. Then 0x06 with this file's CRC and
		// big-endian length, answered by 0x06. Last, 2K packets that are only send-confirmed, with
		// no reply per packet. Returns 0 on success and -1 after posting an error.
		BluetoothLog.w("download", Util.getMethodLine()+"begin,type="+kind);
		int i=0;
		this.receivedLength=0;
		for(i=0;i<receiveBuffer.length;i++){
			receiveBuffer[i]=0;
		}
		
		//send frame 0x50 + file kind
		sendBuffer.clear();
		sendBuffer.add((byte)0x50);
		
		// Each kind has its own type byte. An unknown kind posts
		// DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE and nothing is sent.
		if(kind==CTRL){
			sendBuffer.add((byte)0x43);
		}
		else if(kind==USER){
			sendBuffer.add((byte)0x55);
		}else if(kind==PARA){
			sendBuffer.add((byte)0x50);
		}else if(kind==FONT){
			sendBuffer.add((byte)0x44);
		}else if(kind==USCFG){
			sendBuffer.add((byte)0x47);
		}else if(kind==DBCFG){
			sendBuffer.add((byte)0x48);
		}else if(kind==PROMPT){
			sendBuffer.add((byte)0x4f);
		}else if(kind==BTFW){
			sendBuffer.add((byte)0x51);
		}else if(kind==GM){
			sendBuffer.add((byte)0x49);
		}else if(kind==NEWLAND){
			sendBuffer.add((byte)0X4E);
		}else{
			BluetoothLog.e("download", Util.getMethodLine()+ "no surport type");
			sendBuffer.clear();
			receivedLength=0;
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			};}.start();
			return -1;
		}
		
		mManager.exchangeData(sendBuffer, 3000, this);
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
		boolean b=sendOkCondition.block(3000);
		sendOkCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
		if((b==false) || errorCode!=0){
			BluetoothLog.e("download", Util.getMethodLine()+ "onSendOk not called, failed");
			sendBuffer.clear();
			receivedLength=0;
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			};}.start();
			return -1;
		}
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		b=dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
		// These reply waits test only the timeout, not errorCode. A reported error still opens the
		// condition, and the byte check that follows decides the result.
		if(b==false){
			BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
			sendBuffer.clear();
			receivedLength=0;
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			};}.start();
			return -1;
		}
		byte tmprcv = receiveBuffer[0];
		if(tmprcv!=0x50){
			BluetoothLog.w("download", Util.getMethodLine()+ "hand shake failed,tmprcv!=0x50");
			sendBuffer.clear();
			receivedLength=0;
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			};}.start();
			return -1;
		}
		
		byte rcv_CRC16_hi = receiveBuffer[1];
		byte rcv_CRC16_low = receiveBuffer[2];
		// The frame count is big-endian, as in the framed path, and 0xffff means the device holds
		// none.
		int rcv_totalframe = ((int)receiveBuffer[3]*256) &0xff00 ;
		rcv_totalframe = rcv_totalframe + (((int)receiveBuffer[4]) & 0xff);
		if(rcv_totalframe == 0xffff)
			rcv_totalframe = 0;
		BluetoothLog.w("download",Util.getMethodLine()+" rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcv_totalframe);
		
		//(1)send crc+size
		sendBuffer.clear();
		byte[] data1=new byte[20];
		data1[0]=0x06;
		// The CRC covers data, which for PARA is the cut copy, so it matches what is actually
		// sent. Equal CRCs resume from the device's frame count exactly as in
		// downloadFileByChannel.
		CRC16 crcObj = new CRC16();
		int int_data_CRC16=crcObj.getCrc(data);
		byte data_CRC16_low=(byte) (int_data_CRC16 & 0xff);
		byte data_CRC16_hi=(byte) ((int_data_CRC16>>8)& 0xff);
		BluetoothLog.w("download", Util.getMethodLine()+"data_CRC16 = "+(int_data_CRC16&0xffff)+",data_CRC16_hi="+(data_CRC16_hi&0xff)+",data_CRC16_low="+(data_CRC16_low&0xff));
		
		boolean bRetransSplFrame=false;
		if(data_CRC16_hi==rcv_CRC16_hi && data_CRC16_low==rcv_CRC16_low)
		{
			bRetransSplFrame = false;
		}			
		else{
			bRetransSplFrame=true;					
		}
		data1[1]=data_CRC16_hi;
		data1[2]=data_CRC16_low;
		//get total frame num
		int totalFrame=0;
		if(bigFrameSize==0){
			totalFrame=0;
		}else{
			totalFrame=(len+bigFrameSize-1)/bigFrameSize;
		}
		BluetoothLog.w("download", Util.getMethodLine()+" size = "+len+",totalframe="+totalFrame+",rcvFrameno="+rcv_totalframe);
				
		// The length goes big-endian into bytes 3 to 6, after 0x06 and the CRC; 7 bytes are sent
		// in all.
		data1[3]=(byte)((len>>24) & 0xff);
		data1[4]=(byte)((len>>16) & 0xff);
		data1[5]=(byte)((len>>8) & 0xff);
		data1[6]=(byte)(len & 0xff);
		for(i=0;i<7;i++){
			sendBuffer.add(data1[i]);
		}
		
		mManager.exchangeData(sendBuffer, 3000, this);
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
		b=sendOkCondition.block(3000);
		sendOkCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
		 
		if((b==false) || errorCode!=0){
			BluetoothLog.w("download", Util.getMethodLine()+ "onSendOk not called,failed");
			sendBuffer.clear();
			receivedLength=0;
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			};}.start();
			return -1;
		}
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		b=dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
		if(b==false){
			BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
			sendBuffer.clear();
			receivedLength=0;
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			};}.start();
			return -1;
		}
		
		tmprcv = receiveBuffer[0];
		if(tmprcv!=0x06){
			BluetoothLog.w("download", Util.getMethodLine()+ "hand shake failed,tmprcv!=0x06");
			sendBuffer.clear();
			receivedLength=0;
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			};}.start();
			return -1;
		}
		
		// A 100 ms pause before the first packet, as in the framed path.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+ "downLoad IOException");
			sendBuffer.clear();
			receivedLength=0;
			new Thread(){public void run() {
				if(downloadCallback != null){
					downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
				}
			};}.start();
			return -1;

		}
		//cut the physical frame,send the frame to the opposite device
		int h=0;
		int sendSplDataLen=0;
		int downloadSendLen=0;
		// Packets are always 2K here, with a 4-byte header and no checksum, so there are two per
		// 4K frame.
		int getFrameSize=smallFrameSize;
		byte[] sendSplData=new byte[getFrameSize];
		byte[] splData=new byte[getFrameSize+4];
		
		int sendLeftFrame = len;
		int splFrameCnt;
		for(splFrameCnt=0; splFrameCnt < totalFrame; splFrameCnt++){
			BluetoothLog.w("download", Util.getMethodLine()+"totalFrame="+totalFrame+",rcvFrameno="+rcv_totalframe+",i="+splFrameCnt);
			for(int sendFrameNo=0;sendFrameNo<bigFrameSize;sendFrameNo+=getFrameSize){
				sendSplDataLen=0;
				h=0;
				if(sendLeftFrame > getFrameSize)
				{
					sendSplDataLen = getFrameSize;
				}else
				{
					sendSplDataLen = sendLeftFrame;
				}
				BluetoothLog.w("download", Util.getMethodLine()+" h="+h+",sendLen="+downloadSendLen+",sendLeft="+sendLeftFrame);
				for(h=0;h<sendSplDataLen;h++){
					sendSplData[h]=data[h+downloadSendLen];
				} 
				downloadSendLen=downloadSendLen+h;
				sendLeftFrame=len-downloadSendLen;
				
				// The h>0 test skips the empty second packet when the file ends inside the first
				// half of a frame.
				if((bRetransSplFrame || splFrameCnt>=rcv_totalframe) && h>0){
					splData[0]=(byte)(splFrameCnt/256);
					splData[1]=(byte)(splFrameCnt%256);
					//1 marks the last small frame of a big frame or of the file
					if(sendFrameNo!=smallFrameSize && h>=smallFrameSize && sendLeftFrame>=1){
						splData[2]=0;
					}else{
						splData[2]=1;
					}
					splData[3]=(byte)0x00;
					System.arraycopy(sendSplData, 0, splData, 4, h);
					sendBuffer.clear();
					for(int k=0;k<h+4;k++){
						sendBuffer.add(splData[k]);
					}
					
					// No reply is read for a packet; only the send confirmation within sendTimeout
					// is awaited.
					mManager.exchangeData(sendBuffer, (long)sendTimeout, this);
					BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
					b=sendOkCondition.block((long)sendTimeout);
					sendOkCondition.close();
					BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
					if((b==false) || errorCode!=0){
						BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called,failed");
						sendBuffer.clear();
						receivedLength=0;
						new Thread(){public void run() {
							if(downloadCallback != null){
								downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
						};}.start();
						return -1;
					}
					BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
				}
			}	
			/*
			 * send progress 
			 */
			if(bRetransSplFrame || splFrameCnt>=rcv_totalframe)
			{
				// For an UNS sub file, progress counts across the whole package: frame index plus
				// one plus the frames of earlier sub files, over allFileTotalFrame. Example: sub
				// files of 3 and 2 frames give a total of 5, and the first frame of the second
				// file reports 0+1+3 = 4 of 5.
				if(this.unsFile==true){
					currentFrame=splFrameCnt;
					totalFrames=downloadedFrames;
					new Thread(){public void run() {
						if(downloadCallback != null){
							int curr=currentFrame;
							int total=totalFrames;
							int all=allFileTotalFrame;
							downloadCallback.onDownloadProgress(curr+1+total,all);	
						}
					};}.start();
				}else{
					currentFrame=splFrameCnt;
					totalFrames=totalFrame;
					new Thread(){public void run() {
						if(downloadCallback != null){
							int curr=currentFrame;
							int total=totalFrames;
							downloadCallback.onDownloadProgress(curr+1,total);	
						}
					};}.start();
				}
			}
		}
		
		if(splFrameCnt==totalFrame){//file send success
			return 0;
		}
		return -1;
	}
	/**
	 * Sends ff ff ff ff 'S'. Returns 0 only when the send is confirmed and the device answers 0x06
	 * 'S' within 10 s, and -1 in every other case. It posts no callback itself;
	 * downloadFileByChannel reports the outcome.
	 */
	private int suspendDownload(CommunicationManagerBase mManager){
		BluetoothLog.w("download", Util.getMethodLine()+"download suspend");
		int sendLength=0;
		byte[] data=new byte[20];
		data[0]=(byte)0xff;
		data[1]=(byte)0xff;
		data[2]=(byte)0xff;
		data[3]=(byte)0xff;
		data[4]=0x53;//'S'
		
		sendBuffer.clear();
		sendLength=5;
		for(int i=0;i<sendLength;i++){
			sendBuffer.add(data[i]);
		}
		this.receivedLength=0;
		for(int i=0;i<receiveBuffer.length;i++){
			receiveBuffer[i]=0;
		}

		mManager.exchangeData(sendBuffer, 3000, this);
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
		boolean b=sendOkCondition.block(3000);
		sendOkCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
		if(b!=false && errorCode==0){//send ok
			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
			b=dataReadCondition.block(10000);
			dataReadCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
			
			if((b==false) ||errorCode!=0){//read data timeout
				BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
				this.sendBuffer.clear();
				this.receivedLength=0;
				return -1;
			}
		
			byte downloadRcvData0 = receiveBuffer[0];
			byte downloadRcvData1 = receiveBuffer[1];
			if(downloadRcvData0==0x06 && downloadRcvData1=='S'){
				return 0;	
			}else{
				BluetoothLog.e("download", Util.getMethodLine()+"downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
				return -1;
			}

		}else{//sending failed 
			BluetoothLog.w("download", Util.getMethodLine()+ "onSendOk not called, failed");
			this.sendBuffer.clear();
			this.receivedLength=0;
			return -1;
		}
	}
	/*
	 * read file bytes; a one-byte array holds 0x01 (file not found) or 0x02 (file operation failed)
	 */
	private byte[] readFileBytes(String filePath){
		// Returns the whole file, sized by available(). A one-byte array holding 0x01 means the
		// file could not be opened, and 0x02 means it could not be sized, read fully or closed.
		// Callers test for length 1 to detect these codes.
		BluetoothLog.w("download", Util.getMethodLine()+"filePath="+filePath);
		FileInputStream is=null;
		try {
			is=new FileInputStream(filePath);
			int size=0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+ "downLoad FileNotFoundException--1");
			byte[] result=new byte[1];
			result[0]=0x01;
			return result;
		}	
		int fileLen=0;
		try {
			fileLen=is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+ "downLoad IOException--1");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] result=new byte[1];
			result[0]=0x02;
			return result;
		}
		byte[] data=new byte[fileLen];
		int readLen=0;
		try{
			readLen=is.read(data);
			
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+ "is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			byte[] result=new byte[1];
			result[0]=0x02;
			return result;
		}
		if(readLen!=fileLen){
			BluetoothLog.e("download", Util.getMethodLine()+ " file size!=readLen,size="+fileLen+",readLen="+readLen);
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] result=new byte[1];
			result[0]=0x02;
			return result;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+ " is.close() failed--IOException--");
			byte[] result=new byte[1];
			result[0]=0x02;
			return result;
		
		}
		return data;
	}
	/*
	 * build an uns package that only holds the sub files matching the hardware config;
	 * a one-byte array holding 0x01 means no match
	 */
	private byte[] buildConfigPackage(byte[] fileDataOrigin,String hardcfg){
		// Builds a new UNS package from the original first 128 bytes, one 32-byte entry per
		// matching sub file, and the matching sub files' bytes packed one after another. Each
		// entry's offset is first written relative to the packed data and later moved past the new
		// table. Finally the count goes into bytes 18-19 and a CRC of bytes 18 to the end into
		// bytes 16-17, the layout downloadFileBytes checks.
		BluetoothLog.w("download", Util.getMethodLine()+"config="+hardcfg);
		byte[] fileData=fileDataOrigin;
		int fileLen=fileData.length;
		// Input shorter than the 128-byte head is reported as no match.
		if(fileLen<16*8){
			BluetoothLog.w("download", Util.getMethodLine()+"file too short,readLen="+fileLen);
			byte[] result=new byte[1];
			result[0]=0x01;
			return result;
		}
		// The sub file count is read little-endian from bytes 18-19, as in downloadFileBytes. The
		// table of 32-byte entries must fit after the head.
		int fileNum=fileData[18]&0xff;
		int tmpVal=fileData[19]&0xff;
		fileNum|=tmpVal<<8;
		if(fileNum*32>fileLen-16*8){
			BluetoothLog.w("download", Util.getMethodLine()+"file head incomplete,readLen="+fileLen+",fileNum="+fileNum);
			byte[] result=new byte[1];
			result[0]=0x01;
			return result;
		}
		BluetoothLog.w("download", Util.getMethodLine()+"readLen="+fileLen+",fileNum2="+fileNum);
		byte[] newFileData=new byte[fileLen];
		byte[] binData=new byte[fileLen];
		int binDataLen=0;
		
		int m=0;
		int i=0;
		int x=0;
		int addr=0;
		final int startOfNameInSubfileHead=48;
		String strfilename="";
		String strcfg = "";
		final  int fileHeadStartOff=16*8;
		final  int singleFileHeadLen=32;
		int lenNameCfg=0;
		
		System.arraycopy(fileData, 0, newFileData, x, fileHeadStartOff);
		
		x+=fileHeadStartOff;
		// hardcfg picks the name to look for. If it contains H1S1 or H2S2, that 4-character name
		// is matched. If it contains H3S3, it needs at least 7 characters, and the text from index
		// 5 on is matched, padded with a space to 3 characters; for example, H3S3_AB gives "AB ".
		// Any other value is no match.
		if(hardcfg.contains("H1S1"))
		{
			strcfg="H1S1";
			lenNameCfg=strcfg.length();
		}
		else if(hardcfg.contains("H2S2"))
		{
			strcfg="H2S2";
			lenNameCfg=strcfg.length();
		}
		else if(hardcfg.contains("H3S3"))
		{
			if(hardcfg.length()>=7)
			{
				lenNameCfg=3;
				strcfg=hardcfg.substring(5);
				if(strcfg.length()<3)
				{
					strcfg = strcfg+" ";
				}
			}	
			else
			{
				BluetoothLog.w("download", Util.getMethodLine()+"the parameter config is illegal--config.length()<7");
				byte[] result=new byte[1];
				result[0]=0x01;
				return result;
			}
		}
		else
		{
			BluetoothLog.w("download", Util.getMethodLine()+ "the parameter config is illegal");
			byte[] result=new byte[1];
			result[0]=0x01;
			return result;
		}
		
		BluetoothLog.w("download", Util.getMethodLine()+"strcfg="+strcfg);
		byte[] binFileNameByte=new byte[lenNameCfg];
		for(i=0;i<fileNum;i++){
			// Entries are scanned in table order, and kept entries stay in that order.
			int subfileHead=fileHeadStartOff+i*singleFileHeadLen;
			BluetoothLog.w("download", Util.getMethodLine()+"subFileHead="+subfileHead);
			//get sub file addr
			addr= ((fileData[subfileHead+3]*256*256*256)&0xff000000)
			+((fileData[subfileHead+2]*256*256)&0x00ff0000)
			+((fileData[subfileHead+1]*256)&0x0000ff00)
			+((fileData[subfileHead])&0x000000ff);
			BluetoothLog.w("download", Util.getMethodLine()+"addr="+addr);
			//get sub file len
			int subFileLen= ((fileData[subfileHead+7]*256*256*256)&0xff000000)
			+((fileData[subfileHead+6]*256*256)&0x00ff0000)
			+((fileData[subfileHead+5]*256)&0x0000ff00)
			+(fileData[subfileHead+4]&0x000000ff);
			BluetoothLog.w("download", Util.getMethodLine()+"singleFileLen="+subFileLen);
			// The name is read at offset 5 of the sub file only when hardcfg is exactly H1S1 or
			// H2S2, and at offset 48 otherwise. The range check covers the offset, the length, the
			// name bytes and the room left in binData.
			int nameStart=(hardcfg.compareTo("H1S1")==0 || hardcfg.compareTo("H2S2")==0)?5:startOfNameInSubfileHead;
			if(addr<0 || subFileLen<0 || addr>fileLen-subFileLen || nameStart+addr>fileLen-lenNameCfg || binDataLen>fileLen-subFileLen){
				BluetoothLog.w("download", Util.getMethodLine()+"sub file out of range");
				byte[] result=new byte[1];
				result[0]=0x01;
				return result;
			}

			//get sub file name
			if(hardcfg.compareTo("H1S1")==0 || hardcfg.compareTo("H2S2")==0)
			{
				System.arraycopy(fileData, 5+addr, binFileNameByte, 0, lenNameCfg);
			}
			else
			{
				System.arraycopy(fileData, startOfNameInSubfileHead+addr, binFileNameByte, 0, lenNameCfg);
			}
			try {
				strfilename=new String(binFileNameByte,"UTF-8");
				BluetoothLog.w("download", Util.getMethodLine()+"strFileName="+strfilename+".");
				if(strfilename.compareTo(strcfg)==0)
				{
					//copy the sub file head, its address becomes the offset in the bin data
					System.arraycopy(fileData, subfileHead, newFileData, x, singleFileHeadLen);
					// The copied entry keeps its other 28 bytes, but its first 4 bytes become the
					// sub file's offset within the packed data, little-endian. For example,
					// matches of 1000 and 500 bytes get offsets 0 and 1000.
					for(int k2=0;k2<4;k2++)
					{
						newFileData[x]=(byte)((binDataLen>>(k2*8))&0xff);
						x+=1;
					}
					x=x+28;
					System.arraycopy(fileData, addr, binData, binDataLen, subFileLen);
					binDataLen+=subFileLen;
					
					m++;
				}
			} catch (UnsupportedEncodingException e) {
				BluetoothLog.w("download", Util.getMethodLine()+"get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}
		
		if(m<1)
		{
			BluetoothLog.w("download", Util.getMethodLine()+"not find bin files");
			byte[] result=new byte[1];
			result[0]=0x01;
			return result;
		}
		
		// The count of kept sub files, little-endian, replaces the original count.
		newFileData[18]=(byte)(m & 0xff);
		newFileData[18+1]=(byte)((m>>8)&0xff);
		BluetoothLog.w("download", Util.getMethodLine()+"subFileNum="+m+",newFileData[18]="+newFileData[18]+",newFileData[19]="+newFileData[19]);
		fileNum=m;

		// The packed data must fit after the new table in a buffer the size of the input.
		if(binDataLen>fileLen-x){
			BluetoothLog.w("download", Util.getMethodLine()+"sub files too long,subFilesLen="+binDataLen);
			byte[] result=new byte[1];
			result[0]=0x01;
			return result;
		}
		System.arraycopy(binData, 0, newFileData, x, binDataLen);
		x+=binDataLen;

		BluetoothLog.w("download", Util.getMethodLine()+"subFilesLen="+binDataLen);
	
		//move the sub file addresses behind the new file heads
		for(i=0;i<fileNum;i++){
			int subfileHead=fileHeadStartOff+i*singleFileHeadLen;
			addr=(((newFileData[subfileHead+3]&0xff)<<8 | newFileData[subfileHead+2]&0xff)<<8 | newFileData[subfileHead+1]&0xff)<<8
			| newFileData[subfileHead]&0xff;
			int subFileLen=(((newFileData[subfileHead+7]&0xff)<<8 | newFileData[subfileHead+6]&0xff)<<8 | newFileData[subfileHead+5]&0xff)<<8
			| newFileData[subfileHead+4]&0xff;
			// Offsets move past the head and the new table. With 2 kept sub files that is 128 +
			// 2*32 = 192, so offsets 0 and 1000 become 192 and 1192.
			int newAddr=addr+(fileNum*singleFileHeadLen+fileHeadStartOff);
			BluetoothLog.w("download", Util.getMethodLine()+"addr="+newAddr+",subfileLen="+subFileLen);
			newFileData[subfileHead+3]=(byte)((newAddr>>24) & 0xff);
			newFileData[subfileHead+2]=(byte)((newAddr>>16) & 0xff);
			newFileData[subfileHead+1]=(byte)((newAddr>>8) & 0xff);
			newFileData[subfileHead]=(byte)(newAddr & 0xff);
		}

		// The CRC starts at byte 18, so it covers the new count, table and data but not the CRC
		// itself; the low byte goes to 16 and the high byte to 17. The result is cut to the x
		// bytes actually written.
		byte[] crcData=new byte[x-18];
		System.arraycopy(newFileData, 18, crcData, 0, x-18);
		int int_crc16=new CRC16().getCrc(crcData);
		newFileData[16]=(byte)(int_crc16 & 0xff);
		newFileData[16+1]=(byte)((int_crc16 >>8)& 0xff);
	
		byte[] result=new byte[x];
		System.arraycopy(newFileData, 0, result, 0, x);
		return result;
	}
	/**
	 * Quits the looper started by ReceiveThread and clears both fields. A second call finds the
	 * handler null and does nothing.
	 */
	private void releaseHandler()
	{
		if(notifyHandler!=null)
		{
			notifyHandler.removeMessages(0);
			notifyHandler.getLooper().quit();
			notifyHandler=null;
			receiveThread=null;
		}
	}
	/**
	 * Each helper below posts one fixed error code to the current downloadCallback from a new
	 * thread. The callback field is read when that thread runs.
	 */
	private void  newThread_DOWNLOAD_ERROR_FILE_OPERATE_FAILED() {
		new Thread(){public void run() {
			if(downloadCallback != null){
				downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
			}
		};}.start();
	}
	private void newThread_DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR() {
		new Thread(){public void run() {
			if(downloadCallback != null){
				downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
			}
		};}.start();
	}
	private void newThread_DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(){
		new Thread(){public void run() {
			if(downloadCallback != null){
				downloadCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
			}
		};}.start();
	}

	private void  newThread_DOWNLOAD_ERROR_FILEPATH_WRONG() {
		new Thread(){public void run() {
			if(downloadCallback != null){
				downloadCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
			}
		};}.start();
	}
	
	private void newThread_DOWNLOAD_ERROR_HANDSHARK_FAILED() {
		new Thread(){public void run() {
			if(downloadCallback != null){
				downloadCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
			}
		};}.start();
	}

	private void newThread_DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED() {
		new Thread(){public void run() {
			if(downloadCallback != null){
				downloadCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
			}
		};}.start();
	}

	private void newThread_DOWNLOAD_ERROR_UNKNOWN_ERROR() {
		new Thread(){public void run() {
			if(downloadCallback != null){
				downloadCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
			}
		};}.start();
	}

	/*
	 * create thread and receive data
	 */
	private class ReceiveThread extends Thread{  
		/**
		 * run opens this once notifyHandler is set, and start blocks on it until then. It is never
		 * closed; each download creates a new ReceiveThread.
		 */
		private final ConditionVariable handlerReady=new ConditionVariable();

		/** Returns once run() has made notifyHandler, so no reply to the first send is dropped. */
		@Override
		public void start() {
			super.start();
			handlerReady.block();
		}

		@Override  
		public void run() { 
			// Looper.prepare must come before the Handler is made, because a Handler created
			// without arguments binds to the current thread's looper. loop then runs until
			// releaseHandler quits it.
			Looper.prepare();
			notifyHandler=new NotifyEventHandler();
			handlerReady.open();
			Looper.loop();
		}  
	}
	/*
	 * notifying event handles: 1 send ok, 2 received data, 3 error
	 */
	private class NotifyEventHandler extends Handler{
		/**
		 * Runs on the receive thread. Case 2 copies at most 512 bytes and sets receivedLength to
		 * the smaller of the reported and copied lengths before opening dataReadCondition, so a
		 * waiter that wakes sees the whole reply. Case 3 stores the link's code and opens both
		 * conditions, which wakes whichever wait is pending and makes any wait that checks
		 * errorCode fail.
		 */
		@Override
		public void handleMessage(Message msg){
			BluetoothLog.w("download", "NotifyEventHandler--handle event=:"+msg.what);
			switch (msg.what){
			case 1:
				BluetoothLog.w("download", "NotifyEventHandler--send ok");
				sendOkCondition.open();
				break;
			case 2:
				BluetoothLog.w("download", "NotifyEventHandler--received data, len=:"+msg.arg1);
				byte[] byteData=(byte[]) msg.obj;
				int copyLen=Math.min(byteData.length,receiveBuffer.length);
				System.arraycopy(byteData, 0, receiveBuffer, 0, copyLen);
				receivedLength=Math.min(msg.arg1,copyLen);
				dataReadCondition.open();
				break;
			case 3:
				BluetoothLog.w("download", "NotifyEventHandler--error happen,errorCode="+msg.arg1);
				errorCode = msg.arg1;
				sendOkCondition.open();
				dataReadCondition.open();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onSendOK() {
		BluetoothLog.w("download", "onSendOK");
		// Events that arrive after releaseHandler are dropped. A waiter then only sees its
		// timeout.
		if(notifyHandler!=null)
			notifyHandler.obtainMessage(1,-1,-1,null).sendToTarget();
	}

	@Override
	public void onProgress(byte[] data) {
		
	}

	/**
	 * The bytes are copied into a fresh array before being posted, so the handler thread does not
	 * share the link's array.
	 */
	@Override
	public void onReceive(byte[] data) {
		BluetoothLog.w("download", "onReceive-data="+Util.byte2string(data,true));
		byte[] tmpdata=new byte[data.length];
		for(int i=0;i<tmpdata.length;i++){
			tmpdata[i]=data[i];
		}
		if(notifyHandler!=null)
			notifyHandler.obtainMessage(2,tmpdata.length,-1,tmpdata).sendToTarget();
	}

	/**
	 * Only logs. A timed-out exchange is detected when the condition waits run out.
	 */
	@Override
	public void onTimeout() {
		BluetoothLog.w("download", "onTimeout");
	}

	/**
	 * The link's code is posted as event 3 and becomes errorCode for the rest of this download.
	 */
	@Override
	public void onError(int errorCode, String message) {
		BluetoothLog.w("download", "onError-code="+errorCode+",msg="+message);
		if(notifyHandler!=null)
			notifyHandler.obtainMessage(3,errorCode,-1,null).sendToTarget();
	}

}
