package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.ReaderRig;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyParserRulesTest {
    private static final String KSN = "FFFF9876543210E00000";

    /**
     * Feeds the body straight to a ResponseCallback, so parsing is tested without a transport.
     */
    private static Map<Parameter, Object> reply(LandiReader reader, Command command, String bodyHex) {
        ReaderRig.Answer answer = new ReaderRig.Answer();
        reader.new ResponseCallback<>(answer).onData(command, HexUtils.convertHexToByteArray(bodyHex));
        ReaderRig.await(() -> answer.response != null);
        return answer.response;
    }

    private static String ascii(String text) {
        return HexUtils.convertASCII2HexaDecimal(text);
    }

    /** A track as the swipe reply carries it: each character less the offset. */
    private static String shifted(String track, int offset) {
        StringBuilder sb = new StringBuilder();
        for (char c : track.toCharArray()) {
            sb.append(String.format("%02X", c - offset));
        }
        return sb.toString();
    }

    @Test
    public void replyLayouts() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP750XDeviceManager.getInstance())) {
            LandiReader reader = (LandiReader) rig.manager;

            // Contact DOL: fixed-length or non-binary standard tags take their maximum length with
            // no prefix; variable binary and proprietary tags take a 2-byte length.
            reader.setExpectedAmountDOL(new ArrayList<>(Arrays.asList(Parameter.AmountAuthorizedNumeric,
                    Parameter.ApplicationIdentifier, Parameter.ApplicationLabel, Parameter.MasterSessionKeyLocator,
                    Parameter.TransactionCurrencyCode, Parameter.IssuerApplicationData)));
            // After the leading 00, the fields are:
            String dol = "00" + "000000001000" + "0007A0000000031010" + ascii("VISA") + "00".repeat(12)
                    + "000400000001" + "0840" + "0000";
            Map<Parameter, Object> r = reply(reader, Command.EMVStartTransaction, dol);
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            assertEquals("000000001000", r.get(Parameter.AmountAuthorizedNumeric));
            assertEquals("A0000000031010", r.get(Parameter.ApplicationIdentifier));
            assertEquals("VISA", r.get(Parameter.ApplicationLabel));
            assertEquals("00000001", r.get(Parameter.MasterSessionKeyLocator));
            assertEquals("0840", r.get(Parameter.TransactionCurrencyCode));
            // A zero-length tag comes back as an empty string.
            assertEquals("", r.get(Parameter.IssuerApplicationData));
            // The TLV data drops the empty issuer data and the proprietary locator, and trims the
            // label padding to 5004 plus the 4 label bytes.
            assertEquals("9F0206000000001000" + "4F07A0000000031010" + "5004" + ascii("VISA") + "5F2A020840",
                    r.get(Parameter.EMVTLVData));
            // Cutting the last 4 bytes removes the currency and the issuer data length, which must
            // give an invalid response.
            r = reply(reader, Command.EMVStartTransaction, dol.substring(0, dol.length() - 8));
            assertEquals(ErrorCode.InvalidCommandResponse, r.get(Parameter.ErrorCode));

            // Magnetic entries of a start reply: id, status 00 00, 2-byte length, track; then the
            // KSN (DF8225) and the encrypted data (DF8223) with a BER length.
            r = reply(reader, Command.EMVStartTransaction, "02" + "0200000006" + ascii(";4=12?") + "DF822514" + ascii(KSN)
                    + "DF82238180" + "AB".repeat(128));
            assertEquals(ascii(";4=12?"), r.get(Parameter.Track2Data));
            assertEquals(KSN, r.get(Parameter.KSN));
            assertEquals("AB".repeat(128), r.get(Parameter.EncryptedTrack));

            // Swipe reply: status 00 and a 2-byte length per block, track 1 less 0x20, tracks 2
            // and 3 less 0x30, the virtual track as it is; a first status other than 00 is an error.
            String track1 = "%B4761739001010010^DOE/JOHN^2512101?";
            String track2 = ";4761739001010010=2512101?";
            // Lengths are 0x24 = 36 for track 1, 0x1A = 26 for track 2, 4 for track 3 and 2 bytes
            // of virtual track.
            r = reader.parseReadMagneticCardDataCommandResponse(HexUtils.convertHexToByteArray(
                    "000024" + shifted(track1, 0x20) + "00001A" + shifted(track2, 0x30) + "000004" + shifted(";12?", 0x30)
                            + "000002ABCD"));
            assertEquals(ascii(track1), r.get(Parameter.Track1Data));
            assertEquals(ascii(track2), r.get(Parameter.Track2Data));
            assertEquals(ascii(";12?"), r.get(Parameter.Track3Data));
            assertEquals("ABCD", r.get(Parameter.VirtualTrackData));
            assertEquals("4761739001010010", r.get(Parameter.PAN));
            assertEquals("DOE/JOHN", r.get(Parameter.CardHolderName));
            // 97 is the same format id as the $97$ packed track of a swipe.
            assertEquals("97", r.get(Parameter.FormatID));
            // A single byte 01 fails on its first status alone.
            r = reader.parseReadMagneticCardDataCommandResponse(new byte[] {1});
            assertEquals(ErrorCode.TRACK_READ_ERROR, r.get(Parameter.ErrorCode));

            // PIN: TDES = 8-byte block, 10-byte KSN, then a MAC after its length byte; master/session
            // = the block; an empty reply is a bypass, a short one an invalid response.
            KeyPadControl keypad = reader.getKeypadControl();
            keypad.setPinType(KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN);
            // The reply holds the block 1234567890ABCDEF, then the 10-byte KSN, then length 04 and
            // the 4-byte MAC.
            r = reply(reader, Command.KeyPadControl, "1234567890ABCDEF" + KSN + "04AABBCCDD");
            assertEquals("1234567890ABCDEF", r.get(Parameter.EncryptedIsoPinBlock));
            assertEquals(KSN, r.get(Parameter.KSN));
            assertEquals("AABBCCDD", r.get(Parameter.MACData));
            // For TDES the block alone lacks KSN and MAC. Master/session accepts the same bytes
            // below.
            assertEquals(ErrorCode.InvalidCommandResponse, reply(reader, Command.KeyPadControl, "1234567890ABCDEF").get(Parameter.ErrorCode));
            assertEquals(ErrorCode.PIN_BY_PASS, reply(reader, Command.KeyPadControl, "").get(Parameter.ErrorCode));
            keypad.setPinType(KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN);
            assertEquals("1234567890ABCDEF", reply(reader, Command.KeyPadControl, "1234567890ABCDEF").get(Parameter.EncryptedIsoPinBlock));

            // Keyed entry: TLVs of a 3-byte tag and a 1-byte length, unknown tags skipped, fewer than
            // 4 bytes left end the list.
            r = reply(reader, Command.CollectKeyedCardData, "DF822610" + ascii("4761739001010010") + "DF822704" + ascii("2512")
                    + "DF82990100" + "DF822514" + ascii(KSN) + "DF8223030A0B0C" + "0000");
            assertEquals("4761739001010010", r.get(Parameter.ManuallyEnteredPAN));
            assertEquals("2512", r.get(Parameter.ManuallyEnteredExpiryDate));
            assertEquals(KSN, r.get(Parameter.KSN));
            assertEquals("0A0B0C", r.get(Parameter.RoamEncryptedEMVdata));
            // Packed as $77$ with CgsM, the Base64 of 0A0B0C.
            assertEquals("$77$CgsM", r.get(Parameter.PackedEncryptedTrack));
        }
    }
}
