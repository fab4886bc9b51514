package com.landicorp.usb.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.landicorp.usb.parser.ParserThread;

/**
 * Reads the IN endpoint one packet at a time and hands what comes to the parser thread.
 */
public class ReadThread extends Thread {
	/**
	 * Each read waits at most this long, so cancel takes effect soon.
	 */
	private static final int READ_TIMEOUT = 100;

	private final UsbDeviceConnection connection;
	private final UsbEndpoint inEndpoint;
	private final ParserThread parserThread;
	private volatile boolean running = true;

	public ReadThread(UsbDeviceConnection connection, UsbEndpoint inEndpoint, ParserThread parserThread) {
		super("UsbReadThread");
		this.connection = connection;
		this.inEndpoint = inEndpoint;
		this.parserThread = parserThread;
	}

	@Override
	public void run() {
		// One buffer sized to a single packet is reused for every read; ParserThread.addData
		// copies the len bytes before the next read overwrites them.
		byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
		while (running) {
			int len = connection.bulkTransfer(inEndpoint, buffer, buffer.length, READ_TIMEOUT);
			// A negative result (timeout or error) is skipped, and the loop checks running again.
			if (len > 0) {
				parserThread.addData(buffer, len);
			}
		}
		Log.d("UsbReadThread", "read thread ends");
	}

	/**
	 * Stops the loop and waits for the read in progress, so the connection can be closed after.
	 */
	public void cancel() {
		running = false;
		interrupt();
		// On the read thread itself join() would never return, so there cancel only stops the
		// loop.
		if (Thread.currentThread() != this) {
			try {
				join();
			} catch (InterruptedException e) {
				// Keeps the interrupt visible to the caller of cancel.
				Thread.currentThread().interrupt();
			}
		}
	}
}
