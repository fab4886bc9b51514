/*
 * Runs a framed, acknowledged request/response exchange and a file download over a
 * CommunicationManagerBase link, turning its asynchronous callbacks into blocking calls.
 * SentRecvMSG opens the receive gate and splits the request into packets of at most 1016 data
 * bytes. Each packet is sent through sendPacket and sendData and must be answered by an ACK/NAK
 * packet from the device. The response is then read packet by packet until one ends with ETX 0x03,
 * and each packet is acknowledged. Incoming bytes arrive through onReceive into mDataQueue, and
 * receiveData pulls them out in order. One ConditionVariable is opened by onSendOK and by the
 * download callbacks, and waited on by sendData and EA_UNSDownload.
 */
package com.landicorp.rkmssrc;

import android.os.ConditionVariable;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.robert.comm.link.SyncQueue;

import java.util.ArrayList;
import java.util.List;

public class DataTransfer implements CommunicationCallBack,DownloadCallback{
	/**
	 * Receive buffer: onReceive appends incoming bytes and receiveData removes them in order.
	 * SentRecvMSG clears it before each exchange so leftover bytes are not parsed as a new frame.
	 */
	protected SyncQueue<Byte> mDataQueue = new SyncQueue<Byte>();
	/**
	 * Must be assigned before SentRecvMSG or EA_UNSDownload is called; sendData returns 1 while it
	 * is null.
	 */
	public CommunicationManagerBase mManager = null;
	/**
	 * Each waiter closes the signal after block returns, so the next block waits for a fresh
	 * event.
	 */
	private ConditionVariable syncSignal = new ConditionVariable();
	/**
	 * Terminator of the last frame read by receivePacket: 0x17 means more packets follow and 0x03
	 * ends the message. Callers reset it to 0 after use.
	 */
	private byte etx;
	private boolean downloadComplete = false;
	private int downloadErrorCode = 0;
	/**
	 * True only while SentRecvMSG runs; onReceive discards bytes while it is false.
	 */
	private boolean bSend = false;

