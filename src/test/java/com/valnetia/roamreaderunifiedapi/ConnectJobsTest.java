/*
 * Drives the MOBY8500 manager through connect and release cycles on Robolectric's Bluetooth stack.
 * ReaderRig supplies the attached device, the handler passed to initialize, and the status texts
 * that awaitStatus returns in order. Each cycle activates the device through the configuration
 * manager before initialize, and the rig's connect wraps that call. The second test makes a
 * socket's connect block and checks that stopInitialization ends the open with a disconnect and an
 * error.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY8500DeviceManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

    @Test
    public void connectsInEachInitializeFormAndReleases() throws Exception {
        DeviceManager manager = MOBY8500DeviceManager.getInstance();
        try (ReaderRig rig = new ReaderRig(manager)) {
            // Before activateDevice and initialize, the manager reports not ready and no transport
            // type; the checks after each connect are measured against this state.
            assertFalse(manager.isReady());
            assertEquals(CommunicationType.UNKNOWN, manager.getActiveCommunicationType());

            // activateDevice takes the device the rig has just attached and must accept it before
            // initialize can connect.
            assertTrue(manager.getConfigurationManager().activateDevice(rig.attachBluetooth()));
            rig.connect(() -> manager.initialize(ReaderRig.context(), rig));
            assertTrue(manager.isReady());
            assertEquals(CommunicationType.Bluetooth, manager.getActiveCommunicationType());
            assertEquals(ResponseCode.Success,
                    rig.call(manager.getConfigurationManager()::generateBeep).get(Parameter.ResponseCode));
            // release is given a callback here; polling the flag it sets makes the status check
            // below wait until the release has finished.
            AtomicBoolean done = new AtomicBoolean();
            manager.release(() -> done.set(true));
            ReaderRig.await(done::get);
            assertEquals("disconnected", rig.awaitStatus());
            assertFalse(manager.isReady());

            // Every cycle activates the device again, because the release above leaves the manager
            // unconnected.
            manager.getConfigurationManager().activateDevice(rig.attachBluetooth());
            rig.connect(() -> manager.initialize(ReaderRig.context(), true, rig));
            // The form of initialize with a boolean in the middle is paired with the synchronous
            // release, which returns true.
            assertTrue(manager.release());
            assertEquals("disconnected", rig.awaitStatus());

            manager.getConfigurationManager().activateDevice(rig.attachBluetooth());
            // The third form takes CalibrationParameters that wrap a Bluetooth CommParameter. This
            // last connection is not released here and stays open until the rig is closed.
            CommParameter noDelay = new CommParameter(new BluetoothCommParam((short) 13),
                    CommParameter.CommParamType.TYPE_BLUETOOTH);
            rig.connect(() -> manager.initialize(ReaderRig.context(), rig, new CalibrationParameters(noDelay)));
            assertEquals(CommunicationType.Bluetooth, manager.getActiveCommunicationType());
        }
    }

    @Test
    public void stopInitializationEndsAnOpenInProgress() throws Exception {
        DeviceManager manager = MOBY8500DeviceManager.getInstance();
        try (ReaderRig rig = new ReaderRig(manager)) {
            manager.getConfigurationManager().activateDevice(rig.attachBluetooth());
            // This socket goes to the rig's device address, and its connect is made to block, so
            // the manager's open stays in progress until something closes the socket.
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ReaderRig.MAC)
                    .createRfcommSocketToServiceRecord(UUID.randomUUID());
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.blockConnect();
            manager.initialize(ReaderRig.context(), true, rig);
            ReaderRig.await(socket::isConnected); // the host waits in connect()
            manager.stopInitialization(); // closes the socket, which ends the wait
            // Statuses come in order: first the disconnect, then the error text of the failed
            // open.
            assertEquals("disconnected", rig.awaitStatus());
            assertTrue(rig.awaitStatus().startsWith("error Landi OpenDevice Error::"));
            assertFalse(manager.isReady());
        }
    }
}
