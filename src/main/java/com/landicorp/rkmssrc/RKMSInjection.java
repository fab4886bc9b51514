/*
 * Runs a remote key injection session that relays data between a device, reached through
 * DataTransfer over a CommunicationManagerBase, and a server reached over a TCP socket.
 * InjectionJob drives the order: shakeHand gets the server ip and port from the device, openSocket
 * connects, and then three rounds run (PEDI once, PEDK repeated while remainLen is nonzero, and
 * PEDV once). In each round a prepare step fills sendBuffer with a bracketed "[TAGvalue;...]"
 * message from device replies, and sendToRkms sends it. A ReplyReader thread collects the answer
 * into recvBuffer and opens replyReady, and the matching second step reads tags with getTagValue
 * and forwards decoded data to the device. Each device command uses the 0x42 prefix, except the
 * 0x99 handshake, and a 10000 timeout; byte 1 of every reply is read as its status.
 */
package com.landicorp.rkmssrc;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.os.StrictMode;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

//V1.0.5.0105
public class RKMSInjection {
	private static final String TAG="RKMS_Injection&Switch";
	/**
	 * Opened by ReplyReader when a reply ending in ']' has arrived or a read failed; InjectionJob
	 * blocks on it for up to 120000 ms and closes it after each wait, so the next round starts
	 * closed.
	 */
	private ConditionVariable replyReady=new ConditionVariable();

	/**
	 * Volatile so the reader thread sees closeSocket setting it; each ReplyReader resets it to
	 * false when it starts.
	 */
	public volatile boolean mStop=false;
	private Socket socket=null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Outgoing server message; sendLength is the next free index. appendTlv writes without a
	 * bounds check, so a whole message must stay under 10240 bytes or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	private byte[] sendBuffer=new byte[10240];
	private int sendLength=0;
	/**
	 * Text accumulated by ReplyReader for the current round; InjectionJob clears it before each
	 * send so getTagValue only sees the newest reply.
	 */
	private String recvBuffer="";
	/**
	 * Device random saved by prepareKeys or prepareVerify and reused in the hash input built by
	 * processKeys2 or processVerify2; a device payload longer than these 10 bytes makes the
	 * arraycopy that saves it throw.
	 */
	private byte[] deviceRandom=new byte[10];
	private int deviceRandomLen=0;
	private DataTransfer dataTransfer=new DataTransfer();
	private String devGroupName="";
	private String ip="";
	private int port=0;
	/**
	 * KN value from the last PEDK reply; the key loop in InjectionJob repeats while it is nonzero.
	 */
	private int remainLen=0;
	