	//发送数据到设备
	private byte sendData(byte[] data, int len, long timeout)
	{

		Log.d("RKMS_Injection&Switch","1.0.5.0105--sentData:sent data by bluetooth-----");
		int ret = 0;
		List<Byte> sendbuf = new ArrayList<Byte>();

		for(int i = 0; i < len; i++) {
			sendbuf.add(data[i]);
		}

		if (mManager == null) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--sentData:mManager == null");
			return 1;
		}
		// A nonzero result from exchangeData is passed back cast to byte. The wait below is for
		// onSendOK, not for a reply, because reply bytes come separately through onReceive.
		ret = mManager.exchangeData(sendbuf, timeout, this);
		if (ret != 0)	{
			Log.d("RKMS_Injection&Switch","1.0.5.0105sent data fail");
			return (byte)ret;
		}
		// block(timeout) returns true only if onSendOK opened the signal within timeout
		// milliseconds; otherwise the send is reported as failed with 1.
		boolean bret = syncSignal.block(timeout);
		if(bret)
		{
			syncSignal.close();
			return 0x0;
		}
		else
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--sentData:sent data timeout");
			syncSignal.close();
			return 0x01;
		}
	}

	//接口函数
	public void onSendOK() {
		Log.d("RKMS_Injection&Switch","1.0.5.0105--Send Command OK");
		syncSignal.open();
	}

	//接口函数
	public void onProgress(byte[] arg0) {
		Log.d("RKMS_Injection&Switch","1.0.5.0105--onProgress---");

	}

	//接口函数
	public void onReceive(byte[] recvBuf) {
		if( (recvBuf == null)||(recvBuf.length == 0) ) {
			return ;
		}
		Log.d("RKMS_Injection&Switch","1.0.5.0105--onReceive begin------bSend:"+bSend);
		// Bytes arriving outside SentRecvMSG are dropped, so they cannot be read as part of a
		// later response.
		if(bSend==false)
		{
			return;
		}

		String recv="";
		for(int i = 0; i < recvBuf.length; i++) {
			recv += Integer.toHexString(recvBuf[i]&0xFF) + ",";
			mDataQueue.increase(recvBuf[i]);
		}
		Log.d("chen_11", "recv:"+recv);
	}

	//接口函数
	public void onTimeout() {
		Log.d("RKMS_Injection&Switch","1.0.5.0105--onTimeout----");

	}

	//接口函数
	public void onError(int arg0, String arg1) {
		Log.d("RKMS_Injection&Switch","1.0.5.0105--onError--code:" + Integer.toString(arg0) + arg1);

	}


 //downloadcallback一堆的函数 3个
	@Override
	public void onDownloadComplete() {
		Log.d("RKMS_Injection&Switch","1.0.5.0105--onDownloadComplete");
		// The flag is set before the signal opens, so EA_UNSDownload sees it when block returns.
		downloadComplete = true;
		syncSignal.open();

	}

	@Override
	public void onDownloadProgress(int NumCurrentFram, int NumAllFaram) {
		Log.d("RKMS_Injection&Switch","1.0.5.0105--onDownloadProgress");

	}

	@Override
	public void onDownloadError(int code) {
		Log.d("RKMS_Injection&Switch","1.0.5.0105--onDownloadError");
		// Stored before the signal opens. EA_UNSDownload returns it cast to byte, so only its low
		// 8 bits reach the caller.
		downloadErrorCode = code;
		syncSignal.open();

	}

	/**
	 * XOR of the first ulDataLen bytes, with a length below 2 giving the first byte alone; for
	 * example {0x12, 0x34} gives 0x26.
	 */
	private byte xorChecksum(byte[] pbData, int ulDataLen)
	{
		byte ret;

		ret = pbData[0];
		if (ulDataLen < 2)
			return ret;

		for (int i = 1; i < ulDataLen; i++)
			ret = (byte) (ret ^ pbData[i]);
		return ret;
	}

	/**
	 * Builds the frame STX 0x02, version 0x01, packet number (high, low), data length (high, low),
	 * data, check byte, ETX. That is ulSendDataLen + 8 bytes in a 4096-byte buffer.
	 */
	private byte sendPacket(short sPackNo, byte[] pbSendData, int ulSendDataLen, byte bETX,int lTimeout)
	{
		Log.d("RKMS_Injection&Switch","1.0.5.0105--SentPack begin--");

		if (pbSendData == null)
			return 0x1;

		byte[] pbSentBuff = new byte[4096];

		int i = 0;

		pbSentBuff[i++] = 0x02;
		pbSentBuff[i++] = 0x01;

		pbSentBuff[i++] = (byte) (sPackNo / 256);
		pbSentBuff[i++] = (byte) (sPackNo % 256);

		pbSentBuff[i++] = (byte) (ulSendDataLen / 256);
		pbSentBuff[i++] = (byte) (ulSendDataLen % 256);
		// TL is the XOR of the two length bytes. The check byte combines it with the data XOR, so
		// the packet number and the 0x02 0x01 header are not covered.
		byte TL = (byte) (pbSentBuff[i - 2] ^ pbSentBuff[i - 1]);

		System.arraycopy(pbSendData, 0, pbSentBuff, i, ulSendDataLen);

		i += ulSendDataLen;
		pbSentBuff[i++] = (byte) (TL ^ xorChecksum(pbSendData, ulSendDataLen));
		pbSentBuff[i++] = bETX;
		if(sendData(pbSentBuff, i,lTimeout)!=0x00){
			Log.d("RKMS_Injection&Switch","1.0.5.0105--SentPack:send pack fail!");
			return 0x1;
		}
		return 0x0;
	}

	private byte sendMessage(byte[] pbSendData, int ulSendDataLen,int lTimeout)
	{
		Log.d("RKMS_Injection&Switch","1.0.5.0105--SentMSG begin--");
		short sPackNo = 1;
		byte bETX;
		int ulSendDataLenBak = ulSendDataLen;
		int ulSendLen = 0;
		int ulSendPos = 0;
		// Each packet carries at most 1016 data bytes. A 2500-byte message goes out as 1016 and
		// 1016 bytes with ETX 0x17, then 468 bytes with ETX 0x03, numbered 1, 2 and 3.
		byte[] pbSendDataBak = new byte[1016];
		byte nack;
		int retryTimes = 0;
		int loop;

		// Null or empty input returns -117, distinct from the 1 used for transport failures.
		if ((pbSendData == null) || (ulSendDataLen == 0))
			return -117;
		do {
			if (ulSendDataLenBak > 1016) {
				ulSendLen = 1016;
				bETX = 0x17;
			}
			else {
				ulSendLen = ulSendDataLenBak;
				bETX = 0x03;
			}
			System.arraycopy(pbSendData, ulSendPos, pbSendDataBak, 0, ulSendLen);
			loop = sendPacket(sPackNo, pbSendDataBak,ulSendLen, bETX,lTimeout);
			if (loop != 0x00){
				Log.d("RKMS_Injection&Switch","1.0.5.0105--SentMSG:send pack fail");
				return  0x1;
			}
			else {
				Log.d("RKMS_Injection&Switch","1.0.5.0105--SentMSG:send pack done");
				nack = receiveNack();
			}

			if (nack != 0x00) {
				// a NAK resends the same packet up to three times
				if (nack == 0x15 && retryTimes < 3) {
					Log.d("RKMS_Injection&Switch","1.0.5.0105--resend");
					retryTimes++;
					// continue in a do-while jumps to the loop test. The remaining length is
					// unchanged and nonzero, so the same chunk goes out again with the same packet
					// number.
					continue;
				}
				else{
					retryTimes = 0;
				}
				Log.d("RKMS_Injection&Switch","1.0.5.0105--SentMSG:recv nack fail");
				return 0x1;
			}
			else{
				Log.d("RKMS_Injection&Switch","1.0.5.0105--SentMSG:recv nack success");
			}

			// The retry count is per packet, so each new packet again gets up to three resends.
			retryTimes = 0;

			sPackNo++;
			ulSendDataLenBak -= ulSendLen;
			ulSendPos += ulSendLen;
		} while ((ulSendDataLenBak) != 0);

		return 0x00;
	}

	/**
	 * Sends the two-byte body 0x90 plus the flag as packet 1 with ETX 0x03, the shape receiveNack
	 * expects back. With flag 0x06 the bytes are 02 01 00 01 00 02 90 06 94 03.
	 */
	private byte sendNack(byte bETX,int lTimeout)
	{
		byte ret;
		byte[] psSendData = new byte[2048];
		int ulSendLen;
		Log.d("RKMS_Injection&Switch","1.0.5.0105--SentNACK begin--flag(0x06-ACK;0x15-NAK):"+Integer.toHexString(bETX));
		psSendData[0] = (byte) 0x90;
		psSendData[1] = bETX ;
		ulSendLen = 2;

		ret = sendPacket((short)1, psSendData, ulSendLen, (byte)0x3,lTimeout);
		if (ret != 0x00){
			Log.d("RKMS_Injection&Switch","1.0.5.0105--SentNACK:sent NACK fail!");
			return 0x1;
		}
		return 0x00;
	}

	private byte receivePacket(byte[] pbRecvData, int[] pulRecvDataLen, int lTimeout)
	{
		byte[] pbRecvBuff = new byte[4096];
		byte[] pbValue = new byte[1];
		byte bTL, pbRecvDataLen;
		Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack begin---");

		// Fields are read in wire order; any failed read or wrong STX or version byte aborts and
		// leaves the rest of the frame in the queue.
		if (receiveData(pbRecvBuff, 1,lTimeout) != 0x00 || (pbRecvBuff[0] != 0x02))
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:get STX fail");
			return 0x1;
		}
		if (receiveData(pbRecvBuff, 1,lTimeout) != 0x00 || (pbRecvBuff[0] != 0x01))
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:get version fail");
			return 0x1;
		}
		// The packet number is read but not checked.
		if (receiveData(pbRecvBuff, 2,lTimeout) != 0x00) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:get frame No fail");
			return 0x1;
		}

		if (receiveData(pbRecvBuff, 2,lTimeout) != 0x00) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:get data fiel length fail");
			return 0x1;
		}

		// The nibble sum rebuilds the low byte as unsigned, giving high*256 + low; for 0x03 0xF8
		// that is 768 + 8 + 240 = 1016. A high byte of 0x80 or more is negative in Java and yields
		// a negative length, which the next test rejects.
		pulRecvDataLen[0] = pbRecvBuff[0] * 256 + (pbRecvBuff[1] & 0x0F) + ((pbRecvBuff[1] >> 4) & 0x0F) * 16;
		if (pulRecvDataLen[0] < 0 || pulRecvDataLen[0] > pbRecvBuff.length
				|| pbRecvData == null || pulRecvDataLen[0] > pbRecvData.length) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:data fiel length is wrong");
			return 0x1;
		}

		// TL must be taken before the data read, because that read overwrites the same buffer from
		// index 0.
		bTL = (byte) (pbRecvBuff[0] ^ pbRecvBuff[1]);
		if (receiveData(pbRecvBuff, pulRecvDataLen[0],lTimeout) != 0x00) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:get data fiel fail");
			return 0x1;
		}
		pbRecvDataLen = (byte) (bTL ^ xorChecksum(pbRecvBuff, pulRecvDataLen[0]));
		if(receiveData(pbValue, 1,lTimeout) != 0x00 || (pbValue[0] != pbRecvDataLen)) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:lrc fail");
			return 0x1;
		}

		System.arraycopy(pbRecvBuff, 0, pbRecvData, 0, pulRecvDataLen[0]);
		if (receiveData(pbValue, 1,lTimeout) != 0x00) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:get etx fail");
			return 0x1;
		}
		// Kept in the field so receiveMessage and receiveNack can tell a final packet from a
		// continued one.
		etx = pbValue[0];
		if ((etx != 0x03)&&(etx != 0x17)) {
			etx = 0x00;
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvPack:etx is wrong!");
			return 0x1;
		}

		return 0x00;
	}

	/**
	 * Pulls Recvlen bytes one at a time from mDataQueue, passing lTimeout to each decrease call. A
	 * length of 0 reads nothing and returns 0.
	 */
	private byte receiveData(byte[] RecvBuf,int Recvlen, int lTimeout)
	{
		int i;
		String recv="";
		if((RecvBuf==null)||(RecvBuf.length<=0))
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvData:RecvBuf is null");
			return 0x01;
		}
		if((Recvlen<0)||(Recvlen>RecvBuf.length))
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvData:recvlen is wrong");
			return 0x01;
		}
		for(i=0;i<Recvlen;i++)
		{
			if (mDataQueue!= null) {
				RecvBuf[i] = mDataQueue.decrease(lTimeout).byteValue();
				recv += Integer.toHexString(RecvBuf[i] & 0xFF)+",";
			}
		}
		Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvData:the getting data:"+recv+"recvlen:"+Integer.toString(Recvlen));

		return 0x00;
	}

	/**
	 * Appends each packet's data to pbRecvData and acknowledges it with 0x06 under a fixed 10000
	 * ms timeout, looping until a packet ends with ETX 0x03. A failed packet returns 1 without
	 * sending a NAK, and data from earlier packets stays in the list.
	 */
	private byte receiveMessage(List<Byte> pbRecvData, int lTimeout)
	{
		Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvMSG begin--");
		byte bRet = 0;
		byte bNackFlag = 0x06;
		int[] ulRecvLen = new int[1];
		byte[] pbResponseData = new byte[4096];
		do {
			bRet = receivePacket(pbResponseData, ulRecvLen,lTimeout);
			if (bRet != 0x00) {
				Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvMSG:recieve MSG fail!");
				return 0x1;
			}
			for(int i = 0; i < ulRecvLen[0]; i++) {
				pbRecvData.add(pbResponseData[i]);
			}
			bRet = sendNack(bNackFlag,10000);
			if (bRet != 0x00){
				Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvMSG:sent NACK fail!");
				return 0x1;
			}
			else
				Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvMSG:send nack ok");
			if (etx == 0x03) {
				Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvMSG:done");
				bRet = 0x0;
				break;
			}
			etx = 0x00;
		} while (true);

		return bRet;
	}

	/**
	 * Waits for one packet under a fixed 10000 ms timeout. It must end with ETX 0x03, hold exactly
	 * 2 bytes and start with 0x90. The second byte decides the result: 0x06 returns 0, 0x15
	 * returns 0x15, and anything else returns 1.
	 */
	private byte receiveNack()
	{
		Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack begin----");
		byte bRet;
		byte[] pbResponseData = new byte[2048];
		int[] ulRecvLen = new int[1];

		bRet = 0x00;
		int lTimeout = 10000;
		bRet = receivePacket(pbResponseData, ulRecvLen,lTimeout);
		if (bRet != 0x00){
			Log.d("RKMS_Injection&Switch","1.0.5.0105--get NACK fail!");
			return 0x1;
		}
		Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:RecvNack success");
		if (etx != 0x03) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:the etx is wrong when recieve nack!");
			return 0x1;
		}
		etx = 0x00;
		Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:the etx is right when recieve nack!");
		if (ulRecvLen[0] != 2) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:the length of nack is wrong!");
			return 0x1;
		}
		Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:the length of nack is right!");
		if (pbResponseData[0] !=  (byte)0x90 ) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:the nack is wrong!");
			return 0x1;
		}
		Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:the nack is right!");
		if (pbResponseData[1] == 0x06){
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:ACK!");
			bRet = 0x00;
		}
		else if (pbResponseData[1] == 0x15){
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:NAK!");
			bRet = (byte) 0x15;
		}
		else{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--RecvNack:recieve error!");
			bRet = 0x01;
		}
		return bRet;
	}

	/**
	 * Appends the response to pbRecvData without clearing it first. Returns 0 on success, -117 for
	 * null or empty input, or 1 for any send or receive failure; bSend is reset on every return
	 * path.
	 */
	public byte SentRecvMSG(byte[] pbSentData, int ulDataLen, int lTimeout, List<Byte> pbRecvData) {

		Log.d("RKMS_Injection&Switch","1.0.5.0105--clear buffer");
		// Clearing before bSend is set drops leftovers from a previous exchange.
		mDataQueue.clear();
		Log.d("RKMS_Injection&Switch","1.0.5.0105--clear buffer end");

		bSend = true;

		Log.d("RKMS_Injection&Switch","1.0.5.0105--SentRecvMSG begin--len="+Integer.toString(ulDataLen));
		byte bRet = 0;

		bRet = sendMessage(pbSentData, ulDataLen,lTimeout);
		if(bRet != 0x00) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--SentRecvMSG sent data fail!");
			bSend = false;
			return bRet;
		}

		bRet = receiveMessage( pbRecvData,lTimeout);
		if(bRet != 0x00) {
			Log.d("RKMS_Injection&Switch","1.0.5.0105--SentRecvMSG:receive data fail!");
			bSend = false;
			return bRet;
		}

		bSend = false;
		return bRet;
	}

	/**
	 * Starts a download through mManager, which must already be assigned, and blocks with no time
	 * limit until onDownloadComplete or onDownloadError opens syncSignal. Returns 0 on completion;
	 * otherwise it returns the last stored error code cast to byte.
	 */
	public byte EA_UNSDownload(String upgradeFilePath) {
		Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_UNSDSownload begin----");
		downloadComplete = false;
		mManager.downLoad(upgradeFilePath, this);

		syncSignal.block();
		if(downloadComplete!=true)
		{
			Log.d("RKMS_Injection&Switch","1.0.5.0105--EA_UNSDSownload:UNS file download fail;"+"error code"+Integer.toString(downloadErrorCode));
			byte bRet=(byte)downloadErrorCode;
			syncSignal.close();
			return bRet;
		}
		syncSignal.close();
		return 0x00;
	}




	/**
	 * The same version string that prefixes the log messages.
	 */
	public static String getLibVersion() {

		return "1.0.5.0105";
	}

}
