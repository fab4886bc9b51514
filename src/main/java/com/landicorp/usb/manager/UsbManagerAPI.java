package com.landicorp.usb.manager;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.driver.usbDeviceDriver;
import com.landicorp.usb.parser.ParserThread;

import java.util.Map;

/**
 * Singleton over usbDeviceDriver. It builds the frames that go to the device; ParserThread reads
 * the same frames back.
 * <p>Frame: STX(0x02) | VERSION(0x01) | type | length hi | length lo | data | LRC | ETX(0x03),
 * with the LRC the XOR of VERSION through the last data byte. Types: 0x11 data, 0x12 progress,
 * 0x16 cancel.
 * <p>In TLV mode (CDC-ACM) frames go as they are. In HID mode each frame is cut into 64-byte
 * reports: report number (0 for the first report of a frame), count of frame bytes in this report
 * (1..62), the bytes, zero padding.
 */
public class UsbManagerAPI {
	public static final byte STX = 0x02;
	public static final byte VERSION = 0x01;
	public static final byte ETX = 0x03;
	public static final int HEADER_LENGTH = 5;
	public static final int MAX_DATA_LENGTH = 8192;
	public static final int REPORT_SIZE = 64;

	private static UsbManagerAPI instance = null;

	private usbDeviceDriver driver = null;
	private ParserThread parserThread = null;
	private ParserThread.UsbMode usbMode = ParserThread.UsbMode.MODE_HID;

	private UsbManagerAPI() {
	}

	/**
	 * The driver is fetched with the context on every call, so the latest context is used.
	 */
	public static synchronized UsbManagerAPI getInstance(Context context) {
		if (instance == null) {
			instance = new UsbManagerAPI();
		}
		instance.driver = usbDeviceDriver.getInstance(context);
		return instance;
	}

	/**
	 * @return device id to device name of the supported devices present
	 */
	public Map<String, String> StartDiscovery() {
		return driver.searchDevice();
	}

	/**
	 * Opens synchronously: HID with a plain open, TLV as a CDC-ACM device.
	 *
	 * @return 0, or the driver's negative code
	 */
	public synchronized int openDevice(UsbCallback callback, ParserThread.UsbMode mode) {
		driver.setCallback(callback);
		// The parser runs before the open, so bytes read right after the open already have a
		// consumer.
		ParserThread parser = new ParserThread(mode, callback);
		parser.start();
		// the driver hands the parser to its read thread during the open
		driver.setParserThread(parser);
		int ret = (mode == ParserThread.UsbMode.MODE_TLV) ? driver.openDeviceUSB_cdcAcm() : driver.openDeviceUSB();
		if (ret != 0) {
			Log.e("UsbManagerAPI", "openDevice: fail, ret=" + ret);
			// On failure parserThread and usbMode keep their earlier values, so writeDevice packs
			// as before.
			parser.cancel();
			return ret;
		}
		parserThread = parser;
		usbMode = mode;
		return 0;
	}

	/**
	 * Sends data as a type 0x11 frame in HID reports.
	 *
	 * @return bytes written, or negative on failure
	 */
	public int writeDevice_hid(byte[] data, int timeout) {
		// Always HID reports, whatever mode the device was opened in.
		byte[] buffer = pack(ParserThread.UsbMode.MODE_HID, (byte) 0x11, data.length, data);
		return driver.writeDevice_sync(buffer, buffer.length, timeout);
	}

	/**
	 * Sends a frame of the given type in the mode the device was opened in. data may be null when
	 * len is 0.
	 *
	 * @return bytes written, or negative on failure
	 */
	public int writeDevice(byte type, int len, byte[] data, int timeout) {
		// usbMode stays MODE_HID until an open succeeds.
		byte[] buffer = pack(usbMode, type, len, data);
		return driver.writeDevice_sync(buffer, buffer.length, timeout);
	}

	public synchronized int closeDevice() {
		if (parserThread != null) {
			parserThread.cancel();
			parserThread = null;
		}
		return driver.closeDeviceUSB();
	}

	/**
	 * Builds the bytes of one frame as they go on the wire in the given mode.
	 */
	public static byte[] pack(ParserThread.UsbMode mode, byte type, int len, byte[] data) {
		// Header 5 + data + LRC + ETX; len 10 gives a 17-byte frame.
		byte[] frame = new byte[HEADER_LENGTH + len + 2];
		frame[0] = STX;
		frame[1] = VERSION;
		frame[2] = type;
		// Length goes big-endian in 16 bits; only the low 16 bits of len are sent, and
		// ParserThread rejects any above MAX_DATA_LENGTH.
		frame[3] = (byte) (len >> 8);
		frame[4] = (byte) len;
		if (len > 0) {
			System.arraycopy(data, 0, frame, HEADER_LENGTH, len);
		}
		// STX is left out of the LRC; it covers index 1 up to the last data byte.
		frame[HEADER_LENGTH + len] = lrc(frame, 1, HEADER_LENGTH + len);
		frame[HEADER_LENGTH + len + 1] = ETX;
		if (mode == ParserThread.UsbMode.MODE_TLV) {
			return frame;
		}

		// 62 frame bytes per report after the number and count bytes. A 100-byte frame takes (100
		// + 61) / 62 = 2 reports carrying 62 and 38 bytes, in a 128-byte buffer.
		int perReport = REPORT_SIZE - 2;
		int reports = (frame.length + perReport - 1) / perReport;
		// The unused tail of the last report stays zero, which is the padding.
		byte[] buffer = new byte[reports * REPORT_SIZE];
		for (int i = 0; i < reports; i++) {
			int count = Math.min(perReport, frame.length - i * perReport);
			buffer[i * REPORT_SIZE] = (byte) i;
			buffer[i * REPORT_SIZE + 1] = (byte) count;
			System.arraycopy(frame, i * perReport, buffer, i * REPORT_SIZE + 2, count);
		}
		return buffer;
	}

	/**
	 * XOR of data[from] up to, not including, data[to].
	 */
	public static byte lrc(byte[] data, int from, int to) {
		// An empty range gives 0.
		byte lrc = 0;
		for (int i = from; i < to; i++) {
			lrc ^= data[i];
		}
		return lrc;
	}
}
