/*
 * Stand-in: the USB cable to the stand-in reader. A Robolectric shadow of UsbDeviceConnection
 * (list it in @Config(shadows)); unlike the stock shadow, bulkTransfer goes by the endpoint's
 * direction: OUT hands the bytes to the reader behind UsbReaderLink, IN takes its replies and
 * times out like hardware. SET_LINE_CODING marks a CDC-ACM (TLV) session.
 */
package com.valnetia.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.landicorp.usb.parser.ParserThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderConnection {
	private static final int SET_LINE_CODING = 0x20;

	/** The device plugged in when the connection was opened. */
	private final UsbReaderLink.Link link = UsbReaderLink.current();

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		if (link == null || !link.attached) {
			return false;
		}
		link.reset(ParserThread.UsbMode.MODE_HID);
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		return true;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout) {
		if (!link.attached) {
			return -1;
		}
		if (request == SET_LINE_CODING) {
			link.reset(ParserThread.UsbMode.MODE_TLV);
		}
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			return link.hostWrites(buffer, offset, length);
		}
		return link.hostReads(buffer, offset, length, timeout);
	}
}
