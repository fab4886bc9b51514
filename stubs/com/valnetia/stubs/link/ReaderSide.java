/*
 * Stand-in (test only): the reader behind a link stand-in. Every link stand-in (Bluetooth
 * com.valnetia.stubs.bluetooth.BluetoothReaderLink, USB com.valnetia.stubs.usb.UsbReaderLink, audio jack
 * com.valnetia.stubs.audio.AudioReaderLink) unwraps each command the host sends and hands it to a
 * ReaderSide; the ReaderSide answers through Output, at once or later, from any thread.
 * com.valnetia.stubs.reader.StandInReader is one.
 */
package com.valnetia.stubs.link;

public interface ReaderSide {

    /** One command from the host, as the host's exchangeData gave it. */
    void handle(byte[] command, Output out);

    /**
     * The host cancelled the command in progress; the link has already confirmed the cancel.
     * Returns false when nothing was waiting.
     */
    default boolean cancel() {
        return false;
    }

    /** The way back to the host. */
    interface Output {
        /** A progress message (on Bluetooth an 'M' frame): the host's onProgress. */
        void progress(byte[] message);

        /** The reply (on Bluetooth a 'D' frame): the host's onReceive. */
        void reply(byte[] reply);
    }
}