	/**
	 * Sends 0x99 0x30. When the status is zero, the bytes after the status are read as text
	 * "ip;port"; for example "host;1234" sets ip to "host" and port to 1234. The method returns 1
	 * if the send fails or the status is nonzero. A reply without ';' makes substring(0,-1) throw,
	 * and a non-numeric port makes parseInt throw.
	 */
	private byte shakeHand(){
		byte []oribuffer=new byte[2];
		List<Byte> ret=new ArrayList<Byte>();
		int result=0;
		String ipport="";
		
		Log.d(TAG,"1.0.5.0105--shake hand begin--");
		oribuffer[0]=(byte)0x99;
		oribuffer[1]=0x30;
		
		result=dataTransfer.SentRecvMSG(oribuffer, 2, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_ShakeHandhand:shake cmd sent fail");
			return 0x01;
		}
		if(ret.get(1).byteValue()!=0)
		{
			Log.d(TAG,"1.0.5.0105--EA_ShakeHandhand:hand shake fail!");
			return 0x01;
		}
		else 
		{
			for(int i=2;i<ret.size();i++)
			{
				// Each byte is cast to char with sign extension, so only ASCII bytes come out as
				// their usual characters.
				ipport+=(char)ret.get(i).byteValue();
			}
			int index=ipport.indexOf(";");
			ip=ipport.substring(0,index);
			port=Integer.parseInt(ipport.substring(index+1, ipport.length()));
			Log.d(TAG,"1.0.5.0105IP="+ip+"  Port="+ipport.substring(index+1, ipport.length()));
		}
		
		return 0x00;
	}
	/**
	 * Sends 0x42 0x00 followed by plen signature bytes, with 256 spare bytes allocated beyond
	 * plen. It returns 1 on a transport failure or a nonzero status, and 0 otherwise.
	 */
	private byte startVerifySign(byte [] p,int plen){
		byte []oribuffer=new byte[256+plen];
		List<Byte> ret=new ArrayList<Byte>();
		int result=0;
		int i=0;
		
		Log.d(TAG,"1.0.5.0105--EA_RKIStartVerifySign begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=0;
		i++;
		System.arraycopy(p, 0, oribuffer, i, plen);
		i+=plen;
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKIStartVerifySign:sent command fail");
			return 0x01;
		}
		if(ret.get(1).byteValue()!=0)
		{
			Log.d(TAG,"1.0.5.0105--EA_RKIStartVerifySign:verifysign fail!");
			return 0x01;
		}
		return 0x00;
	}
	
	
	/**
	 * Sends 0x42 0x0C. On status 0 the payload goes into p. plen[0] is set to the reply size minus
	 * the two header bytes even when the status is nonzero, and the status byte is returned.
	 */
	private byte getAlgorithmInfo(byte []p,int [] plen){
		byte []oribuffer=new byte[2];
		List<Byte> ret=new ArrayList<Byte>();
		int result=0;
		int i=0;
		byte [] temp=new byte[0x200];
		
		Log.d(TAG,"1.0.5.0105--EA_RKIGetAlgrithminfo begin--");
		
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=0x0C;
		i++;
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKIGetAlgrithminfo:sent command fail");
			return 0x01;
		}
		result=ret.get(1).byteValue();
		if(result==0)
		{
			// temp keeps the reply's own indexes, so the payload starts at temp[2]. The arraycopy
			// copies ret.size() bytes from there, which is two bytes beyond the payload, taken
			// from temp's zeros, so p needs ret.size() bytes of room.
			for(i=2;i<ret.size();i++)
			{
				temp[i]=ret.get(i).byteValue();
			}
			System.arraycopy(temp, 2, p, 0, ret.size());
		}
		plen[0]=ret.size()-2;
		return (byte)result;
	}
	
	
	/**
	 * Sends 0x42 0x03 with infolen, which selects the certificate: processPedi asks for 0x31 (sent
	 * as CC) and 0x30 (sent as CD). On status 0 the payload is copied to p from index 0.
	 */
	private byte getDeviceCert(byte infolen,byte []p,int []plen){
		byte []oribuffer=new byte[3];
		List<Byte> ret=new ArrayList<Byte>();
		int result=0;
		int i=0;
		
		Log.d(TAG,"1.0.5.0105--EA_RKIGetDeviceCert begin--");
		
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=0x03;
		i++;
		oribuffer[i]=(byte)infolen;
		i++;
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKIGetDeviceCert:devicecert fail");
			return 0x01;
		}
		result=ret.get(1).byteValue();
		if(result==0)
		{
			for(i=2;i<ret.size();i++)
			{
				p[i-2]=ret.get(i).byteValue();
			}
		}
		plen[0]=ret.size()-2;
		return (byte)result;
	}
	/**
	 * Sends 0x42 0x0A with a result code so the device learns the outcome of a step. The code is 0
	 * after an accepted server answer, or an error code when a tag is missing or wrong. It returns
	 * 1 on transport failure, otherwise the reply status.
	 */
	private byte sendRetCode(byte retCode){
		List<Byte> ret=new ArrayList<Byte>();
		byte []oribuffer=new byte[3];
		int result=0;
		int i=0;
		Log.d(TAG,"1.0.5.0105--EA_RKISendRetCode begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=(byte)0x0A;
		i++;
		oribuffer[i]=(byte)retCode;
		i++;
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKISendRetCode:sent return code fail");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		if(result==0)
		{
			Log.d(TAG,"1.0.5.0105--EA_RKISendRetCode:done");
			
		}
		return (byte)result;
	}
	
	/**
	 * Sends 0x42 0x04, type, pad, then the certificate bytes. processPedi2 passes type 0 for the
	 * CD certificate and type 1 for the CC certificate, with pad 0 both times.
	 */
	private byte sendRkmsCert(byte type,byte pad,byte []rkmsCert,int rkmsLen){
		List<Byte> ret=new ArrayList<Byte>();
		byte []oribuffer=new byte[256+rkmsLen];
		int result=0;
		int i=0;
		Log.d(TAG,"1.0.5.0105--EA_RKISendRKMSCert begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=(byte)0x04;
		i++;
		oribuffer[i]=type;
		i++;
		oribuffer[i]=pad;
		i++;
	
		System.arraycopy(rkmsCert, 0, oribuffer, i, rkmsLen);
		i+=rkmsLen;
		
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKISendRKMSCert: sent RKMS cert fail!");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		return (byte)result;
	}
	/**
	 * Sends 0x42 0x01, padMethod, hashType, then the data. processKeys2 passes hash type 3 and
	 * processVerify2 passes hash type 5, both with padMethod 0. The status byte is returned.
	 */
	private byte hashData(byte padMethod,byte hashType,byte []rkmsCert,int rkmsLen){
		List<Byte> ret=new ArrayList<Byte>();
		byte []oribuffer=new byte[256+rkmsLen];
		int result=0;
		int i=0;
		Log.d(TAG,"1.0.5.0105--EA_RKIHashData begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=(byte)0x01;
		i++;
		oribuffer[i]=padMethod;
		i++;
		oribuffer[i]=hashType;
		i++;
	
		System.arraycopy(rkmsCert, 0, oribuffer, i, rkmsLen);
		i+=rkmsLen;
		
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKIHashData: sent hash fail!");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		return (byte)result;
	}

	/**
	 * Sends 0x42 0x06 with infolen; both callers pass 4. On status 0 the random bytes are copied
	 * to p and their count is put in plen[0].
	 */
	private byte getDeviceRandom(byte infolen,byte []p,int []plen){
		byte []oribuffer=new byte[3];
		List<Byte> ret=new ArrayList<Byte>();
		int result=0;
		int i=0;
	
		Log.d(TAG,"1.0.5.0105--EA_RKIGetDeviceRandom begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=0x06;
		i++;
		oribuffer[i]=(byte)infolen;
		i++;
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKIGetDeviceRandom:get device random fail!");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		
		if(result==0)
		{
			for(i=2;i<ret.size();i++)
			{
				p[i-2]=ret.get(i).byteValue();
			}
		}
		plen[0]=ret.size()-2;
		return (byte)result;
	}

	/**
	 * Sends 0x42 0x07 with infolen; prepareKeys passes 2 and prepareVerify passes 4. The returned
	 * bytes are hex-encoded into the KA tag.
	 */
	private byte getSignData(byte infolen,byte []p,int []plen){
		byte []oribuffer=new byte[3];
		List<Byte> ret=new ArrayList<Byte>();
		int result=0;
		int i=0;
	
		Log.d(TAG,"1.0.5.0105--EA_RKIGetSignData begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=0x07;
		i++;
		oribuffer[i]=(byte)infolen;
		i++;
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKIGetSignData:get sign data fail");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		if(result==0){
			for(i=2;i<ret.size();i++){
				p[i-2]=ret.get(i).byteValue();
			}
		}
		plen[0]=ret.size()-2;
		return (byte)result;
	}
	/**
	 * Sends 0x42 0x08 followed by the bytes decoded from the server's AP tag.
	 */
	private byte sendEncTk(byte []p,int plen){
		List<Byte> ret=new ArrayList<Byte>();
		byte []oribuffer=new byte[256+plen];
		int result=0;
		int i=0;
		
		Log.d(TAG,"1.0.5.0105--EA_RKISendEncTK begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=(byte)0x08;
		i++;
		System.arraycopy(p, 0, oribuffer, i, plen);
		i+=plen;
		
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKISendEncTK:sent command fail!");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		return (byte)result;
	}
	/**
	 * Sends 0x42 0x09 followed by the bytes decoded from the server's KB tag.
	 */
	private byte sendEncKey(byte []p,int plen){
		List<Byte> ret=new ArrayList<Byte>();
		byte []oribuffer=new byte[256+plen];
		int result=0;
		int i=0;
		
		Log.d(TAG,"1.0.5.0105--EA_RKISendEnckey begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=(byte)0x09;
		i++;
		
		System.arraycopy(p, 0, oribuffer, i, plen);
		i+=plen;
		
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKISendEnckey:send enckey fail");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		return (byte)result;
	}
	

	/**
	 * Sends 0x42 0x0B followed by the server's RD bytes; both processPedi2 and processKeys2 use
	 * it.
	 */
	private byte sendRkmsRandom(byte []p,int plen){
		List<Byte> ret=new ArrayList<Byte>();
		byte []oribuffer=new byte[256+plen];
		int result=0;
		int i=0;
		Log.d(TAG,"1.0.5.0105--EA_RKISendRKMSRandom begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=(byte)0x0B;
		i++;
		System.arraycopy(p, 0, oribuffer, i, plen);
		i+=plen;
		
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKISendRKMSRandom:sent RD-RKMS fail");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		return (byte)result;
	}
	/**
	 * Sends 0x42 0x0D. The payload is hex-encoded by prepareVerify as the KV tag.
	 */
	private byte getKv(byte []p,int []plen){
		byte []oribuffer=new byte[2];
		List<Byte> ret=new ArrayList<Byte>();
		int result=0;
		int i=0;
		
		Log.d(TAG,"1.0.5.0105--EA_RKIGetKV begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=0x0D;
		i++;
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKIGetKV:get kv fail");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		if(result==0)
		{
			for(i=2;i<ret.size();i++)
			{
				p[i-2]=ret.get(i).byteValue();
			}
		}
		plen[0]=ret.size()-2;
		return (byte)result;
	}
	/**
	 * Sends 0x42 0x02. prepareKeys uses the first two payload bytes as the key count.
	 */
	private byte getKeyNum(byte []p,int []plen){
		byte []oribuffer=new byte[2];
		List<Byte> ret=new ArrayList<Byte>();
		int result=0;
		int i=0;
		
		Log.d(TAG,"1.0.5.0105--EA_RKIGetKeyNum begin--");
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=0x02;
		i++;
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKIGetKeyNum:get key num fail");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		if(result==0){
			for(i=2;i<ret.size();i++)
			{
				p[i-2]=ret.get(i).byteValue();
			}
		}
		plen[0]=ret.size()-2;
		return (byte)result;
	}
	/**
	 * Sends 0x42 0x0F 0x00, the last device command; processVerify2 issues it only after the
	 * signature check passes.
	 */
	private byte completeInject(){
		List<Byte> ret=new ArrayList<Byte>();
		byte []oribuffer=new byte[3];
		int result=0;
		int i=0;
		oribuffer[i]=0x42;
		i++;
		oribuffer[i]=0x0F;
		i++;
		oribuffer[i]=0x00;
		i++;
		
		result=dataTransfer.SentRecvMSG(oribuffer, i, 10000, ret);
		if(result!=0){
			Log.d(TAG,"1.0.5.0105--EA_RKICompleteInject:send CompleteInject command fail");
			return (byte)0x01;
		}
		result=ret.get(1).byteValue();
		return (byte)result;
	}
	//////////////////////////////////////////////////////////////////////////////////
	private byte processPedi(){
		// Builds the first server message "[AOPEDI;VS2;DG<group>;...]" and then walks the device's
		// algorithm info as one-byte type, one-byte length and value entries. Type 2 adds RG and
		// type 3 adds RF: "1" when the first value byte is 0x31, else "0". Type 3 also marks that
		// the RKMS method is present. After the entries, both device certificates are appended as
		// hex CC and CD, followed by CE1. It returns 0x82 if no type 3 entry was seen and 0x81 for
		// an unknown type or a zero length.
		String recvTag="";
		byte []p=new byte[2048];
		byte[] temp=new byte[512];
		int [] plen=new int[1];
		byte type=0;
		byte len=0;
		int i=0;
		byte algRet=0;
		byte ccret=0;
		boolean dorkmsFlag=false;
		
		// Resetting sendLength discards the previous round's message. The opening '[' pairs with
		// the ']' written at the end, the same bracket pair that ReplyReader waits for in the
		// reply.
		sendLength=0;
        sendBuffer[sendLength]='[';
        sendLength+=1;
        
        appendTlv("AO","PEDI");
        appendTlv("VS","2");
        
        algRet=getAlgorithmInfo(p,plen);
        if(algRet!=0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS:get Algrithm info fail!");
        	return algRet;
        }
        recvTag=devGroupName;
        appendTlv("DG",recvTag);

        // Example: p = 02 01 31 03 01 30 with plen 6 appends RG1, then RF0 and sets dorkmsFlag. At
        // i=6 fewer than two bytes remain, so the certificate branch runs.
        i=0;
        while(true)
        {
        	//get tlv
        	if(i+1<plen[0])
        	{
        		type=p[i];
        		i+=1;
        		len=p[i];
        		i+=1;
        	}
        	else 
        	{
        		if(dorkmsFlag==false)
        		{
        			Log.d(TAG,"1.0.5.0105--PEDIS:do not have RKMS cert return method");
        			return (byte)0x82;
        		}
        		//get Cert
        		ccret=getDeviceCert((byte)0x31,p,plen);//CC
        		if(ccret!=0)
        		{
        			Log.d(TAG,"1.0.5.0105--PEDIS:EA_RKIGetDeviceCert encrypt cert error!");
        			return ccret;
        		}
        		recvTag=bytesToHex(p,plen[0]);
        		appendTlv("CC",recvTag);//Cert result
        		recvTag="";
        		ccret=getDeviceCert((byte)0x30,p,plen);
        		if(ccret!=0)
        		{
        			Log.d(TAG,"1.0.5.0105--PEDIS:EA_RKIGetDeviceCert sign cert error!");
        			return ccret;
        		}
        		recvTag=bytesToHex(p,plen[0]);
        		appendTlv("CD",recvTag);//Cert result
        		appendTlv("CE","1");
        		break;
        	}
        	// Checks a single length against the whole payload size, not against the bytes left
        	// after i.
        	if(len>plen[0])
        	{
        		Log.d(TAG,"1.0.5.0105--PEDIS:TLV length error!");
        		return 0x01;
        	}
        	System.arraycopy(p, i, temp, 0, len);
        	i+=len;
        	
            switch(type)
            {
                case 1:
                    break;
                case 2:
                	Log.d("","");
                	if(temp[0]==0x31)
                	{
                		appendTlv("RG","1");
                	}
                	else
                	{
                		appendTlv("RG","0");
                	}
                	 
                    break;
                case 3:
                	 if(temp[0]==0x31)
                 	 {
                		 appendTlv("RF","1");
                 	 }
                	 else
                	 {
                		 appendTlv("RF","0");
                	 }
                    dorkmsFlag=true;
                	break;
                default:
                    len=0x00;
                    break;
            }
            // an unknown tag or an empty value ends the TLV parsing with an error
            if(len==0x00)
            {
            	Log.d(TAG,"1.0.5.0105--PEDIS:TLV Tag error");
            	return (byte)0x81;
            }
        }
        
        sendBuffer[sendLength]=']';
        sendLength+=1;
        return (byte)0x00;
	}
	/**
	 * Checks the server's PEDI answer and forwards its contents to the device. AO must be "PEDI";
	 * any other code id is reported with 1 and mapped through handleErrorResponse. AN must be "Y":
	 * "N" gives 73 and anything else gives 1. After sending retcode 0, the CD certificate, the CC
	 * certificate and the RD random go to the device in that order as decoded hex. Each missing or
	 * oversized tag is reported to the device with sendRetCode before returning.
	 */
	private byte processPedi2(){
		String recvTag="";
		byte []p=new byte[8192];
		
		byte ret=0;
		int [] plen=new int[1];
		int i=0;
		
		recvTag=getTagValue("AO");
        if(recvTag.length()==0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:can't get code id");
        	
        	// 71 sent to the device is the same value as the 0x47 returned.
        	ret=sendRetCode((byte)71);
        	return 0x47;
        }
        if(recvTag.compareTo("PEDI")!=0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:it's not PEDI");
        	
        	ret=sendRetCode((byte)0x01);
        	ret=handleErrorResponse(recvTag);
        	return ret;
        }
        recvTag=getTagValue("AN");
        if(recvTag.length()==0)
        {
        	ret=sendRetCode((byte)0x01);
        	Log.d(TAG,"1.0.5.0105--PEDIS2:can not get answer code");
        	return 0x01;
        }
        if(recvTag.compareTo("Y")!=0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:answer code is wrong");
        	if(recvTag.compareTo("N")==0)
        	{
        		ret=sendRetCode((byte)73);
        		return 73;
        	}
        	
        	ret=sendRetCode((byte)0x01);
        	return 0x01;
        }
        ///////////////////SND_RKI_RETURN////////////////////////////
        ret=sendRetCode((byte)0x00);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:send retcode fail");
        	return ret;
        }
        ///////////////////SND_RKMS_CERT(SIGN)///////////////////////
        recvTag=getTagValue("CD");
        
        if(recvTag.length()==0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:get RKMS(CD) sign cert fail");
        	ret=sendRetCode((byte)0x30);
        	return 0x30;
        }
        
        // Rejects hex whose decoded size exceeds p; for example 16385 characters decode to 8193
        // bytes, which is more than 8192.
        if(!hexFits(recvTag,p.length))
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:RKMS(CD) sign cert too long");
        	ret=sendRetCode((byte)0x01);
        	return 0x01;
        }
        hexToBytes(recvTag,p,plen);
        ret=sendRkmsCert((byte)0x00,(byte)0x00,p,plen[0]); //0x00==sign   padding method==0x0
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:send RKMS(CD) sign cert fail");
        	return ret;
        }
        //////////////////SND_RKMS_CERT(ENC)////////////////////////
        recvTag=getTagValue("CC");
        if(recvTag.length()==0)
        {
        	ret=sendRetCode((byte)0x31);
        	Log.d(TAG,"1.0.5.0105--PEDIS2:can not get encrypt cert");
        	return 0x31;
        }
        if(!hexFits(recvTag,p.length))
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:encrypt cert too long");
        	ret=sendRetCode((byte)0x01);
        	return 0x01;
        }
        hexToBytes(recvTag,p,plen);
        ret=sendRkmsCert((byte)0x01,(byte)0x00,p,plen[0]);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:sent RKMS cert fail");
        	return ret;
        }
        ////////////////SND_RKMS_RANDOM////////////////////////
        recvTag=getTagValue("RD");

        if(recvTag.length()==0)
        {
        	ret=sendRetCode((byte)0x32);
        	Log.d(TAG,"1.0.5.0105--PEDIS2:get random data fail");
        	return 0x32;
        }
        if(!hexFits(recvTag,p.length))
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:random data too long");
        	ret=sendRetCode((byte)0x01);
        	return 0x01;
        }
        hexToBytes(recvTag,p,plen);
        ret=sendRkmsRandom(p,plen[0]);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDIS2:send random data fail");
        	return ret;
        }
        return 0x00;
	}
	
	/**
	 * Builds "[AOPEDK;FC1;CE1;KN<n>;RD<hex>;KA<hex>;]" from three device queries: the key count, a
	 * device random and sign data. It returns the first nonzero device status, or 0.
	 */
	private byte prepareKeys(){
		byte []p=new byte[2048];
		int i=0;
		int[] plen=new int[1];
		byte ret=0;
		int kn=0;
		String sKnum="";
		
		sendLength=0;
        sendBuffer[sendLength]='[';
        sendLength+=1;
       
        appendTlv("AO","PEDK");
        appendTlv("FC","1");
        appendTlv("CE","1");
        
         ret=getKeyNum(p,plen);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDKS:get key num fail");
        	return ret;
        }
        // kn = p[0]*256 + p[1] read as unsigned through its two nibbles; for example p = 01 2C
        // gives 256 + 32 + 12 = 300. p[0] is used as a signed byte.
        kn=p[0]*16*16;
        kn+=((p[1]>>4)&0x0F)*16;
        kn+=p[1]&0x0F;
       
        
       
        appendTlv("KN",Integer.toString(kn));
        /////////////////////SND_DEV_RD///////////////////////////////
         ret=getDeviceRandom((byte)0x04,p,plen);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDKS:get dev RD fail");
        	return ret;
        }
        // The random is kept in deviceRandom because processKeys2 places it inside the data it
        // hashes after the server replies.
        deviceRandomLen=plen[0];
        System.arraycopy(p, 0, deviceRandom, 0, plen[0]);
        sKnum=bytesToHex(p,plen[0]);
        appendTlv("RD",sKnum);
        /////////////////GET_SIGNDATA/////////////
        sKnum="";
        ret=getSignData((byte)0x02,p,plen);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDKS:get sign data fail");
        	return ret;
        }
        sKnum=bytesToHex(p,plen[0]);
        appendTlv("KA",sKnum);
        
        sendBuffer[sendLength]=']';
        sendLength+=1;
    	return (byte)0x00; 
	}
	/**
	 * Checks the server's PEDK answer and injects one key batch. KN is stored in remainLen.
	 * signdata is assembled as the two KN bytes, 'Y', the AP+KB bytes, the device random, the
	 * server RD bytes and 0x01. The RD bytes are also sent to the device. signdata is then hashed
	 * with type 3, KA is verified as the signature, and finally AP is sent as the encrypted TK and
	 * KB as the encrypted key.
	 */
	private byte processKeys2(){
		byte ret=0;
		int plen=0;
		String sData="";
		String recvTag="";
		int [] p=new int[1];
		byte []signdata=new byte[8192];
		byte []temp=new byte[8192];
		int i=0,t=0;
		
		recvTag=getTagValue("AO");
        if(recvTag.length()==0)
        {//data is error
        	Log.d(TAG,"1.0.5.0105--PEDKS2:AO[cannot get code id]");
        	////////////SND_RKI_RETCODE////////////////////////
        	ret=sendRetCode((byte)71);
        	
        	return 71;
        }
        if(recvTag.compareTo("PEDK")!=0)
        {//codeid is error
        	Log.d(TAG,"1.0.5.0105--PEDKS2:PEDK[code id error]");
        	
        	ret=sendRetCode((byte)0x01);
        	ret=handleErrorResponse(recvTag);
        	return ret;
        }
        recvTag=getTagValue("KN");
        if(recvTag.length()==0)
        {//can not get KN term
        	Log.d(TAG,"1.0.5.0105--PEDKS2:PEDK[code id error]");
        	
        	ret=sendRetCode((byte)0x33);
        	return 0x33;
        }
        // A KN that is not a decimal integer makes parseInt throw NumberFormatException. The value
        // also sets remainLen, which ends the key loop in InjectionJob when it is 0.
        plen=Integer.parseInt(recvTag);
        remainLen=plen;
		Log.d(TAG,"1.0.5.0105--PEDKS2: RemainLen="+Integer.toString(plen));
        
        // KN is split in decimal, not binary: 42 gives 00 2A, and 250 gives 250/100=2 and
        // 250%100=50, that is 02 32.
        if(plen>-1&&plen<100)
        {
        	signdata[t]=0x00;
        	t++;
        	signdata[t]=(byte)(plen&0xff);
        	t++;
        }
        else
        {
        	signdata[t]=(byte)(plen/100);
        	t++;
        	plen=plen%100;
        	signdata[t]=(byte)(plen);
        	t++;
        }
        recvTag=getTagValue("AN");
        if(recvTag.length()==0)
        {//can not get code id AN
        	Log.d(TAG,"1.0.5.0105--PEDKS2:AN[cannot get answer code]");
        ////////////SND_RKI_RETCODE////////////////////////
	        ret=sendRetCode((byte)56);
	        return 56;
        }
        if(recvTag.compareTo("Y")!=0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDKS2:answer code is wrong");
        	if(recvTag.compareTo("N")==0)
        	{
        		ret=sendRetCode((byte)73);
        		return 73;
        	}
        	ret=sendRetCode((byte)0x01);
        	return 0x01;
        }
        signdata[t]='Y';
        t++;
	    ////////////SND_RKI_RETCODE////////////////////////
	    ret=sendRetCode((byte)0x00);
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:sent return code fail");
	    	return ret;
	    }
	    recvTag=getTagValue("AP");
	    if(recvTag.length()==0)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:AP[cannot get tr34block]");
	    	
	    	ret=sendRetCode((byte)0x34);
	    	return 0x34;
	    }
	    String tr34Block=recvTag;
	    // AP and KB hex are joined and decoded as one run, so AP needs an even length for KB's
	    // bytes to start on a byte boundary.
	    sData=sData+recvTag;
	    recvTag=getTagValue("KB");
	    if(recvTag.length()==0)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:KB[cannot get asn1kb]");
	    	
	    	ret=sendRetCode((byte)0x35);
	    	return 0x35;
	    }
	    String asn1Kb=recvTag;
	    sData=sData+recvTag;
	    Log.d(TAG,"1.0.5.0105--PEDKS2:KB="+recvTag);
	    /////////////VERIFYSIGN/////////////////////////////////////////
	    if(!hexFits(sData,signdata.length-t-deviceRandomLen-1))
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:AP/KB data too long");
	    	ret=sendRetCode((byte)0x01);
	    	return 0x01;
	    }
	    hexToBytes(sData,temp,p);
	    
	    System.arraycopy(temp, 0, signdata, t, p[0]);
	    t+=p[0];
	    
	    System.arraycopy(deviceRandom, 0, signdata, t, deviceRandomLen);
	    t+=deviceRandomLen;
	    ////////////////SND_RKMS_RANDOM////////////////////////
	    recvTag=getTagValue("RD");
	    if(recvTag.length()==0)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:RD[cannot not get padding method]");
	    	ret=sendRetCode((byte)50);
	    	
	    	return 50;
	    }
	    // One byte is held back for the trailing 0x01 written after RD.
	    if(!hexFits(recvTag,signdata.length-t-1))
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:RD data too long");
	    	ret=sendRetCode((byte)0x01);
	    	return 0x01;
	    }
	    hexToBytes(recvTag,temp,p);
	    ret=sendRkmsRandom(temp,p[0]);
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:sent RKMS Random fail");
	    	return ret;
	    }
	    
	    // The RD bytes follow the device random, giving the order KN, 'Y', AP+KB, device RD,
	    // server RD, 0x01 that the hash covers.
	    System.arraycopy(temp, 0, signdata, t, p[0]);
	    t+=p[0];
	    recvTag=getTagValue("CE");
	    if(recvTag.length()==0)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:CE[cannot get padding method]");
	    	ret=sendRetCode((byte)0x36);
	    	
	    	return 0x36;
	    }
	    
	    signdata[t]=0x01;
	    t+=1;
	    /////////////HASHDATA/////////////////////////////////
	    ret=hashData((byte)0x00,(byte)0x03,signdata,t);
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:sent HASH fail");
	    	
	    	return ret;
	    }
	    ///////////////VERIFYSIGN/////////////////////////////////////////
	    recvTag=getTagValue("KA");
	    if(recvTag.length()==0)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:get sign data fail");
	    	ret=sendRetCode((byte)0x37);
	    	
	    	return 0x37;
	    }
	    if(!hexFits(recvTag,temp.length))
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:KA data too long");
	    	ret=sendRetCode((byte)0x01);
	    	return 0x01;
	    }
	    hexToBytes(recvTag,temp,p);
	    ret=startVerifySign(temp,p[0]);
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:KA[verifysign fail]");
	    	
	    	return ret;
	    }
	    ///////////////Send_EncTK///////////////////////////////////////////
	    hexToBytes(tr34Block,temp,p);
	    ret=sendEncTk(temp,p[0]);
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:sent EncTK fail");
	    	
	    	return ret;
	    }
	    ///////////////SEND_ENCKEY/////////////////////////////////////////
	    hexToBytes(asn1Kb,temp,p);
	    ret=sendEncKey(temp,p[0]);
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDKS2:sent Enckey fail");
	    	
	    	return ret;
	    }
		return 0x00;
	}
	
	
	/**
	 * Builds "[AOPEDV;CE1;RD<hex>;KV<hex>;KA<hex>;]". A fresh device random replaces the one from
	 * the key rounds so that processVerify2 hashes the new value.
	 */
	private byte prepareVerify(){
		byte []p=new byte[2048];
		int i=0;
		int[] plen=new int[1];
		byte ret=0;
		String sKnum="";
		
		sendLength=0;
        sendBuffer[sendLength]='[';
        sendLength+=1;
       
        appendTlv("AO","PEDV");
        appendTlv("CE","1");
        
        ret=getDeviceRandom((byte)0x04,p,plen);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDVS:get dev RD fail");
        	return ret;
        }
        deviceRandomLen=plen[0];
        System.arraycopy(p, 0, deviceRandom, 0, plen[0]);
        sKnum=bytesToHex(p,plen[0]);
        appendTlv("RD",sKnum);
        
        sKnum="";
        ret=getKv(p,plen);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDVS:get KV fail!");
        	return ret;
        }
        sKnum=bytesToHex(p,plen[0]);
        appendTlv("KV",sKnum);
        
        /////////////////GET_SIGNDATA/////////////
        sKnum="";
        ret=getSignData((byte)0x04,p,plen);
        if(ret!=0x00)
        {
        	Log.d(TAG,"1.0.5.0105--PEDVS:get sign data fail");
        	return ret;
        }
        sKnum=bytesToHex(p,plen[0]);
        appendTlv("KA",sKnum);
        
        sendBuffer[sendLength]=']';
        sendLength+=1;

    	return 0x00; 
	}
	/**
	 * Checks the server's PEDV answer and completes the session. AO must be "PEDV" and BB must be
	 * "Y", with the same "N"→73 and other→1 handling as the other second steps. hashSource is 'Y',
	 * device random, server RD, 0x01. It is hashed with type 5, the KA signature is verified, and
	 * completeInject runs only after all of these pass.
	 */
	private byte processVerify2(){
		byte ret=0;
		String recvTag="";
		byte []hashSource=new byte[1024];
		byte []temp=new byte[2048];
		int [] p=new int[1];
		int t=0;
		recvTag=getTagValue("AO");
        if(recvTag.length()==0)
        {
        	ret=sendRetCode((byte)71);
        	Log.d(TAG,"1.0.5.0105--PEDVS2:cannot get code id");
        	return 71;
        }
        if(recvTag.compareTo("PEDV")!=0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDVS2:cod id is not PEDV");
        	
        	ret=sendRetCode((byte)0x01);
        	ret=handleErrorResponse(recvTag);
        	return ret;
        }
        
        recvTag=getTagValue("BB");
        
        if(recvTag.length()==0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDVS2:cannot get return code");
        	ret=sendRetCode((byte)57);
        	
        	return 57;
        }
        if(recvTag.compareTo("Y")!=0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDVS2:answer code is error!");
        	if(recvTag.compareTo("N")==0)
        	{
        		ret=sendRetCode((byte)73);
        		return 73;
        	}
        	
        	ret=sendRetCode((byte)0x01);
        	return 0x01;
        }
        // The 'Y' is placed at the front of the hashed data, just as processKeys2 places 'Y' after
        // the KN bytes.
        hashSource[t]='Y';
        t+=1;
	    ////////////SND_RKI_RETCODE////////////////////////
	    ret=sendRetCode((byte)0x00);
	    //////////////////////////////////////////////////
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDVS2:send return code fail");
	    	return ret;
	    }
	    System.arraycopy(deviceRandom, 0, hashSource, t, deviceRandomLen);
	    t+=deviceRandomLen;
	    recvTag=getTagValue("RD");
	    if(recvTag.length()==0)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDVS2:get RKMS RD fail");
	    	
	    	ret=sendRetCode((byte)50);
	    	
	    	return 50;
	    }
		// The capacity holds back one byte for the 0x01 that follows RD; hashSource is only 1024
		// bytes.
		if(!hexFits(recvTag,hashSource.length-t-1))
		{
			Log.d(TAG,"1.0.5.0105--PEDVS2:RKMS RD too long");
			ret=sendRetCode((byte)0x01);
			return 0x01;
		}
		hexToBytes(recvTag,temp,p);
		System.arraycopy(temp, 0, hashSource, t, p[0]);
	    t+=p[0];
        recvTag=getTagValue("CE");
        if(recvTag.length()==0)
        {
        	Log.d(TAG,"1.0.5.0105--PEDVS2:CE[cannot get padding method]");
        	ret=sendRetCode((byte)0x36);
        	
        	return 0x36;
        }
        hashSource[t]=0x01;
        t+=1;
	    ///////////HASH////////////////////////////////////
	    ret=hashData((byte)0x00,(byte)0x05,hashSource,t);
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDVS2:send RKIHashData fail");
	    	
	    	return ret;
	    }
	    ///////////////VERIFYSIGN/////////////////////////////////////////
	    recvTag=getTagValue("KA");
	    if(recvTag.length()==0)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDVS2:get sign data fail");
	    	ret=sendRetCode((byte)0x37);
	    	
	    	return 0x37;
	    }
	    if(!hexFits(recvTag,temp.length))
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDVS2:sign data too long");
	    	ret=sendRetCode((byte)0x01);
	    	return 0x01;
	    }
	    hexToBytes(recvTag,temp,p);
	    ret=startVerifySign(temp,p[0]);
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDVS2:sent VerifySign fail");
	    	
	    	return ret;
	    }
	    ret=completeInject();
	    if(ret!=0x00)
	    {
	    	Log.d(TAG,"1.0.5.0105--PEDVS2:send CompleteInject command fail");
	    	return ret;
	    }
		return 0x00;
	}
	///////////////////
	class ReplyReader extends Thread { 	
        /**
         * Polls the socket's input until mStop is set and appends each chunk to recvBuffer as one
         * char per byte. It stops once the accumulated text ends with ']', or when a read throws;
         * in both cases it opens replyReady so the waiting InjectionJob continues. The stream is
         * captured at start, and the in==inputStream check keeps a reader of a closed socket from
         * releasing a later wait.
         */
        @Override
        public void run()
        {
        	byte[] bytes=null;
	    	int count=0;
	    	StringBuilder sb=null;
	    	int i=0;
	    
	    	InputStream in=inputStream;
	    	// Reset here because closeSocket leaves mStop true, and a new session's reader must
	    	// loop.
	    	mStop=false;
	    	// Closing first makes sure the caller's block waits for this reply and not for an
	    	// earlier signal.
	    	replyReady.close();
	    	if(in==null)
	    		return;
	    	while(!mStop){
	    		try {
	    			// With no bytes available the loop spins straight back, without sleeping,
	    			// until data arrives or mStop is set.
	    			if(in.available()==0)
	    				continue;
		    		bytes=new byte[3072];
					count=in.read(bytes, 0, bytes.length);
					Log.d(TAG,"1.0.5.0105--ReadfromRKMS:read from stream success1:"+Integer.toString(count));
		    		if(count<=0)
		    			continue;
		    		sb=new StringBuilder();
					for(i=0;i<count;i++)
						sb.append((char)(bytes[i]));
					recvBuffer+=sb.toString();
					Log.d(TAG,"1.0.5.0105--ReadfromRKMS:read from stream success2:"+sb.toString());
					// The reply counts as complete only when the text collected so far ends with
					// ']'; a ']' in the middle of a chunk does not end the read.
					if(recvBuffer.charAt(recvBuffer.length()-1)==']')
					{
						if(!mStop&&in==inputStream)
							replyReady.open();
						break;
					}
				} catch (IOException e) {
					Log.d(TAG,"1.0.5.0105--ReadfromRKMS:"+e.getMessage());
					e.printStackTrace();
					if(!mStop&&in==inputStream)
						replyReady.open();
					break;
				}
	        }
        }
	}
	/**
	 * Installs a StrictMode thread policy that only logs disk and network use, replacing the
	 * calling thread's current policy, so the socket work here is logged rather than rejected. It
	 * connects to the ip and port from shakeHand and keeps both streams in fields. It returns 1 on
	 * an unknown host or any IOException.
	 */
	@SuppressLint("NewApi")
	private byte openSocket(){
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		
		try {
			InetAddress serverAddr = InetAddress.getByName(ip);
			socket = new Socket(serverAddr, port);
			Log.d(TAG,"1.0.5.0105--openSocket:socket open success");
			outputStream = socket.getOutputStream();
			Log.d(TAG,"1.0.5.0105--openSocket:get outputstream success");
			inputStream = socket.getInputStream();
			Log.d(TAG,"1.0.5.0105--openSocket:get inputstream success");
		} catch (UnknownHostException e) {
			Log.d(TAG,"1.0.5.0105--openSocket:error!");
			e.printStackTrace();
			return (byte)0x01;
		} catch (IOException e) {
			Log.d(TAG,"1.0.5.0105--openSocket IOException:"+e.getMessage());
			e.printStackTrace();
			return (byte)0x01;
		}
		return 0x00;
	}
	/**
	 * Writes data in chunks of at most 4096 bytes and flushes after each; for example len 10000
	 * goes out as 4096, 4096 and 1808. It returns 1 if a write or flush throws.
	 */
	private byte sendToRkms(byte []data,int len){
		int count=0;
		byte[] temp;
		int i=0;
		
		try {
			while(len!=0){
				temp=new byte[4096];
				if(len>4096)
					count=4096;
				else 
					count=len;
				System.arraycopy(data, i, temp, 0, count);
				i+=count;
				// Only used for the log line; it decodes the whole 4096-byte chunk, including
				// bytes beyond count.
				String s=new String(temp);
				outputStream.write(temp,0,count);
				Log.d(TAG,"1.0.5.0105--Send2RKMS:write data to stream success:"+s);
				outputStream.flush();
				Log.d(TAG,"1.0.5.0105--Send2RKMS:flush stream success");
				len-=count;
			}
		} catch (IOException e) {
			Log.d(TAG,"1.0.5.0105--Send2RKMS:an error occurs while writing to this stream");
			Log.d(TAG,"1.0.5.0105--Send2RKMS:"+e.getMessage());
			e.printStackTrace();
			
			return 0x01;
		}
		return 0x00;
	}
	/**
	 * Setting mStop ends any reader loop. Nulling inputStream also makes an old reader's
	 * in==inputStream check fail. If a close throws, the remaining closes and the nulling are
	 * skipped.
	 */
	private void closeSocket(){
		try {
			mStop=true;
			inputStream.close();
			outputStream.close();
			socket.close();
			socket=null;
			inputStream=null;
			outputStream=null;
			Log.d(TAG,"1.0.5.0105--colseSocket:close socket success");
		} catch (IOException e) {
			Log.d(TAG,"1.0.5.0105--colseSocket:close socket fail"+e.getMessage());
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Emits two uppercase hex digits per byte, high nibble first, for the first pos bytes; for
	 * example 0x3A gives "3A" and pos 0 gives "".
	 */
	private String bytesToHex(byte []p,int pos){
    	String result="";
    	
    	for(int i=0;i<pos;i++){    		
    		switch((p[i]>>4)&0x0F)
    		{
	    		case 0:
	    			result+='0';
	    			break;
	    		case 1:
	    			result+='1';
	    			break;
	    		case 2:
	    			result+='2';
	    			break;
	    		case 3:
	    			result+='3';
	    			break;
	    		case 4:
	    			result+='4';
	    			break;
	    		case 5:
	    			result+='5';
	    			break;
	    		case 6:
	    			result+='6';
	    			break;
	    		case 7:
	    			result+='7';
	    			break;
	    		case 8:
	    			result+='8';
	    			break;
	    		case 9:
	    			result+='9';
	    			break;
	    		case 10:
	    			result+='A';
	    			break;
	    		case 11:
	    			result+='B';
	    			break;
	    		case 12:
	    			result+='C';
	    			break;
	    		case 13:
	    			result+='D';
	    			break;
	    		case 14:
	    			result+='E';
	    			break;
	    		case 15:
	    			result+='F';
	    			break;
    		}
    		switch(p[i]&0x0F)
    		{
	       	   	case 0:
	    			result+='0';
	    			break;
	    		case 1:
	    			result+='1';
	    			break;
	    		case 2:
	    			result+='2';
	    			break;
	    		case 3:
	    			result+='3';
	    			break;
	    		case 4:
	    			result+='4';
	    			break;
	    		case 5:
	    			result+='5';
	    			break;
	    		case 6:
	    			result+='6';
	    			break;
	    		case 7:
	    			result+='7';
	    			break;
	    		case 8:
	    			result+='8';
	    			break;
	    		case 9:
	    			result+='9';
	    			break;
	    		case 10:
	    			result+='A';
	    			break;
	    		case 11:
	    			result+='B';
	    			break;
	    		case 12:
	    			result+='C';
	    			break;
	    		case 13:
	    			result+='D';
	    			break;
	    		case 14:
	    			result+='E';
	    			break;
	    		case 15:
	    			result+='F';
	    			break;
    		}
    	}
    	return result;
    }
	/**
	 * Rounds odd lengths up: 5 characters need 3 bytes, so the check is 3 <= capacity.
	 */
	private boolean hexFits(String hex,int capacity){
		return (hex.length()+1)/2<=capacity;
	}
	/**
	 * Decodes two characters per byte and stores the count in pos[0]. Only digits and uppercase
	 * A–F match a case; any other character writes nothing for that nibble. With an odd count, the
	 * last character is written as a high nibble but not counted, so "ABC" writes AB C0 and sets
	 * pos[0] to 1.
	 */
	private void hexToBytes(String hex,byte []p,int [] pos){
    	char c;
    	int result=0;
    	
    	for(int i=0;i<hex.length();i++){
    		c=hex.charAt(i);
    		switch(c){
    			case '0':
    				p[result]=0x00;
    				break;
    			case '1':
    				p[result]=0x10;
    				break;
    			case '2':
    				p[result]=0x20;
    				break;
    			case '3':
    				p[result]=0x30;
    				break;
    			case '4':
    				p[result]=0x40;
    				break;
    			case '5':
    				p[result]=0x50;
    				break;
    			case '6':
    				p[result]=0x60;
    				break;
    			case '7':
    				p[result]=0x70;
    				break;
    			case '8':
    				p[result]=(byte)0x80;
    				break;
    			case '9':
    				p[result]=(byte)0x90;
    				break;
    			case 'A':
    				p[result]=(byte)0xA0;
    				break;
    			case 'B':
    				p[result]=(byte)0xB0;
    				break;
    			case 'C':
    				p[result]=(byte)0xC0;
    				break;
    			case 'D':
    				p[result]=(byte)0xD0;
    				break;
    			case 'E':
    				p[result]=(byte)0xE0;
    				break;
    			case 'F':
    				p[result]=(byte)0xF0;
    				break;
    		}
    		// The index is advanced inside the body so that each loop pass consumes a character
    		// pair.
    		i+=1;
    		if(i==hex.length())
    			break;
    		c=hex.charAt(i);
    		switch(c){
    			case '0':
    				// Masking keeps the high nibble from the first character before the low nibble
    				// is ORed in.
    				p[result]&=0xF0;
    				break;
    			case '1':
    				p[result]&=0xF0;
    				p[result]|=0x01;
    				break;
    			case '2':
    				p[result]&=0xF0;
    				p[result]|=0x02;
    				break;
    			case '3':
    				p[result]&=0xF0;
    				p[result]|=0x03;
    				break;
    			case '4':
    				p[result]&=0xF0;
    				p[result]|=0x04;
    				break;
    			case '5':
    				p[result]&=0xF0;
    				p[result]|=0x05;
    				break;
    			case '6':
    				p[result]&=0xF0;
    				p[result]|=0x06;
    				break;
    			case '7':
    				p[result]&=0xF0;
    				p[result]|=0x07;
    				break;
    			case '8':
    				p[result]&=0xF0;
    				p[result]|=0x08;
    				break;
    			case '9':
    				p[result]&=0xF0;
    				p[result]|=0x09;
    				break;
    			case 'A':
    				p[result]&=0xF0;
    				p[result]|=0x0A;
    				break;
    			case 'B':
    				p[result]&=0xF0;
    				p[result]|=0x0B;
    				break;
    			case 'C':
    				p[result]&=0xF0;
    				p[result]|=0x0C;
    				break;
    			case 'D':
    				p[result]&=0xF0;
    				p[result]|=0x0D;
    				break;
    			case 'E':
    				p[result]&=0xF0;
    				p[result]|=0x0E;
    				break;
    			case 'F':
    				p[result]&=0xF0;
    				p[result]|=0x0F;
    				break;
    		}
    		result+=1;
    	}
    	pos[0]=result;
    	
    }
    /**
     * Tags are stored as NAMEvalue and ended by ';'. AO follows '[' directly, so it is searched
     * bare; every other tag is searched as ";NAME" so that it cannot match inside a value. The
     * first match wins. A missing tag, or a value without a closing ';', returns "". For example,
     * in "[AOPEDI;ANY;]" AO gives "PEDI" and AN gives "Y".
     */
    private String getTagValue(String tagname){
		int i=0;
		
		boolean find=false;
		if(tagname.compareTo("AO")==0)
			find=true;
		
    	int ie=0,r1=0;
    	String tagValue="";
	   	if(find==true)
    		ie=recvBuffer.indexOf(tagname);
    	else 
    		ie=recvBuffer.indexOf(";"+tagname);
	   	if(ie<0)
	   		return "";
    	if(find==true)
    		r1=ie+2;
    	else 
    		r1=ie+3;
    	i=r1;
    	while(i<recvBuffer.length())
    	{
    		if(recvBuffer.charAt(i)==';')
               break; 
    		
    		i+=1;
    	}
    	if(i==recvBuffer.length())
    		return "";
    	tagValue=recvBuffer.substring(r1, i);
    	return tagValue;
    }
    /**
     * Writes the two-character tag, the value and ';'. For example, ("AO","PEDI") appends
     * "AOPEDI;". Each char is cast to byte, keeping only its low 8 bits.
     */
    private void appendTlv(String tag,String val){
    	sendBuffer[sendLength]=(byte)tag.charAt(0);
    	sendLength+=1;
    	sendBuffer[sendLength]=(byte)tag.charAt(1);
    	sendLength+=1;
    	
    	for(int i=0;i<val.length();i++){
    		sendBuffer[sendLength]=(byte)val.charAt(i);
    		sendLength+=1;	
    	}
    	sendBuffer[sendLength]=';';
        sendLength+=1;
    }
    
   
    //*****************************************************************
    //**   Application API
    //**
    //************************************************************
    
    public static String getLibVersion()
	{
		return "1.0.5.0105";
	}
    
    /**
     * Runs the whole session and returns 0 on success or a byte error code. The codes are 0x43 for
     * an empty group name, 1 when mManager is missing or not connected, 66 when the socket fails,
     * 69, 72 or 74 when a PEDI, PEDK or PEDV send fails, and 70 when no reply arrives within
     * 120000 ms. Codes from the step methods are returned unchanged. After the device is set on
     * dataTransfer, every return first gives UiCallBack back to mManager, and every return after
     * the socket opens also closes it.
     */
    public byte InjectionJob(CommunicationManagerBase mManager,String DevGroupName,CommunicationCallBack UiCallBack)
    {
    	byte ret=0;
    	
    	if(DevGroupName==null||DevGroupName.length()==0){
			mManager.setCallBack(UiCallBack);
			return (byte)0x43;
    	}
    	devGroupName=DevGroupName;
    	if(mManager==null||!mManager.isConnected()){
			Log.d(TAG,"1.0.5.0105--InjectionJob:bluetooth is close;mManager == null");
			if(mManager!=null)
				mManager.setCallBack(UiCallBack);
			return (byte)0x01;
    	}
    	// All device commands in this class go through dataTransfer, so it must be set before
    	// shakeHand runs.
    	dataTransfer.mManager=mManager;
    	/////////////////////Shake hand//////////////
    	ret=shakeHand();
    	if(ret!=0)
    	{
    		Log.d(TAG,"1.0.5.0105--InjectionJob:shake hand fail!");
    		mManager.setCallBack(UiCallBack);
    		return ret;
    	}
    	Log.d(TAG,"1.0.5.0105--InjectionJob:shake hand success!");
    	////////////////////
    	if(openSocket()!=0){
    		Log.d(TAG,"1.0.5.0105--InjectionJob:InjectionJob:openSocket fail");
        	
        	mManager.setCallBack(UiCallBack);
        	return 66;
    	}
    	//////////////pedi/////////////////////////
    	ret=processPedi();
    	if(ret!=0x00)
    	{
    		closeSocket();
        	
    		Log.d(TAG,"1.0.5.0105--InjectionJob:get data from RP75X fail!");
    		mManager.setCallBack(UiCallBack);
    		return ret;
    	}
    	Log.d(TAG,"1.0.5.0105--InjectionJob:PEDIS:get data from RP75X success!");
    	//////////////send to rkms PEDIS2////////////
    	recvBuffer="";
    	// The reader starts before the send so no reply bytes are missed, and recvBuffer was
    	// cleared so leftovers from an earlier round cannot match a tag.
    	new Thread(new ReplyReader()).start();
    	ret=sendToRkms(sendBuffer,sendLength);
    	if(ret!=0x00)
    	{
    		closeSocket();
        	
    		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDIS send data to RKMS fail!");
    		// On a send failure the device is told with result code 1 before the job returns.
    		sendRetCode((byte)1);
    		mManager.setCallBack(UiCallBack);
    		return 69;
    	}
    	Log.d(TAG,"1.0.5.0105--InjectionJob:PEIDS send data to RKMS success!");
    	if(!replyReady.block(120000)){//must wait
    		replyReady.close();
    		closeSocket();
        	
    		Log.d(TAG,"1.0.5.0105--PEDIS recv from RKMS:data error!");
    		sendRetCode((byte)1);
    		mManager.setCallBack(UiCallBack);
    		return 70;
    	}
    	// Closing again makes the next round's block wait for its own reply.
    	replyReady.close();
    	Log.d(TAG,"1.0.5.0105--InjectionJob:read data from RKMS success!recvlen:"+Integer.toString(recvBuffer.length()));
    	//////////////send to PEDIS2/////////////////
    	ret=processPedi2();
    	if(ret!=0x00)
    	{
    		closeSocket();
        	
    		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDIS2 operation fail!");
    		mManager.setCallBack(UiCallBack);
    		return ret;
    	}
    	Log.d(TAG,"1.0.5.0105--InjectionJob:PEDIS2 operation success!");
    	/////////PEDKS/////////////////////////////////
    	remainLen=0;
    	do{
    		ret=prepareKeys();
        	if(ret!=0x00)
        	{
        		closeSocket();
        		
        		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDKS:get data from RP75X fail!");
        		mManager.setCallBack(UiCallBack);
        		return ret;
        	}
    	
    		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDKS:get data from RP75X success!");
    		//////////////send PEDKS data to RKMS/////////////////////////
    		recvBuffer="";
    		new Thread(new ReplyReader()).start();
    		
    		ret=sendToRkms(sendBuffer,sendLength);
    		if(ret!=0x00)
    		{
    			closeSocket();
    			Log.d(TAG,"1.0.5.0105--InjectionJob:PEDKS send data to RKMS fail!");
    			sendRetCode((byte)1);
    			mManager.setCallBack(UiCallBack);
    			return 72;
    		}
    		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDKS send data to RKMS success!");
    		if(!replyReady.block(120000)){//must wait
        		replyReady.close();
        		closeSocket();
            	
        		Log.d(TAG,"1.0.5.0105--PEDKS recv from RKMS:data error!");
        		sendRetCode((byte)1);
        		mManager.setCallBack(UiCallBack);
        		return 70;
        	}
    		replyReady.close();
    		Log.d(TAG,"1.0.5.0105--InjectionJob:read data from RKMS success!recvlen:"+Integer.toString(recvBuffer.length()));
    		/////////////PEDKS2////////////////////////////////////////
    		ret=processKeys2();
    		if(ret!=0x00)
    		{
    			closeSocket();
            	
    			Log.d(TAG,"1.0.5.0105--InjectionJob:PEDKS2:operation fail!");
    			mManager.setCallBack(UiCallBack);
    			return ret;
    		}
    		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDKS2:operation success!");
    	}while(remainLen!=0);
    	//////////////////////////////////PEDVS////////////////////////////
    	ret=prepareVerify();
    	if(ret!=0x00)
    	{
    		closeSocket();
        	
    		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDVS:get data from RP75X fail!");
    		mManager.setCallBack(UiCallBack);
    		return ret;
    	}
    	Log.d(TAG,"1.0.5.0105--InjectionJob:PEDV:get data from RP75X success!");
    	/////////////////////////////////////Send Pedvs data to rkms
    	recvBuffer="";
    	new Thread(new ReplyReader()).start();
    	ret=sendToRkms(sendBuffer,sendLength);
    	if(ret!=0x00)
    	{
    		closeSocket();
        	
    		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDVS send data to RKMS fail!");
    		sendRetCode((byte)1);
    		mManager.setCallBack(UiCallBack);
    		return 74;
    	}
    	Log.d(TAG,"1.0.5.0105--InjectionJob:PEDVS send data to RKMS success!");
    	//////////////////////////////PEDVS2/////////////////
		if(!replyReady.block(120000)){//must wait
    		replyReady.close();
    		closeSocket();
        	
    		Log.d(TAG,"1.0.5.0105--PEDVS recv from RKMS:data error!");
    		sendRetCode((byte)1);
    		mManager.setCallBack(UiCallBack);
    		return 70;
    	}
		replyReady.close();
		Log.d(TAG,"1.0.5.0105--InjectionJob:read data from RKMS success!recvlen:"+Integer.toString(recvBuffer.length()));
		///////////////////////
		ret=processVerify2();
		if(ret!=0x00)
    	{
    		closeSocket();
        	
    		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDVS2:send data to RP75X fail!");
    		mManager.setCallBack(UiCallBack);
    		return ret;
    	}
		Log.d(TAG,"1.0.5.0105--InjectionJob:PEDVS2:send data to RP75X success!");
		
    	// The socket is closed on success too, which also sets mStop for the last reader.
    	closeSocket();
        	
    	mManager.setCallBack(UiCallBack);
		return 0x00;	
    }
    
    /**
     * Only the "ERRO" code id is mapped, through the value of its AM tag. Any other unexpected
     * code id yields 1.
     */
    private byte handleErrorResponse(String ERROcodeid){
    	String tagName="";
    	
    	if(ERROcodeid.compareTo("ERRO")==0){//response "ERRO" error
			tagName="AM";
		}
		else 
			return (byte)0x01;
		return mapErrorCode(getTagValue(tagName));
    }
    /**
     * Maps two-digit error strings in the listed order to 0x50 through 0x74. For example, "13"
     * gives 0x57 and "65" gives 0x64. Strings not listed, including "", give 1.
     */
    private byte mapErrorCode(String errorcode){
    	if(errorcode.compareTo("01")==0){
    		return (byte)0x50;
    	}
    	if(errorcode.compareTo("02")==0){
    		return (byte)0x51;
    	}
    	if(errorcode.compareTo("03")==0){
    		return (byte)0x52;
    	}
    	if(errorcode.compareTo("04")==0){
    		return (byte)0x53;
    	}
    	if(errorcode.compareTo("06")==0){
    		return (byte)0x54;
    	}
    	if(errorcode.compareTo("08")==0){
    		return (byte)0x55;
    	}
    	if(errorcode.compareTo("09")==0){
    		return (byte)0x56;
    	}
    	if(errorcode.compareTo("13")==0){
    		return (byte)0x57;
    	}
    	if(errorcode.compareTo("14")==0){
    		return (byte)0x58;
    	}
    	if(errorcode.compareTo("19")==0){
    		return (byte)0x59;
    	}
    	if(errorcode.compareTo("34")==0){
    		return (byte)0x5A;
    	}
    	if(errorcode.compareTo("48")==0){
    		return (byte)0x5B;
    	}
    	if(errorcode.compareTo("52")==0){
    		return (byte)0x5C;
    	}
    	if(errorcode.compareTo("57")==0){
    		return (byte)0x5D;
    	}
    	if(errorcode.compareTo("58")==0){
    		return (byte)0x5E;
    	}
    	if(errorcode.compareTo("59")==0){
    		return (byte)0x5F;
    	}
    	if(errorcode.compareTo("60")==0){
    		return (byte)0x60;
    	}
    	if(errorcode.compareTo("61")==0){
    		return (byte)0x61;
    	}
    	if(errorcode.compareTo("62")==0){
    		return (byte)0x62;
    	}
    	if(errorcode.compareTo("63")==0){
    		return (byte)0x63;
    	}
    	if(errorcode.compareTo("65")==0){
    		return (byte)0x64;
    	}
    	if(errorcode.compareTo("66")==0){
    		return (byte)0x65;
    	}
    	if(errorcode.compareTo("67")==0){
    		return (byte)0x66;
    	}
    	if(errorcode.compareTo("68")==0){
    		return (byte)0x67;
    	}
    	if(errorcode.compareTo("70")==0){
    		return (byte)0x68;
    	}
    	if(errorcode.compareTo("71")==0){
    		return (byte)0x69;
    	}
    	if(errorcode.compareTo("72")==0){
    		return (byte)0x6A;
    	}
    	if(errorcode.compareTo("73")==0){
    		return (byte)0x6B;
    	}
    	if(errorcode.compareTo("74")==0){
    		return (byte)0x6C;
    	}
    	if(errorcode.compareTo("75")==0){
    		return (byte)0x6D;
    	}
    	if(errorcode.compareTo("76")==0){
    		return (byte)0x6E;
    	}
    	if(errorcode.compareTo("77")==0){
    		return (byte)0x6F;
    	}
    	if(errorcode.compareTo("78")==0){
    		return (byte)0x70;
    	}
    	if(errorcode.compareTo("79")==0){
    		return (byte)0x71;
    	}
    	if(errorcode.compareTo("80")==0){
    		return (byte)0x72;
    	}
    	if(errorcode.compareTo("81")==0){
    		return (byte)0x73;
    	}
    	if(errorcode.compareTo("82")==0){
    		return (byte)0x74;
    	}
    	return (byte)0x01;
    }
    /**
     * Port taken from the last successful shakeHand; it is 0 before one succeeds.
     */
    public int GetPort(){
		return port;
	}
	public String GetIP(){
		return ip;
	}
}
