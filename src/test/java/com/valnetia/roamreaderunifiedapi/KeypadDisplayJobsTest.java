/*
 * Checks the keypad and display controls reached through the configuration manager. ReaderRig's
 * stub reader is scripted before each call, and rig.call returns the response map. The RP750X
 * keypad returns PIN blocks, a PIN bypass, keyed card data and a ZIP code just as the stub
 * supplied them. A MOBY3000 rig, created without attaching a transport, refuses the keypad as not
 * supported. The MOBY8500 display test reads the backlight state and text rows back from the stub.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY8500DeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeypadDisplayJobsTest {
    /**
     * Expected in the TDES PIN answer and the keyed card answer, although the test never sets it
     * on the stub.
     */
    private static final String KSN = "FFFF9876543210E00000";

    @Test
    public void keypad() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP750XDeviceManager.getInstance())) {
            KeyPadControl keypad = rig.manager.getConfigurationManager().getKeypadControl();
            // The stub answers the next PIN prompt with this block, which comes back unchanged as
            // EncryptedIsoPinBlock.
            rig.reader.enterPin("1234567890ABCDEF");
            Map<Parameter, Object> r = rig.call(h -> keypad.promptPinTDESBlockWithEncryptedPAN(
                    LanguageCode.English, "01", "0001", "0010", null, false, 30, h));
            assertEquals("1234567890ABCDEF", r.get(Parameter.EncryptedIsoPinBlock));
            assertEquals(KSN, r.get(Parameter.KSN));

            rig.reader.enterPin("FEDCBA0987654321");
            r = rig.call(h -> keypad.promptPinMasterSessionKeyWithEncryptedPAN(
                    LanguageCode.English, "01", "0001", "0010", false, 30, h));
            assertEquals("FEDCBA0987654321", r.get(Parameter.EncryptedIsoPinBlock));

            // A bypass on the reader comes back as the PIN_BY_PASS error rather than as a block.
            rig.reader.bypassPin();
            r = rig.call(h -> keypad.promptPinTDESBlockWithEncryptedPAN(
                    LanguageCode.English, "01", "0001", "0010", null, false, 30, h));
            assertEquals(ErrorCode.PIN_BY_PASS, r.get(Parameter.ErrorCode));

            // The PAN, expiry and track bytes the stub hands back for the next keyed entry.
            rig.reader.enterKeyedCard("4761739001010010", "2512", "0A0B0C");
            r = rig.call(keypad::collectKeyedCardData);
            assertEquals("4761739001010010", r.get(Parameter.ManuallyEnteredPAN));
            assertEquals("2512", r.get(Parameter.ManuallyEnteredExpiryDate));
            assertEquals(KSN, r.get(Parameter.KSN));
            assertEquals("$77$CgsM", r.get(Parameter.PackedEncryptedTrack));

            rig.manager.getConfigurationManager().setCommandTimeout(3); // a timeout of three hex digits
            rig.reader.enterZipCode("94105");
            assertEquals("94105", rig.call(keypad::collectZipCode).get(Parameter.ZipCode));
        }
        try (ReaderRig rig = new ReaderRig(MOBY3000DeviceManager.getInstance())) {
            Map<Parameter, Object> r = rig.call(rig.manager.getConfigurationManager().getKeypadControl()::collectZipCode);
            // The refusal names the KeyPadControl command along with the error code.
            assertEquals(Command.KeyPadControl, r.get(Parameter.Command));
            assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, r.get(Parameter.ErrorCode));
        }
    }

    @Test
    public void display() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(MOBY8500DeviceManager.getInstance())) {
            DisplayControl display = rig.manager.getConfigurationManager().getDisplayControl();
            // The backlight state is read back from the stub after each call.
            assertEquals(ResponseCode.Success, rig.call(h -> display.enableBackLight(true, h)).get(Parameter.ResponseCode));
            assertTrue(rig.reader.isBackLightOn());
            rig.call(h -> display.enableBackLight(false, h));
            assertFalse(rig.reader.isBackLightOn());

            // The text is passed as the hex of its ASCII bytes. Display row 1 comes back with two
            // spaces ahead of the text, matching the 2 passed after the row.
            Map<Parameter, Object> r = rig.call(h -> display.writeText(1, 2, DisplayTextCharset.EMVL1,
                    HexUtils.convertASCII2HexaDecimal("HELLO"), h));
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            assertEquals("  HELLO", rig.reader.getDisplayText(1));
            rig.call(display::clearDisplay);
            // After clearDisplay the stub holds no text for that row.
            assertNull(rig.reader.getDisplayText(1));
        }
    }
}
