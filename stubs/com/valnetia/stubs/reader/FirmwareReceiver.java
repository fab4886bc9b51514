/*
 * Stand-in (test only): the firmware-download side of the stand-in reader. From the host's 80
 * handshake to its end frame (or a suspend) a link stand-in hands every frame to it instead of
 * to the reader's command handler (takes()). It answers the new ("channel") download protocol
 * and keeps the package it received:
 *   80 -> 80 01;  30 43 (clear) -> 30 05;  70 crc(2) size(4) -> 70 00 00 FF FF (nothing held);
 *   06 46 10 04 (USB) -> 06 46 05;  06 42 -> 06 42;  data frames -> see Link;
 *   60 55 55 55 55 (end) -> 60 05;  FF FF FF FF 53 (suspend) -> 06 53.
 * A reader that only knows the old protocol (setNewProtocol(false)) leaves the 80 unanswered and
 * keeps nothing.
 */
package com.valnetia.stubs.reader;

import com.valnetia.stubs.link.ReaderSide;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class FirmwareReceiver implements ReaderSide {

    /** The host side the frames come from. */
    public enum Link {
        /**
         * The download class over USB: frames iHi iLo (80 | (L-1)>>8) (L-1) data XOR, each
         * answered 06 05 (06 15 when the XOR or the length is wrong).
         */
        USB,
        /** BluetoothManager's download: frames iHi iLo flag 00 data; the link's ACK is their only answer. */
        BLUETOOTH
    }

    private static final byte[] HANDSHAKE = {(byte) 0x80};
    private static final byte[] END = {0x60, 0x55, 0x55, 0x55, 0x55};
    private static final byte[] SUSPEND = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x53};

    private final Link link;
    private boolean newProtocol = true;
    private boolean downloading;
    private boolean started;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private byte[] firmware;
    private boolean suspended;

    public FirmwareReceiver(Link link) {
        this.link = link;
    }

    public synchronized FirmwareReceiver setNewProtocol(boolean newProtocol) {
        this.newProtocol = newProtocol;
        return this;
    }

    /** True for the download's handshake and for every frame while a download runs. */
    public synchronized boolean takes(byte[] command) {
        return downloading || Arrays.equals(command, HANDSHAKE);
    }

    /** One frame of the download; the answer, if any, goes to out. */
    @Override
    public void handle(byte[] command, Output out) {
        byte[] answer = answer(command);
        if (answer != null) {
            out.reply(answer);
        }
    }

    /** The package as received once the end frame came; null before that. */
    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /** True once the host suspended a download. */
    public synchronized boolean isSuspended() {
        return suspended;
    }

    private synchronized byte[] answer(byte[] c) {
        if (Arrays.equals(c, HANDSHAKE)) {
            downloading = true;
            started = false;
            return newProtocol ? bytes(0x80, 0x01) : null;
        }
        if (!newProtocol) {
            return null;
        }
        if (Arrays.equals(c, SUSPEND)) {
            downloading = false;
            suspended = true;
            return bytes(0x06, 0x53);
        }
        if (Arrays.equals(c, END)) {
            downloading = false;
            firmware = image.toByteArray();
            return bytes(0x60, 0x05);
        }
        if (!started) {
            switch (c[0]) {
                case 0x30:
                    return bytes(0x30, 0x05);
                case 0x70:
                    return bytes(0x70, 0x00, 0x00, 0xFF, 0xFF);
                case 0x06:
                    if (c[1] == 0x46) {
                        return bytes(0x06, 0x46, 0x05);
                    }
                    started = true;
                    image.reset();
                    return bytes(0x06, 0x42);
                default:
                    return null;
            }
        }
        if (link == Link.BLUETOOTH) {
            image.write(c, 4, c.length - 4);
            return null;
        }
        byte xor = 0;
        for (int i = 0; i < c.length - 1; i++) {
            xor ^= c[i];
        }
        if (xor != c[c.length - 1] || ((c[2] & 0x7F) << 8 | (c[3] & 0xFF)) != c.length - 1) {
            return bytes(0x06, 0x15);
        }
        image.write(c, 4, c.length - 5);
        return bytes(0x06, 0x05);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
