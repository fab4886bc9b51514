/*
 * Splits outgoing data into numbered frames and joins received frames back into one payload,
 * checked by an XOR checksum over headers and data. PackData fills mPackList for sending, and
 * GetPackCount and GetPackByIndex read the frames back. AddPack checks received frames and appends
 * them, IsUnPack reports when the final frame (ETX 3) is stored, and UnPackData joins and clears
 * them. Both directions share mPackList and mPackNum: when packing, mPackNum is the next number to
 * assign, and when receiving it is the number of the last accepted frame. ResetContext clears
 * both.
 */
package com.landicorp.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

public class PackageTool implements IToolPack, IToolPackContext, IToolUnPack{

	protected List<CommPackage> mPackList = new ArrayList<CommPackage>();
	//有效数据空间
	protected int mPackSize = 256;
	/**
	 * Kept as a short. AddPack compares numbers by short subtraction, so a last number of 32767
	 * and an incoming -32768 differ by 1 and count as the next frame.
	 */
	protected short mPackNum = 0;
	
	public PackageTool() {
	}
	
	/**
	 * 指定包分包阈值
	 * @param packSize
	 */
	public PackageTool(int packSize) {
		SetPackSize(packSize);
	}

	/**
	 * 设置包分包阈值。
	 */
	@Override
	public void SetPackSize(int packSize){
		this.mPackSize = packSize;
	}
	
	/**
	 * 获取包分包阈值。
	 * @return
	 */
	@Override
	public int GetPackSize(){
		return mPackSize;
	}	
	
	/**
	 * 重设上下文，包括包的序号和包缓冲区。
	 */
	@Override
	public void ResetContext() {
		mPackList.clear();
		mPackNum = 0;
	}

	/**
	 * 强行设置包序号。
	 * @param packNum
	 */
	@Override
	public void SetPackNum(short packNum) {
		this.mPackNum = packNum;
	}

	/**
	 * 获取当前包序号。
	 * @return
	 */
	@Override
	public short GetPackNum() {
		return mPackNum;
	}
	
	/**
	 * @brief 计算包LRC。
	 * @param packList
	 * @return
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packList){
		byte lrc = 0;
		int packLen = 0;
		
		// An empty list yields an LRC of 0.
		if(packList.size() > 0){
			//加上第一个包
			short packNum = packList.get(0).getFrameNumber();
			lrc ^= packList.get(0).getFrameType();
			lrc ^= (byte)((packNum >> 8) & 0xFF);
			lrc ^= (byte)(packNum & 0xFF);
			
			// Every frame's data is XORed in, but only the first frame's type and number. The
			// summed length contributes only its low 16 bits.
			for (int i = 0; i < packList.size(); i++){
				packLen += packList.get(i).getFrameLength();
				lrc ^= CommPackage.CalcLRC(packList.get(i).getFrameData(), 0, packList.get(i).getFrameData().length);
			}
			//加上数据总长度
			lrc ^= (byte)((packLen >> 8) & 0xFF);
			lrc ^= (byte)(packLen & 0xFF);
		}
		
		return lrc;
	}
	
	/**
	 * @brief 用于计算头中包括结束包的数据LRC
	 * @param packList
	 * @return
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packList, CommPackage packETX){
		byte lrc = 0;
		int packLen = 0;
		short packNum = 0;
		int i = 0;
	
		//ETX package lrc
		packLen = packETX.getFrameLength();
		packNum = packETX.getFrameNumber();
		lrc ^= CommPackage.CalcLRC(packETX.getFrameData(), 0, packETX.getFrameData().length);
		
		//上次frame length == 0表示还没收到第一个包，不包括ETX的自己就计算LRC，无论如何本地LRC都不符合，则会启动ACK机制，进行重传
		if(packList.size() > 0){
			//加上第一个包
			packNum = packList.get(0).getFrameNumber();
			for (i = 0; i < packList.size(); i++){
				packLen += packList.get(i).getFrameLength();
				lrc ^= CommPackage.CalcLRC(packList.get(i).getFrameData(), 0, packList.get(i).getFrameData().length);
			}
		}
		
		//加上首包头和尾包头	
		lrc ^= packETX.getFrameType();
		// The type always comes from the ETX frame. The number is the first stored frame's, or the
		// ETX frame's own when nothing is stored, so a lone final frame is checked against its own
		// header.
		lrc ^= (byte)((packNum >> 8) & 0xFF);
		lrc ^= (byte)(packNum & 0xFF);	
		lrc ^= (byte)((packLen >> 8) & 0xFF);
		lrc ^= (byte)(packLen & 0xFF);
		
		return lrc;
	}
	
	/**
	 * Checksums one reply frame: the XOR of its type, number and length bytes, plus the data LRC
	 * over getFrameLength() bytes.
	 */
	protected byte CalcLRCForSingleFrame(CommPackage pack){
		byte lrc = 0;	
		
		lrc ^= pack.getFrameType();
		lrc ^= (byte)((pack.getFrameNumber() >> 8) & 0x00FF);
		lrc ^= (byte)(pack.getFrameNumber() & 0x00FF);	
		lrc ^= (byte)((pack.getFrameLength() >> 8) & 0x00FF);
		lrc ^= (byte)(pack.getFrameLength() & 0x00FF);
		
		lrc ^= CommPackage.CalcLRC(pack.getFrameData(), 0, pack.getFrameLength());	
		
		return lrc;
	}
	
