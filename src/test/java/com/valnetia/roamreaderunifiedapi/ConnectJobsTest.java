package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY8500DeviceManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

    @Test
    public void connectsInEachInitializeFormAndReleases() throws Exception {
        DeviceManager manager = MOBY8500DeviceManager.getInstance();
        try (ReaderRig rig = new ReaderRig(manager)) {
            assertFalse(manager.isReady());
            assertEquals(CommunicationType.UNKNOWN, manager.getActiveCommunicationType());

            assertTrue(manager.getConfigurationManager().activateDevice(rig.attachBluetooth()));
            rig.connect(() -> manager.initialize(ReaderRig.context(), rig));
            assertTrue(manager.isReady());
            assertEquals(CommunicationType.Bluetooth, manager.getActiveCommunicationType());
            assertEquals(ResponseCode.Success,
                    rig.call(manager.getConfigurationManager()::generateBeep).get(Parameter.ResponseCode));
            AtomicBoolean done = new AtomicBoolean();
            manager.release(() -> done.set(true));
            ReaderRig.await(done::get);
            assertEquals("disconnected", rig.awaitStatus());
            assertFalse(manager.isReady());

            manager.getConfigurationManager().activateDevice(rig.attachBluetooth());
            rig.connect(() -> manager.initialize(ReaderRig.context(), true, rig));
            assertTrue(manager.release());
            assertEquals("disconnected", rig.awaitStatus());

            manager.getConfigurationManager().activateDevice(rig.attachBluetooth());
            CommParameter noDelay = new CommParameter(new BluetoothCommParam((short) 13),
                    CommParameter.CommParamType.TYPE_BLUETOOTH);
            rig.connect(() -> manager.initialize(ReaderRig.context(), rig, new CalibrationParameters(noDelay)));
            assertEquals(CommunicationType.Bluetooth, manager.getActiveCommunicationType());
        }
    }
}
