package com.landicorp.uns;

/**
 * The version record of one file in the reader, field by field as ASCII bytes.
 */
public class FILE_VersionInfo {
	/**
	 * Every field starts as an empty array rather than null, so an unfilled field reads as zero
	 * bytes.
	 */
	public byte[] ucPlatform = new byte[0];
	public byte[] ucSubPlatform = new byte[0];
	public byte[] ucFileType = new byte[0];
	public byte[] ucFileLevel = new byte[0];
	public byte[] Year = new byte[0];
	public byte[] Month = new byte[0];
	public byte[] Day = new byte[0];
	public byte[] ucVersion = new byte[0];
	public byte[] ucVerFlag = new byte[0];
	public byte[] ucMaintainerID = new byte[0];
	public byte[] ucDependVer = new byte[0];
	public byte[] ucFileSN = new byte[0];
}