	/**
	 * 分包。
	 * @param data 分包数据或要发送的数据。
	 * @return 分包个数。
	 */
	@Override
	public int PackData(byte packType, byte[] data){
		mPackList.clear();
		
		if(data != null){
			//计算总包数
			int packCount = (data.length + (mPackSize - 1)) / mPackSize;
			int contentEndIndex = packCount - 1;
			int lastLen = data.length % mPackSize;
			if(lastLen == 0){
				lastLen = mPackSize;
			}
			byte[] newData = null;
			
			for(int i = 0; i < contentEndIndex; i++){
				newData = new byte[mPackSize];
				System.arraycopy(data, i * mPackSize, newData, 0, mPackSize);
				CommPackage pack = new CommPackage(newData, packType, mPackNum, false);
				mPackList.add(pack);
				mPackNum++;
			}
			
			//最后一包特殊处理，结尾符为0x03（ETX)
			if(packCount > 0){
				newData = new byte[lastLen];
				System.arraycopy(data, (packCount-1) * mPackSize, newData, 0, lastLen);
				CommPackage pack = new CommPackage(newData, packType, mPackNum, true);
				mPackList.add(pack);
				mPackNum++;
				
				//计算LRC
				byte lrc = CalcLRCForPacks(mPackList);
				mPackList.get(mPackList.size() - 1).setFrameLRC(lrc);
			}
		}
		else{
			// Null data becomes a single final frame with no data, and mPackNum is not advanced.
			CommPackage pack = new CommPackage(null, packType, mPackNum, true);
			mPackList.add(pack);
		}
		
		return mPackList.size();
	}
	
	/**
	 * 获取包类表大小。
	 * @return
	 */
	@Override
	public int GetPackCount(){
		return mPackList.size();
	}
	
	/**
	 * 获取指定索引处的包。
	 * @param index
	 * @return
	 */
	@Override
	public CommPackage GetPackByIndex(int index){
		if(index < mPackList.size()){
			return mPackList.get(index);
		}
		
		return null;
	}
	
