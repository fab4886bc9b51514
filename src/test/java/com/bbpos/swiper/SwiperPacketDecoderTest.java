/*
 * Checks SwiperPacketDecoder against hand-built packets and packets built by StandInSwiper: the
 * CRC8 check value, the three KSN formats, the status bytes, corrupted packets that map to
 * DecodeResult values, and the plain and encrypted card formats read through putPacketFields. Each
 * packet goes through decodePacket first, and its output then feeds getKsn, getDecodeResult or
 * putPacketFields. The hex helper turns the literal hex strings into bytes.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bbpos.swiper.SwiperController.DecodeResult;
import com.valnetia.stubs.swiper.StandInSwiper;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/** The rules of the swiper's packets: CRC8, the KSN and card formats, status codes. */
public class SwiperPacketDecoderTest {
    private static final String KSN = "FFFF9876543210E00001";

    @Test
    public void crc8IsPolynomial07() {
        // 0xF4 is the standard CRC-8 check value for the ASCII digits 1 to 9 with polynomial 0x07
        // and a zero initial value; the second argument is how many bytes the CRC covers.
        assertEquals((byte) 0xF4, SwiperPacketDecoder.Crc8.computeCrc("123456789".getBytes(StandardCharsets.US_ASCII), 9));
    }

    @Test
    public void ksnFormatsGiveKsnFirmwareAndBattery() {
        // Each packet opens with its format byte, followed by the same ten KSN bytes that the KSN
        // constant spells in hex.
        byte[] f1 = hex("F1FFFF9876543210E00001C0");
        byte[] f2 = hex("F2FFFF9876543210E00001010203ED");
        byte[] f3 = hex("F3FFFF9876543210E000010102030FA002");
        for (byte[] packet : new byte[][]{f1, f2, f3}) {
            // The trailer byte of the line code comes through as one extra byte, which is dropped.
            assertArrayEquals(packet, SwiperPacketDecoder.decodePacket(Arrays.copyOf(packet, packet.length + 1)));
            // getKsn gives the KSN as uppercase hex text, identical for all three formats.
            assertEquals(KSN, SwiperPacketDecoder.getKsn(packet));
        }
        assertArrayEquals(new String[]{"3", "7", "0"}, SwiperPacketDecoder.getFirmwareVersion(f1));
        assertArrayEquals(new String[]{"1", "2", "3"}, SwiperPacketDecoder.getFirmwareVersion(f2));
        // A delta of 0 demands the exact double.
        assertEquals(4.0, SwiperPacketDecoder.getBatteryVoltage(f3), 0);
    }

    @Test
    public void statusCodesAndBadPacketsGiveDecodeResults() {
        // Identical to f1 except the last byte, so the CRC no longer matches.
        byte[] badCrc = hex("F1FFFF9876543210E00001C1");
        // Identical to f1 except the first byte, which is not a known packet id; the trailing byte
        // is left as in f1.
        byte[] unknownId = hex("42FFFF9876543210E00001C0");
        byte[] badMaskBlock = new StandInSwiper(null, KSN, 1, 2, 3).encryptedCardPacket(card());
        // Flipping a bit of byte 1 and then recomputing the CRC over the first 177 bytes gives a
        // packet that passes the CRC, so the decoder must reject it on its content, which yields a
        // comm error rather than a CRC error.
        badMaskBlock[1] ^= 1;
        badMaskBlock[177] = StandInSwiper.crc8(badMaskBlock, 177);

        // In these two-byte status packets the first byte alone selects the failure result.
        assertEquals(DecodeResult.DECODE_SWIPE_FAIL, decodeResult(hex("FF00")));
        assertEquals(DecodeResult.DECODE_TAP_FAIL, decodeResult(hex("FB00")));
        assertEquals(DecodeResult.DECODE_CARD_NOT_SUPPORTED, decodeResult(hex("FC00")));
        assertEquals(DecodeResult.DECODE_CRC_ERROR, decodeResult(badCrc));
        assertEquals(DecodeResult.DECODE_COMM_ERROR, decodeResult(unknownId));
        assertEquals(DecodeResult.DECODE_COMM_ERROR, decodeResult(badMaskBlock));
    }

    @Test
    public void plainAndEncryptedCardFormatsGiveTheCardFields() {
        StandInSwiper swiper = new StandInSwiper(null, KSN, 1, 2, 3);
        HashMap<String, String> plain = fields(swiper.plainCardPacket(card()));
        HashMap<String, String> encrypted = fields(swiper.encryptedCardPacket(card()));

        // The format id comes back as text: plain packets give 10 and encrypted ones give 30.
        assertEquals("10", plain.get("formatID"));
        // The plain format carries the name and expiry part of the track, padded with spaces to a
        // fixed width.
        assertEquals("DOE/JOHN^2512101          ", plain.get("partialTrack"));
        assertEquals("30", encrypted.get("formatID"));
        assertEquals("DOE/JOHN", encrypted.get("cardholderName").trim());
        assertEquals("0", encrypted.get("track2Status"));
        for (HashMap<String, String> card : Arrays.asList(plain, encrypted)) {
            // Both formats mask the PAN 5496850541931000 down to its first six and last four
            // digits.
            assertEquals("549685XXXXXX1000", card.get("maskedPAN"));
            assertEquals("2512", card.get("expiryDate"));
            assertEquals(KSN, card.get("ksn"));
            // The track bytes, hex: ";5496..." begins 3B35.
            assertEquals("3B35", card.get("encTrack").substring(0, 4));
        }

        // Format 12, card pattern 5: the expiry is the first four of the six digits in bytes 2 to 4.
        byte[] pattern5 = new byte[82];
        pattern5[0] = 0x0C;
        // The card pattern byte, which also leads the partialTrack expected below.
        pattern5[1] = 5;
        System.arraycopy(hex("251231"), 0, pattern5, 2, 3);
        // Bytes 7 to 38 are filler 'A' characters, and they surround the expiry in partialTrack.
        Arrays.fill(pattern5, 7, 39, (byte) 'A');
        // The KSN fills bytes 39 to 48, and byte 81, the last of the 82, holds the CRC over bytes
        // 0 to 80.
        System.arraycopy(hex(KSN), 0, pattern5, 39, 10);
        pattern5[81] = StandInSwiper.crc8(pattern5, 81);
        HashMap<String, String> card = fields(pattern5);
        assertEquals("2512", card.get("expiryDate"));
        assertEquals("5AAAAAAAAAAAAAAAAAAAA2512AAAAAAAAAAAA", card.get("partialTrack"));
    }

    private static StandInSwiper.Card card() {
        return new StandInSwiper.Card("5496850541931000", "2512", "DOE/JOHN");
    }

    private static DecodeResult decodeResult(byte[] packet) {
        return SwiperPacketDecoder.getDecodeResult(SwiperPacketDecoder.decodePacket(packet));
    }

    /**
     * putPacketFields writes into the caller's map, so each call starts from a fresh map.
     */
    private static HashMap<String, String> fields(byte[] packet) {
        HashMap<String, String> map = new HashMap<>();
        SwiperPacketDecoder.putPacketFields(SwiperPacketDecoder.decodePacket(packet), map);
        return map;
    }

    private static byte[] hex(String hex) {
        // Each byte takes two hex digits; an odd trailing digit is ignored, and a non-hex digit
        // makes parseInt throw NumberFormatException.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // The cast wraps values above 127, so C0 = 192 becomes -64.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
