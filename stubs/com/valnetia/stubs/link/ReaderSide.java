/*
 * Stand-in (test only): the reader behind a link stand-in. A link stand-in (e.g.
 * com.valnetia.stubs.bluetooth.BluetoothReaderLink) unwraps each command the host sends and hands
 * it to a ReaderSide; the ReaderSide answers through Replies, at once or later, from any thread.
 */
package com.valnetia.stubs.link;

public interface ReaderSide {

    /** One command from the host, as the host's exchangeData gave it. */
    void onCommand(byte[] command, Replies replies);

    /** The host cancelled the command in progress; the link has already confirmed the cancel. */
    default void onCancel() {
    }

    /** The way back to the host. */
    interface Replies {
        /** A progress message (on Bluetooth an 'M' frame): the host's onProgress. */
        void progress(byte[] message);

        /** The reply (on Bluetooth a 'D' frame): the host's onReceive. */
        void reply(byte[] data);
    }
}
