/*
 * Runs the Bluetooth communication manager against a reader emulated by BluetoothReaderLink on a
 * shadowed, enabled adapter. One exchange gets a progress message and an echo, and a second
 * exchange is left unanswered so that it can be cancelled. The test then closes the device. The
 * try-with-resources block detaches the link when the test ends, even if it fails.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.stubs.bluetooth.BluetoothReaderLink;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    /**
     * Used both to attach the emulated reader and as the address passed to openDevice, so the two
     * must match.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private static final byte HOLD = 0x7F;

    @Test
    public void opensExchangesCancelsAndCloses() {
        // The shadowed default adapter must be enabled before the manager tries to connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the reader answers each command with one progress message and the command itself;
        // a command starting with HOLD gets no answer, so that it can be cancelled
        try (BluetoothReaderLink link = BluetoothReaderLink.attach(MAC, (command, replies) -> {
            if (command[0] != HOLD) {
                replies.progress(new byte[] {1});
                replies.reply(command);
            }
        })) {
            BluetoothManager.setTestBluetoothParameter(true, (short) 13); // no wait before connecting
            CommunicationManagerBase manager = CommunicationManagerBase.getInstance(
                    DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
            Recorder callback = new Recorder();

            assertEquals(0, manager.openDevice(MAC, callback, CommunicationMode.MODE_DUPLEX));
            assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x10, (byte) 0x20), 5000, callback));
            assertTrue(callback.await("sendOK"));
            assertTrue(callback.await("progress [1]"));
            // The echo of 0x10 and 0x20 prints as [16, 32].
            assertTrue(callback.await("receive [16, 32]"));

            // No answer comes back, so the exchange stays open after sendOK and cancelExchange has
            // something to cancel.
            assertEquals(0, manager.exchangeData(Arrays.asList(HOLD), 5000, callback));
            assertTrue(callback.await("sendOK"));
            assertEquals(0, manager.cancelExchange());
            // Matched by prefix only, so any message text after code 12 is accepted.
            assertTrue(callback.await("error 12"));

            manager.closeDevice();
            // After closeDevice the manager must report that it is no longer connected.
            assertFalse(manager.isConnected());
        }
    }
}
