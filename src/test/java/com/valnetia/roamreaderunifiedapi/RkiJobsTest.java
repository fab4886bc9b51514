/*
 * Checks remote key injection through the configuration manager, with a local KeyServer answering
 * for the reader side. Each test opens the server and the rig in one try-with-resources, so both
 * close even when an assertion fails, the rig first. The RP45BT tests go through a real Bluetooth
 * bring-up, while the MOBY3000 test only needs the manager to refuse.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.stubs.rki.KeyServer;
import com.valnetia.stubs.rki.RkiReaderSide;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RkiJobsTest {
    /**
     * The key group that the servers in these tests serve; the second test asks for a different
     * one.
     */
    private static final String GROUP = "GROUP1";

    @Test
    public void triggerRkiAfterEnableRkiModeInjectsTheServersKeys() throws Exception {
        try (KeyServer server = new KeyServer().serve(GROUP, 2).start();
             ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            RkiReaderSide rki = new RkiReaderSide(server.getHost(), server.getPort());
            rig.reader.setOtherCommandHandler(rki);
            ConfigurationManager config = rig.manager.getConfigurationManager();

            // This runs before enableRkiMode, so the trigger is refused with RkiModeNotEnabled;
            // the same call after enabling succeeds.
            Map<Parameter, Object> r = rig.call(h -> config.triggerRki(GROUP, h));
            assertEquals(ErrorCode.RkiModeNotEnabled, r.get(Parameter.ErrorCode));

            assertEquals(ResponseCode.Success, rig.call(config::enableRkiMode).get(Parameter.ResponseCode));
            r = rig.call(h -> config.triggerRki(GROUP, h));
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            assertTrue(rki.isInjectionComplete());
            // The keys that reached the reader side must match, in order, those the server sent in
            // its first session.
            assertArrayEquals(server.getSessions().get(0).getKeysSent().toArray(), rki.getReceivedKeys().toArray());
        }
    }

    @Test
    public void triggerRkiForAGroupTheServerDoesNotServeFails() throws Exception {
        // Only GROUP is served, so the trigger for "OTHER" below fails with TriggerRkiFailed and
        // carries the server's error in ErrorDetails.
        try (KeyServer server = new KeyServer().serve(GROUP, 1).start();
             ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            rig.reader.setOtherCommandHandler(new RkiReaderSide(server.getHost(), server.getPort()));
            ConfigurationManager config = rig.manager.getConfigurationManager();

            rig.call(config::enableRkiMode);
            Map<Parameter, Object> r = rig.call(h -> config.triggerRki("OTHER", h));
            assertEquals(ErrorCode.TriggerRkiFailed, r.get(Parameter.ErrorCode));
            assertEquals("0x53 ", r.get(Parameter.ErrorDetails)); // the server's ERRO AM04
        }
    }

    @Test
    public void triggerRkiOnAReaderWithoutRkiIsNotSupported() throws Exception {
        // The rig is built without attaching a link or connecting, so isReady is false and close
        // skips release and only drops the singletons.
        try (ReaderRig rig = new ReaderRig(MOBY3000DeviceManager.getInstance())) { // no link needed to refuse
            Map<Parameter, Object> r = rig.call(h -> rig.manager.getConfigurationManager().triggerRki(GROUP, h));
            assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, r.get(Parameter.ErrorCode));
        }
    }
}
