/*
 * Drives TransactionManager's VAS calls in one ordered test over a Bluetooth rig. It checks both
 * the response maps and the state each call leaves in the reader. The steps build on each other:
 * the merchant added first is the one counted, read back by index, enabled, and finally cleared.
 * The error message is read right after a failing call, so it is that call's message. Two helpers
 * wrap rig.call: ok requires Success and returns the map, and error requires Error with a given
 * ErrorCode.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.VasData;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.stubs.reader.StandInReader;

import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 14 VAS calls of TransactionManager over Bluetooth, with the reader's status-byte errors. */
@RunWith(RobolectricTestRunner.class)
public class VasJobsTest {

    @Test
    public void vas() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            TransactionManager tm = rig.manager.getTransactionManager();
            // The setters return the reader, so one chain sets both the version and the message
            // log that is read back later.
            StandInReader reader = rig.reader.setVasVersion("VAS 2.0").setVasExchangedMessageLog("SELECT OK");
            assertEquals("VAS 2.0", ok(rig, tm::getVasVersion).get(Parameter.VasVersion));

            ok(rig, h -> tm.addVasMerchant(VasMode.VASOnly, "pass.com.shop", "https://shop.test", "01", h));
            // A merchant ID with empty URL and data gives VasBadValue, and an empty ID gives
            // VasParameterNotSet. Neither adds a merchant, as the count of 1 below shows.
            error(rig, ErrorCode.VasBadValue, h -> tm.addVasMerchant(VasMode.VASOnly, "pass.com.shop", "", "", h));
            error(rig, ErrorCode.VasParameterNotSet, h -> tm.addVasMerchant(VasMode.VASOnly, "", "", "", h));
            assertEquals(1, ok(rig, tm::getVasMerchantCount).get(Parameter.VasMerchantCount));
            assertEquals("https://shop.test", reader.getVasMerchants().get(0).url);
            // Index 0 is the merchant added above, and its URL comes back as the mobile token.
            VasData merchant = (VasData) ok(rig, h -> tm.getVasDataForMerchant(0, h)).get(Parameter.VasData);
            assertEquals("pass.com.shop", merchant.getMerchantID());
            assertEquals("https://shop.test", merchant.getMobileToken());
            assertEquals("01", merchant.getData());

            ok(rig, h -> tm.enableVasModeForMerchant(VasMode.DualMode, "pass.com.shop", h));
            assertEquals("pass.com.shop", reader.getVasEnabledMerchant());
            // Enabling a merchant that was never added is refused with VasParameterNotSet.
            error(rig, ErrorCode.VasParameterNotSet, h -> tm.enableVasModeForMerchant(VasMode.DualMode, "pass.com.other", h));
            ok(rig, h -> tm.enableVasMode(VasMode.PayOnly, h));
            // The reader stores PayOnly as mode 2.
            assertEquals(2, reader.getVasMode());
            ok(rig, h -> tm.enableVasPlseState(true, h));
            assertTrue(reader.isVasPlseEnabled());

            ok(rig, h -> tm.setVasUnpredictableNumber("12345678", h));
            assertEquals("12345678", reader.getVasUnpredictableNumber());
            ok(rig, h -> tm.setVasApplicationVersion("1.0", h));
            assertEquals("1.0", reader.getVasApplicationVersion());
            // Four digits are rejected where eight were accepted, and the next call reads back
            // this failure's message.
            error(rig, ErrorCode.VasBadLength, h -> tm.setVasUnpredictableNumber("1234", h));
            assertEquals("Bad length", ok(rig, tm::getVasErrorMessage).get(Parameter.LastVasErrorMessage));

            ok(rig, tm::activateVasExchangedMessageLog);
            assertEquals("SELECT OK", ok(rig, tm::getVasExchangedMessageLog).get(Parameter.VasExchangedMessageLog));
            ok(rig, tm::deactivateVasExchangedMessageLog);
            assertFalse(reader.isVasLogActive());

            // Clearing leaves the reader's merchant list empty, which undoes the add at the start.
            ok(rig, tm::clearVasMerchants);
            assertTrue(reader.getVasMerchants().isEmpty());
        }
    }

    /**
     * The response map is the assertion message, so a failure shows the error code the reader
     * returned.
     */
    private static Map<Parameter, Object> ok(ReaderRig rig, Consumer<DeviceResponseHandler> job) {
        Map<Parameter, Object> response = rig.call(job);
        assertEquals(response.toString(), ResponseCode.Success, response.get(Parameter.ResponseCode));
        return response;
    }

    /**
     * Both the response code and the specific ErrorCode must match.
     */
    private static void error(ReaderRig rig, ErrorCode expected, Consumer<DeviceResponseHandler> job) {
        Map<Parameter, Object> response = rig.call(job);
        assertEquals(response.toString(), ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(expected, response.get(Parameter.ErrorCode));
    }
}
