package com.landicorp.robert.comm.link;

/**
 * Frame size and numbering shared by packing and unpacking.
 */
public interface IToolPackContext {
	void SetPackSize(int packSize);

	int GetPackSize();

	/**
	 * Brings back the starting frame size and numbering for a new message.
	 */
	void ResetContext();

	void SetPackNum(short packNum);

	short GetPackNum();
}
