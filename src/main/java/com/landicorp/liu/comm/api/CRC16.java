package com.landicorp.liu.comm.api;

/**
 * CRC-16 with polynomial 0x1021, initial value 0xFFFF, no reflection and no final XOR
 * (CRC-16/CCITT-FALSE). Used for the firmware package check and the download handshake.
 */
public class CRC16 {
	public short getCrc(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			// Each byte enters the top of the register, most significant bit first.
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				// Bits shifted past bit 15 are never masked off; they never reach the low 16 bits,
				// which the cast keeps.
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}
}