	/**
	 * 组包。
	 * @return 根据接收到的包组成的数据，组包可能会发生
	 */
	@Override
	public byte[] UnPackData(){		
		if(mPackList.size() <= 0 
			|| mPackList.get(mPackList.size() - 1).getETX() != 3){
			return null;
		}
		
		byte packType = mPackList.get(mPackList.size() - 1).getFrameType();
		// Types 65 and 78 are single-frame replies. Only the last frame is returned, as a copy,
		// and removed, so any earlier stored frames stay.
		if(65 == packType 
				|| 78 == packType){
			byte[] pData = mPackList.get(mPackList.size() - 1).getFrameData();
			if(pData != null){
				pData = pData.clone();
			}
            mPackList.remove(mPackList.size() - 1);

            return pData;
		}
		
		int totalLen = 0;
		//总长度 = 首包长度 * (包数 - 1) + 尾包长度
		totalLen = mPackList.get(0).getFrameLength() * (mPackList.size() - 1);
		totalLen += mPackList.get(mPackList.size() - 1).getFrameLength();
		byte[] data = new byte[totalLen];
		
		int copyPos = 0;
		int i = 0;
		for(i = 0; i < mPackList.size(); i++)
		{
			System.arraycopy(mPackList.get(i).getFrameData(), 0, data, copyPos, mPackList.get(i).getFrameData().length);
			copyPos += mPackList.get(i).getFrameData().length;
		}
		mPackList.clear();
		
		return data;
	}

	/**
	 * 加包。
	 * @param commPack
	 * @return 
	 */
	@Override
	public int AddPack(CommPackage commPack){
		// -10 marks an intermediate frame and passes on. Any other non-zero error is returned
		// unchanged.
		int err = commPack.GetLastError();
		if(0 != err 
				&& -10 != err){
			return err;
		}	
		
		short frameNum = commPack.getFrameNumber();
		// Difference from the last accepted number, as a short. 0 means a repeat of that frame and
		// ends in -11 below.
		frameNum = (short)(frameNum - mPackNum);
		
		// Type 80 discards the stored frames and forces a non-zero difference, so the frame is
		// taken whatever its number.
		if(commPack.getFrameType() == 80){
			mPackList.clear();
			frameNum = 1;
		}
		//针对性处理应答类 
		else if(commPack.getFrameType() == 65 
				|| commPack.getFrameType() == 78){	
			if(CalcLRCForSingleFrame(commPack) == commPack.getFrameLRC()){
				mPackList.add(commPack);
				return 0;
			}
			else{
				return -4;
			}
		}		
			
		if(frameNum != 0){
			if(mPackList.size() > 0){
				// While frames are stored, a gap in numbering (a difference other than 1) drops
				// the partial message and starts over from this frame.
				if(((short)(commPack.getFrameNumber() - mPackNum)) != 1){
					mPackList.clear();
				}
			}				
				
			//判断错误标记，ETX是否为结束，是否正常
			if(commPack.getETX() == 3 
					&& err == 0){
				//加上一个尾包判断包lrc是否正确
				if(CalcLRCForPacks(mPackList, commPack) == commPack.getFrameLRC()){
					//记录最后一包顺序号
					mPackNum = commPack.getFrameNumber();
					mPackList.add(commPack);
					return 0;
				}
				else{
					// A mismatch leaves mPackNum and the stored frames unchanged, so a resend of
					// the same final frame still differs by 1 and is checked again.
					return -4;
				}
			}
			else if (commPack.getETX() == 23 
					&& err == -10){
				//记录最后一包顺序号
				mPackNum = commPack.getFrameNumber();
				// Intermediate frames (ETX 23) are stored unchecked; only the final frame's LRC
				// covers them.
				mPackList.add(commPack);
				return -10;
			}
			else{
				// Any other pairing, such as ETX 3 with error -10, throws instead of returning a
				// code.
				throw new IllegalStateException("PackageTool:AddPack ETX state ["+commPack.getETX()+"] or CommPackage state ["+err+"] is wrong.");
			}				
		}
		
		return -11;
	}

	/**
	 * 加包。
	 * @param pack
	 * @return
	 */
	@Override
	public int AddPack(byte[] pack){
		return AddPack(new CommPackage(pack));
	}
	
	/**
	 * 是否组包完成。
	 * @return
	 */
	@Override
	public boolean IsUnPack(){
		if(mPackList.size() > 0 
				&& mPackList.get(mPackList.size() - 1).getETX() == 3){
			return true;
		}
		return false;
	}	
}
