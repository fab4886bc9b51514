/*
 * Validates raw reader packets and pulls card and device fields out of them. decodePacket picks a
 * packet format from the ID in byte 0, finds the expected length (byte 1 refines it for format
 * 0x0c), and checks a table-driven 8-bit CRC held in the last byte of that length. It returns the
 * packet trimmed to that length, or for IDs 30 to 33 a rebuilt array unmasked with a block
 * decrypted from bytes 1 to 8. Any failure yields a one-byte status code, which getDecodeResult
 * turns into a result value. The other readers slice fields at offsets fixed per format ID, and
 * putPacketFields collects them as strings in a caller's map.
 */
package com.bbpos.swiper;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * All members are static, and the only state is immutable tables and the key array.
 */
final class SwiperPacketDecoder {

    /**
     * Each constant pairs the ID found in byte 0 of a packet with that packet's total byte count,
     * trailing CRC byte included.
     */
    enum PacketFormat {
        /**
         * FORMAT_ID_1 and FORMAT_ID_SET_FID share the ID 0x01, and lookups scan in declaration
         * order, so ID 0x01 always resolves to length 104 and never to 3. The 0x0c entry's length
         * of 91 is not used by getPacketLength, which takes that length from byte 1 instead.
         */
        FORMAT_ID_KSN(0xF1, 12), FORMAT_ID_KSN_WITH_FIRM_VER(0xF2, 15), FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL(
                0xF3, 17), FORMAT_ID_1(0x01,
                104), FORMAT_ID_7(0x07, 85), FORMAT_ID_10(0x0a, 86), FORMAT_ID_11(0x0b, 126), FORMAT_ID_12(
                0x0c, 91), FORMAT_ID_18(0x12, 69), FORMAT_ID_21(0x15,
                70), FORMAT_ID_22(0x16, 109), FORMAT_ID_28(0x1c, 178), FORMAT_ID_29(0x1d, 111), FORMAT_ID_30(
                0x1e, 178), FORMAT_ID_31(0x1f, 178), FORMAT_ID_32(0x20,
                177), FORMAT_ID_33(0x21, 120), FORMAT_ID_SET_FID(0x01, 3);

        /**
         * Compared against byte 0 after masking it to 0..255, so IDs at 0x80 and above, such as
         * 0xF1, still match.
         */
        private final int formatId;
        /**
         * Total packet length in bytes, counting the ID byte and the CRC byte.
         */
        private final int length;

        final int getFormatId() {
            return formatId;
        }

        /**
         * Computes (17 + length + 1) * 8 / 2000, done as a shift by 3. For FORMAT_ID_KSN (length
         * 12) that is 30 * 8 = 240, so 0.12; for length 178 it is 196 * 8 = 1568, so 0.784.
         */
        final double getDelaySeconds() {
            return ((17 + length + 1) << 3) / 2000.0;
        }

        /**
         * Linear scan in declaration order, returning the first match. An unknown ID gives 0,
         * which callers treat as no match because they require a positive length.
         */
        static int getLengthForId(final int formatId) {
            for (final PacketFormat p : values()) {
                if (p.formatId == formatId) {
                    return p.length;
                }
            }
            return 0;
        }

        PacketFormat(final int formatId, final int length) {
            this.formatId = formatId;
            this.length = length;
        }
    }

    /**
     * Table-driven 8-bit CRC over a byte prefix, used both for raw packets and for the block
     * decrypted inside decodePacket.
     */
    static final class Crc8 {

        /**
         * One output byte for each of the 256 possible values of (crc XOR next byte).
         */
        private static final byte[] TABLE = new byte[256];

        static {
            // Entries 1 to 255 are assigned here. Entry 0 is never assigned and keeps Java's
            // default of 0, so a running CRC of 0 meeting a zero byte stays 0.
            TABLE[0x01] = 0x07;
            TABLE[0x02] = 0x0E;
            TABLE[0x03] = 0x09;
            TABLE[0x04] = 0x1C;
            TABLE[0x05] = 0x1B;
            TABLE[0x06] = 0x12;
            TABLE[0x07] = 0x15;
            TABLE[0x08] = 0x38;
            TABLE[0x09] = 0x3F;
            TABLE[0x0A] = 0x36;
            TABLE[0x0B] = 0x31;
            TABLE[0x0C] = 0x24;
            TABLE[0x0D] = 0x23;
            TABLE[0x0E] = 0x2A;
            TABLE[0x0F] = 0x2D;
            TABLE[0x10] = 0x70;
            TABLE[0x11] = 0x77;
            TABLE[0x12] = 0x7E;
            TABLE[0x13] = 0x79;
            TABLE[0x14] = 0x6C;
            TABLE[0x15] = 0x6B;
            TABLE[0x16] = 0x62;
            TABLE[0x17] = 0x65;
            TABLE[0x18] = 0x48;
            TABLE[0x19] = 0x4F;
            TABLE[0x1A] = 0x46;
            TABLE[0x1B] = 0x41;
            TABLE[0x1C] = 0x54;
            TABLE[0x1D] = 0x53;
            TABLE[0x1E] = 0x5A;
            TABLE[0x1F] = 0x5D;
            TABLE[0x20] = (byte) 0xE0;
            TABLE[0x21] = (byte) 0xE7;
            TABLE[0x22] = (byte) 0xEE;
            TABLE[0x23] = (byte) 0xE9;
            TABLE[0x24] = (byte) 0xFC;
            TABLE[0x25] = (byte) 0xFB;
            TABLE[0x26] = (byte) 0xF2;
            TABLE[0x27] = (byte) 0xF5;
            TABLE[0x28] = (byte) 0xD8;
            TABLE[0x29] = (byte) 0xDF;
            TABLE[0x2A] = (byte) 0xD6;
            TABLE[0x2B] = (byte) 0xD1;
            TABLE[0x2C] = (byte) 0xC4;
            TABLE[0x2D] = (byte) 0xC3;
            TABLE[0x2E] = (byte) 0xCA;
            TABLE[0x2F] = (byte) 0xCD;
            TABLE[0x30] = (byte) 0x90;
            TABLE[0x31] = (byte) 0x97;
            TABLE[0x32] = (byte) 0x9E;
            TABLE[0x33] = (byte) 0x99;
            TABLE[0x34] = (byte) 0x8C;
            TABLE[0x35] = (byte) 0x8B;
            TABLE[0x36] = (byte) 0x82;
            TABLE[0x37] = (byte) 0x85;
            TABLE[0x38] = (byte) 0xA8;
            TABLE[0x39] = (byte) 0xAF;
            TABLE[0x3A] = (byte) 0xA6;
            TABLE[0x3B] = (byte) 0xA1;
            TABLE[0x3C] = (byte) 0xB4;
            TABLE[0x3D] = (byte) 0xB3;
            TABLE[0x3E] = (byte) 0xBA;
            TABLE[0x3F] = (byte) 0xBD;
            TABLE[0x40] = (byte) 0xC7;
            TABLE[0x41] = (byte) 0xC0;
            TABLE[0x42] = (byte) 0xC9;
            TABLE[0x43] = (byte) 0xCE;
            TABLE[0x44] = (byte) 0xDB;
            TABLE[0x45] = (byte) 0xDC;
            TABLE[0x46] = (byte) 0xD5;
            TABLE[0x47] = (byte) 0xD2;
            TABLE[0x48] = (byte) 0xFF;
            TABLE[0x49] = (byte) 0xF8;
            TABLE[0x4A] = (byte) 0xF1;
            TABLE[0x4B] = (byte) 0xF6;
            TABLE[0x4C] = (byte) 0xE3;
            TABLE[0x4D] = (byte) 0xE4;
            TABLE[0x4E] = (byte) 0xED;
            TABLE[0x4F] = (byte) 0xEA;
            TABLE[0x50] = (byte) 0xB7;
            TABLE[0x51] = (byte) 0xB0;
            TABLE[0x52] = (byte) 0xB9;
            TABLE[0x53] = (byte) 0xBE;
            TABLE[0x54] = (byte) 0xAB;
            TABLE[0x55] = (byte) 0xAC;
            TABLE[0x56] = (byte) 0xA5;
            TABLE[0x57] = (byte) 0xA2;
            TABLE[0x58] = (byte) 0x8F;
            TABLE[0x59] = (byte) 0x88;
            TABLE[0x5A] = (byte) 0x81;
            TABLE[0x5B] = (byte) 0x86;
            TABLE[0x5C] = (byte) 0x93;
            TABLE[0x5D] = (byte) 0x94;
            TABLE[0x5E] = (byte) 0x9D;
            TABLE[0x5F] = (byte) 0x9A;
            TABLE[0x60] = 0x27;
            TABLE[0x61] = 0x20;
            TABLE[0x62] = 0x29;
            TABLE[0x63] = 0x2E;
            TABLE[0x64] = 0x3B;
            TABLE[0x65] = 0x3C;
            TABLE[0x66] = 0x35;
            TABLE[0x67] = 0x32;
            TABLE[0x68] = 0x1F;
            TABLE[0x69] = 0x18;
            TABLE[0x6A] = 0x11;
            TABLE[0x6B] = 0x16;
            TABLE[0x6C] = 0x03;
            TABLE[0x6D] = 0x04;
            TABLE[0x6E] = 0x0D;
            TABLE[0x6F] = 0x0A;
            TABLE[0x70] = 0x57;
            TABLE[0x71] = 0x50;
            TABLE[0x72] = 0x59;
            TABLE[0x73] = 0x5E;
            TABLE[0x74] = 0x4B;
            TABLE[0x75] = 0x4C;
            TABLE[0x76] = 0x45;
            TABLE[0x77] = 0x42;
            TABLE[0x78] = 0x6F;
            TABLE[0x79] = 0x68;
            TABLE[0x7A] = 0x61;
            TABLE[0x7B] = 0x66;
            TABLE[0x7C] = 0x73;
            TABLE[0x7D] = 0x74;
            TABLE[0x7E] = 0x7D;
            TABLE[0x7F] = 0x7A;
            TABLE[0x80] = (byte) 0x89;
            TABLE[0x81] = (byte) 0x8E;
            TABLE[0x82] = (byte) 0x87;
            TABLE[0x83] = (byte) 0x80;
            TABLE[0x84] = (byte) 0x95;
            TABLE[0x85] = (byte) 0x92;
            TABLE[0x86] = (byte) 0x9B;
            TABLE[0x87] = (byte) 0x9C;
            TABLE[0x88] = (byte) 0xB1;
            TABLE[0x89] = (byte) 0xB6;
            TABLE[0x8A] = (byte) 0xBF;
            TABLE[0x8B] = (byte) 0xB8;
            TABLE[0x8C] = (byte) 0xAD;
            TABLE[0x8D] = (byte) 0xAA;
            TABLE[0x8E] = (byte) 0xA3;
            TABLE[0x8F] = (byte) 0xA4;
            TABLE[0x90] = (byte) 0xF9;
            TABLE[0x91] = (byte) 0xFE;
            TABLE[0x92] = (byte) 0xF7;
            TABLE[0x93] = (byte) 0xF0;
            TABLE[0x94] = (byte) 0xE5;
            TABLE[0x95] = (byte) 0xE2;
            TABLE[0x96] = (byte) 0xEB;
            TABLE[0x97] = (byte) 0xEC;
            TABLE[0x98] = (byte) 0xC1;
            TABLE[0x99] = (byte) 0xC6;
            TABLE[0x9A] = (byte) 0xCF;
            TABLE[0x9B] = (byte) 0xC8;
            TABLE[0x9C] = (byte) 0xDD;
            TABLE[0x9D] = (byte) 0xDA;
            TABLE[0x9E] = (byte) 0xD3;
            TABLE[0x9F] = (byte) 0xD4;
            TABLE[0xA0] = 0x69;
            TABLE[0xA1] = 0x6E;
            TABLE[0xA2] = 0x67;
            TABLE[0xA3] = 0x60;
            TABLE[0xA4] = 0x75;
            TABLE[0xA5] = 0x72;
            TABLE[0xA6] = 0x7B;
            TABLE[0xA7] = 0x7C;
            TABLE[0xA8] = 0x51;
            TABLE[0xA9] = 0x56;
            TABLE[0xAA] = 0x5F;
            TABLE[0xAB] = 0x58;
            TABLE[0xAC] = 0x4D;
            TABLE[0xAD] = 0x4A;
            TABLE[0xAE] = 0x43;
            TABLE[0xAF] = 0x44;
            TABLE[0xB0] = 0x19;
            TABLE[0xB1] = 0x1E;
            TABLE[0xB2] = 0x17;
            TABLE[0xB3] = 0x10;
            TABLE[0xB4] = 0x05;
            TABLE[0xB5] = 0x02;
            TABLE[0xB6] = 0x0B;
            TABLE[0xB7] = 0x0C;
            TABLE[0xB8] = 0x21;
            TABLE[0xB9] = 0x26;
            TABLE[0xBA] = 0x2F;
            TABLE[0xBB] = 0x28;
            TABLE[0xBC] = 0x3D;
            TABLE[0xBD] = 0x3A;
            TABLE[0xBE] = 0x33;
            TABLE[0xBF] = 0x34;
            TABLE[0xC0] = 0x4E;
            TABLE[0xC1] = 0x49;
            TABLE[0xC2] = 0x40;
            TABLE[0xC3] = 0x47;
            TABLE[0xC4] = 0x52;
            TABLE[0xC5] = 0x55;
            TABLE[0xC6] = 0x5C;
            TABLE[0xC7] = 0x5B;
            TABLE[0xC8] = 0x76;
            TABLE[0xC9] = 0x71;
            TABLE[0xCA] = 0x78;
            TABLE[0xCB] = 0x7F;
            TABLE[0xCC] = 0x6A;
            TABLE[0xCD] = 0x6D;
            TABLE[0xCE] = 0x64;
            TABLE[0xCF] = 0x63;
            TABLE[0xD0] = 0x3E;
            TABLE[0xD1] = 0x39;
            TABLE[0xD2] = 0x30;
            TABLE[0xD3] = 0x37;
            TABLE[0xD4] = 0x22;
            TABLE[0xD5] = 0x25;
            TABLE[0xD6] = 0x2C;
            TABLE[0xD7] = 0x2B;
            TABLE[0xD8] = 0x06;
            TABLE[0xD9] = 0x01;
            TABLE[0xDA] = 0x08;
            TABLE[0xDB] = 0x0F;
            TABLE[0xDC] = 0x1A;
            TABLE[0xDD] = 0x1D;
            TABLE[0xDE] = 0x14;
            TABLE[0xDF] = 0x13;
            TABLE[0xE0] = (byte) 0xAE;
            TABLE[0xE1] = (byte) 0xA9;
            TABLE[0xE2] = (byte) 0xA0;
            TABLE[0xE3] = (byte) 0xA7;
            TABLE[0xE4] = (byte) 0xB2;
            TABLE[0xE5] = (byte) 0xB5;
            TABLE[0xE6] = (byte) 0xBC;
            TABLE[0xE7] = (byte) 0xBB;
            TABLE[0xE8] = (byte) 0x96;
            TABLE[0xE9] = (byte) 0x91;
            TABLE[0xEA] = (byte) 0x98;
            TABLE[0xEB] = (byte) 0x9F;
            TABLE[0xEC] = (byte) 0x8A;
            TABLE[0xED] = (byte) 0x8D;
            TABLE[0xEE] = (byte) 0x84;
            TABLE[0xEF] = (byte) 0x83;
            TABLE[0xF0] = (byte) 0xDE;
            TABLE[0xF1] = (byte) 0xD9;
            TABLE[0xF2] = (byte) 0xD0;
            TABLE[0xF3] = (byte) 0xD7;
            TABLE[0xF4] = (byte) 0xC2;
            TABLE[0xF5] = (byte) 0xC5;
            TABLE[0xF6] = (byte) 0xCC;
            TABLE[0xF7] = (byte) 0xCB;
            TABLE[0xF8] = (byte) 0xE6;
            TABLE[0xF9] = (byte) 0xE1;
            TABLE[0xFA] = (byte) 0xE8;
            TABLE[0xFB] = (byte) 0xEF;
            TABLE[0xFC] = (byte) 0xFA;
            TABLE[0xFD] = (byte) 0xFD;
            TABLE[0xFE] = (byte) 0xF4;
            TABLE[0xFF] = (byte) 0xF3;
        }

        /**
         * Starts from 0 and folds in bytes 0 to length - 1 one at a time. A length of 0 returns 0
         * without reading the array. A length larger than message.length throws
         * ArrayIndexOutOfBoundsException.
         */
        public static byte computeCrc(final byte[] message, final int length) {
            byte crc = 0x00;
            for (int i = 0; i < length; i++) {
                // Masking with 0xFF turns the signed XOR into an index from 0 to 255; without the
                // mask, any byte at 0x80 or above would give a negative index.
                crc = TABLE[0xFF & (crc ^ message[i])];
            }
            return crc;
        }
    }

    /**
     * Returned for a null packet. getDecodeResult maps this zero-length array to
     * DECODE_UNKNOWN_ERROR.
     */
    private static final byte[] EMPTY = {};

    /**
     * Returns one of three things: the validated packet cut to its format length; for IDs 30 to
     * 33, a new array made of byte 0 plus the unmasked payload; or a single status byte (0xfb,
     * 0xfc, 0xff, 0xfe or 0xfd) that getDecodeResult understands. Bytes past the format length are
     * dropped.
     */
    static byte[] decodePacket(final byte[] packet) {
        if (packet == null) {
            return EMPTY;
        }

        boolean foundCrcFailure = false;
        // An empty packet skips all checks and ends as 0xfd, because foundCrcFailure stays false.
        final boolean isStartOfPacketFormatId = (packet.length > 0);
        if (isStartOfPacketFormatId) {
            // Loops over every enum constant, so an ID shared by two constants (0x01) is checked
            // twice. Both checks use the same length, so they give the same outcome.
            for (final PacketFormat p : PacketFormat.values()) {
                // getPacketLength returns -1 or 0 for unknown IDs and unknown format-12 patterns,
                // and the > 0 test rejects both. The packet must be at least that long so the CRC
                // byte exists.
                final boolean containsPacketId = (((packet[0] & 0xFF) == p
                        .getFormatId() && getPacketLength(packet) > 0) && (packet.length >= getPacketLength(packet)));
                if (containsPacketId) {
                    // The CRC covers bytes 0 to L-2 and is compared with byte L-1. For a 12-byte
                    // packet of ID 0xF1, bytes 0 to 10 are hashed and compared with byte 11.
                    final boolean computedCrcMatches = ((getPacketLength(packet) > 0) && (packet.length >= getPacketLength(packet)) &&
                                                        (Crc8.computeCrc(packet, getPacketLength(packet) - 1)
                            == packet[(getPacketLength(packet) - 1)]));
                    if (computedCrcMatches) {
                        final int packetFormatID = (packet[0] & 0xFF),
                                packetLength = getPacketLength(packet);

                        // These are decimal bounds, covering IDs 0x1e to 0x21 (formats 30, 31, 32
                        // and 33), which are each 177 or 178 bytes long.
                        if (packetFormatID >= 30 && packetFormatID <= 33) {
                            // Bytes 1 to 8 of the packet form the 8-byte input that is decrypted.
                            final byte[] ksn = new byte[8];

                            int srcPos = (0x1);
                            final byte[] dest = ksn;
                            int destPos = 0;
                            int length = (ksn.length);

                            System.arraycopy(packet, srcPos, dest, destPos, length);
                            // The block comes from SwiperUtils.decrypt with the CIPHER_KEY field.
                            // Its last byte must equal the CRC of the bytes before it, or the
                            // packet is reported as 0xfd.
                            final byte[] encryptedData =
                                    SwiperUtils.decrypt(CIPHER_KEY, ksn);
                            final boolean containsEncryptedData =
                                    ((Crc8.computeCrc(encryptedData, encryptedData.length - 1))
                                            == (encryptedData)[(encryptedData.length - 1)]);
                            // A decrypted block that fails its own CRC gives the comm-error code
                            // 0xfd, not the CRC code 0xfe.
                            if (!containsEncryptedData) {
                                return singleByteArray(0xfd);
                            }

                            final byte[] tempBytes;
                            {
                                // payload after the 8-byte block, without the trailing CRC byte
                                final byte[] encryptedTmpBytes = new byte[(packetLength - 10)];
                                {
                                    // Copying starts right after the 8-byte block (bytes 1 to 8),
                                    // and the copy length L - 10 leaves out both the ID byte and
                                    // the trailing CRC byte.
                                    int srcPos1 = (0x9);
                                    final byte[] dest1 = encryptedTmpBytes;
                                    int destPos1 = 0;
                                    int length1 = (encryptedTmpBytes.length);

                                    System.arraycopy(packet, srcPos1, dest1, destPos1,
                                            length1);
                                }

                                // The output is one byte longer than the payload. Slot 0 keeps the
                                // format ID, so the field readers can still pick offsets from byte
                                // 0. For L = 178 the payload is 168 bytes and the output 169
                                // bytes.
                                tempBytes = new byte[encryptedTmpBytes.length + 1];
                                tempBytes[0] = packet[0];

                                // XOR each 8-byte block of the payload with the decrypted block
                                for (int i = 0; i < encryptedTmpBytes.length; i += 8) {
                                    // The inner loop stops at the end of the decrypted block or at
                                    // the end of the payload, whichever comes first, so a short
                                    // final chunk is XORed only as far as the payload reaches.
                                    // Output index i + j + 1 is shifted by one to leave byte 0
                                    // alone.
                                    for (int j = 0;
                                         j < encryptedData.length
                                         && !(i + j
                                              == encryptedTmpBytes.length);
                                         j++) {
                                        tempBytes[(i + j + 1)] =
                                                (byte) (encryptedData[j]
                                                        ^ (encryptedTmpBytes)[(i + j)]);
                                    }
                                }
                            }

                            // The original CRC byte and the 8-byte block are not carried into this
                            // result.
                            return (tempBytes);
                        } else {
                            // Formats outside 30 to 33 are returned as a copy of their first L
                            // bytes with the CRC byte still last, so field offsets line up with
                            // the raw packet.
                            final byte[] retPacket = new byte[packetLength];
                            int srcPos2 = (0);
                            final byte[] dest2 = retPacket;
                            int destPos2 = 0;
                            int length2 = (retPacket.length);

                            System.arraycopy(packet, srcPos2, dest2, destPos2, length2);
                            return (retPacket);
                        }
                    } else {
                        // Remembered rather than returned at once, so the device's own error codes
                        // in byte 0 checked below can still win.
                        foundCrcFailure = true;
                    }
                }
            }
            // The device's status values 251, 252 and 255 in byte 0 are not format IDs, so they
            // are echoed back as one-byte codes. This takes precedence over a CRC mismatch.
            if (isTapError(packet)) {
                return singleByteArray(0xfb);
            }
            if (isCardNotSupported(packet)) {
                return singleByteArray(0xfc);
            }
            if (isSwipeError(packet)) {
                return singleByteArray(0xff);
            }
        }

        // 0xfe means a known format and length whose CRC did not match. 0xfd covers an unknown ID,
        // a packet too short for its format, and an empty packet.
        if (foundCrcFailure) {
            return singleByteArray(0xfe);
        }
        // Also reached when the ID is known but the packet is shorter than its format length.
        return singleByteArray(0xfd);
    }

    /**
     * Keeps only the low 8 bits of result, so 0xfd is stored as the signed byte -3.
     */
    private static byte[] singleByteArray(final int result) {
        final byte[] bytes;
        (bytes = new byte[1])[0] = (byte) result;
        return bytes;
    }

    // placeholder: the device key goes here
    private static final byte[] CIPHER_KEY = new byte[16];

    /**
     * Requires a non-empty packet, and a second byte when byte 0 is 0x0c. Format 0x0c takes its
     * length from the pattern in byte 1: 1 or 3 gives 85, 4 gives 91, 5 gives 82, 6 gives 84, and
     * any other pattern leaves -1. Every other ID uses the enum table, where 0 means unknown.
     */
    private static int getPacketLength(final byte[] packet) {
        int packetLength = -1;
        final int packetFormatID = (packet[0] & 0xFF);
        if ((packetFormatID) == (PacketFormat.FORMAT_ID_12).getFormatId()) {
            final int pattern = (packet[1] & 0xFF);
            if (pattern == 0x1 || pattern == 0x3) {
                packetLength = 85;
            } else if (pattern == 0x4) {
                packetLength = 91;
            } else if (pattern == 0x5) {
                packetLength = 82;
            } else if (pattern == 0x6) {
                packetLength = 84;
            }
        } else {
            packetLength = PacketFormat.getLengthForId(packetFormatID);
        }
        return (packetLength);
    }

    /**
     * Both branches return true, so the result does not depend on byte 0. Reading byte 0 still
     * throws on an empty array.
     */
    static boolean isSupportedPacket(final byte[] packet) {
        final int packetFormatID = (packet[0] & 0xFF);
        if (packetFormatID == PacketFormat.FORMAT_ID_12.getFormatId()) {
            return true;
        }
        return true;
    }

    /**
     * True only for IDs 0xF1, 0xF2 and 0xF3. Throws on an empty array.
     */
    static boolean isKsnFormat(final byte[] packet) {
        return (((packet[0] & 0xFF)
                == (PacketFormat.FORMAT_ID_KSN).getFormatId())
                || ((packet[0] & 0xFF) == (PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER).getFormatId())
                || ((packet[0] & 0xFF)
                == (PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL).getFormatId()));
    }

    /**
     * 251 is 0xfb, the same value decodePacket returns for this case, so the check gives the same
     * answer on a raw packet and on a decoded one.
     */
    static boolean isTapError(final byte[] packet) {
        return ((packet[0] & 0xFF) == 251);
    }

    /**
     * 252 is 0xfc.
     */
    static boolean isCardNotSupported(final byte[] packet) {
        return ((packet[0] & 0xFF) == 252);
    }

    /**
     * 255 is 0xff.
     */
    static boolean isSwipeError(final byte[] packet) {
        return ((packet[0] & 0xFF) == 255);
    }

    /**
     * Reads only byte 0. Status bytes 0xfb, 0xfc, 0xff, 0xfe and 0xfd each map to their own
     * result. Null, an empty array and any other first byte, including a valid format ID, all stay
     * DECODE_UNKNOWN_ERROR.
     */
    static SwiperController.DecodeResult getDecodeResult(final byte[] packet) {
        SwiperController.DecodeResult returnValue = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        if (packet == null || packet.length == 0) {
            returnValue = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        } else if (isTapError(packet)) {
            returnValue = SwiperController.DecodeResult.DECODE_TAP_FAIL;
        } else if (isCardNotSupported(packet)) {
            returnValue = SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED;
        } else if (isSwipeError(packet)) {
            returnValue = SwiperController.DecodeResult.DECODE_SWIPE_FAIL;
        } else if (((packet)[0] & 0xFF) == (0xfe)) {
            returnValue = SwiperController.DecodeResult.DECODE_CRC_ERROR;
        } else if (((packet)[0] & 0xFF) == (0xfd)) {
            returnValue = SwiperController.DecodeResult.DECODE_COMM_ERROR;
        }
        return returnValue;
    }

    /**
     * Hex of every byte after the format ID, from offset 1 for packet.length - 1 bytes. A one-byte
     * packet gives a zero-length range.
     */
    static String getPayloadString(final byte[] packet) {
        if (packet == null || packet.length == 0) {
            return "";
        }
        final int offset = 1;
        return SwiperUtils.toHexString(packet, offset,
                (packet.length - 1));
    }

    static String getEmptyString() {
        return "";
    }

    /**
     * Writes string fields into the caller's map and adds nothing for null or empty input.
     * formatID is stored as a decimal string, so 0x0c is stored as "12". Existing keys with the
     * same names are overwritten.
     */
    static void putPacketFields(final byte[] packet, final HashMap<String, String> map) {
        final boolean isValid = (packet != null && packet.length != 0);
        if (isValid) {
            final int packetFormatID = (packet[0] & 0xFF);
            map.put("formatID", Integer.toString(packetFormatID));
            // For format 0x0c the set of keys depends on the pattern in byte 1. A pattern other
            // than 1, 3, 4, 5 or 6 stores only formatID and tcardPattern.
            if ((packetFormatID) == (PacketFormat.FORMAT_ID_12).getFormatId()) {
                final int cardPattern = (packet[1] & 0xFF);
                map.put("tcardPattern", Integer.toString(cardPattern));
                // Patterns 1 and 3 add maskedPAN. Pattern 5 adds cardholderName but no maskedPAN,
                // since getMaskedPan returns "" for it. Patterns 4 and 6 add neither field and no
                // expiryDate.
                if (cardPattern == 0x1 || cardPattern == 0x3) {
                    map.put("encTrack", getEncryptedTrack(packet));

                    map.put("maskedPAN", getMaskedPan(packet));

                    map.put("expiryDate", getExpiryDate(packet));

                    map.put("tcardMembershipID", getMembershipId(packet));

                    map.put("partialTrack", getPartialTrack(packet));

                    map.put("ksn", getKsn(packet));
                } else if (cardPattern == 0x4) {
                    map.put("encTrack", getEncryptedTrack(packet));
                    map.put("tcardMembershipID", getMembershipId(packet));
                    map.put("partialTrack", getPartialTrack(packet));
                    map.put("ksn", getKsn(packet));
                } else if (cardPattern == 0x5) {
                    map.put("encTrack", getEncryptedTrack(packet));

                    map.put("expiryDate", getExpiryDate(packet));

                    map.put("tcardMembershipID", getMembershipId(packet));

                    map.put("cardholderName", getCardholderName(packet));

                    map.put("partialTrack", getPartialTrack(packet));

                    map.put("ksn", getKsn(packet));
                } else if (cardPattern == 0x6) {
                    map.put("encTrack", getEncryptedTrack(packet));

                    map.put("tcardMembershipID", getMembershipId(packet));

                    map.put("partialTrack", getPartialTrack(packet));

                    map.put("ksn", getKsn(packet));
                }
            } else {

                // The inner ternary repeats the outer test, so cMAC is 8 bytes from offset 169 as
                // hex. In a 178-byte packet that ends at byte 176, just before the CRC.
                if ((packetFormatID) == (PacketFormat.FORMAT_ID_28).getFormatId()) {
                    final String cmac =
                            ((packet[0] & 0xFF) == PacketFormat.FORMAT_ID_28
                                    .getFormatId()) ?
                            SwiperUtils.toHexString(packet,
                                    169, 8) : "";
                    map.put("cMAC", cmac);
                }

                // This is a numeric >= test, so it also catches 0xF1 to 0xF3. Those IDs match none
                // of the branches below and get status 0.
                if ((packetFormatID) >= (PacketFormat.FORMAT_ID_28).getFormatId()) {

                    final int track1Status;
                    final int packetFormatID1 = (packet[0] & 0xFF);
                    // Each offset is read only when the packet is long enough to hold it, and
                    // otherwise 0 is stored. For 0x1e, 0x1f and 0x1c, track1 is at byte 45 and
                    // track2 at byte 46, right after the 10-byte KSN that spans bytes 35 to 44.
                    if (packetFormatID1 == PacketFormat.FORMAT_ID_29.getFormatId()) {
                        final int offset1 = (108);
                        track1Status = (offset1 + 1 > packet.length) ? 0 : (packet[offset1] & 0xFF);
                    } else if (packetFormatID1 == PacketFormat.FORMAT_ID_28.getFormatId()
                            || packetFormatID1 == PacketFormat.FORMAT_ID_30.getFormatId()
                            || packetFormatID1 == PacketFormat.FORMAT_ID_31.getFormatId()) {
                        final int offset1 = (45);
                        track1Status = (offset1 + 1 > packet.length) ? 0 : (packet[offset1] & 0xFF);
                    } else if (packetFormatID1 == PacketFormat.FORMAT_ID_32.getFormatId()) {
                        final int offset1 = (44);
                        track1Status = (offset1 + 1 > packet.length) ? 0 : (packet[offset1] & 0xFF);
                    } else if (packetFormatID1 == PacketFormat.FORMAT_ID_33.getFormatId()) {
                        final int offset1 = (109);
                        track1Status = (offset1 + 1 > packet.length) ? 0 : (packet[offset1] & 0xFF);
                    } else {
                        track1Status = 0;
                    }
                    // Stored as an unsigned decimal string, so a byte of 0x81 becomes "129".
                    map.put("track1Status", Integer.toString(track1Status));

                    final int track2Status;
                    final int packetFormatID2 = (packet[0] & 0xFF);
                    if (packetFormatID2 == PacketFormat.FORMAT_ID_29.getFormatId()) {
                        final int offset1 = (109);
                        track2Status = (offset1 + 1 > packet.length) ? 0 : (packet[offset1] & 0xFF);
                    } else if (packetFormatID2 == PacketFormat.FORMAT_ID_28.getFormatId()
                            || packetFormatID2 == PacketFormat.FORMAT_ID_30.getFormatId()
                            || packetFormatID2 == PacketFormat.FORMAT_ID_31.getFormatId()) {
                        final int offset1 = (46);
                        track2Status = (offset1 + 1 > packet.length) ? 0 : (packet[offset1] & 0xFF);
                    } else if (packetFormatID2 == PacketFormat.FORMAT_ID_32.getFormatId()) {
                        final int offset1 = (45);
                        track2Status = (offset1 + 1 > packet.length) ? 0 : (packet[offset1] & 0xFF);
                    } else if (packetFormatID2 == PacketFormat.FORMAT_ID_33.getFormatId()) {
                        final int offset1 = (110);
                        track2Status = (offset1 + 1 > packet.length) ? 0 : (packet[offset1] & 0xFF);
                    } else {
                        track2Status = 0;
                    }
                    map.put("track2Status", Integer.toString(track2Status));
                }
                // Every format other than 0x0c gets these keys, even when a reader returns ""
                // because it does not cover that ID.
                map.put("ksn", getKsn(packet));

                map.put("encTrack", getEncryptedTrack(packet));

                map.put("maskedPAN", getMaskedPan(packet));

                map.put("expiryDate", getExpiryDate(packet));

                map.put("cardholderName", getCardholderName(packet));
                // Formats 28, 30, 31 and 32 skip partialTrack, because getPartialTrack returns ""
                // for them.
                if (!((packetFormatID) == (PacketFormat.FORMAT_ID_28).getFormatId()
                        || (packetFormatID) == (PacketFormat.FORMAT_ID_30).getFormatId()
                        || (packetFormatID) == (PacketFormat.FORMAT_ID_31).getFormatId()
                        || (packetFormatID) == (PacketFormat.FORMAT_ID_32).getFormatId())) {

                    map.put("partialTrack", getPartialTrack(packet));
                }
            }
        }
    }

    /**
     * ID 0xF1 carries no version bytes and always reports the fixed triple {"3", "7", "0"}. IDs
     * 0xF2 and 0xF3 read bytes 11, 12 and 13, just after the 10-byte KSN at bytes 1 to 10. A
     * shorter packet or any other ID gives an empty array.
     */
    static String[] getFirmwareVersion(final byte[] packet) {
        final int formatID = (packet[0] & 0xFF);
        if ((formatID) == (PacketFormat.FORMAT_ID_KSN).getFormatId()) {
            return new String[]{"3", "7", "0"};
        } else if ((formatID) == (PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER).getFormatId()
                || (formatID) == (PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL).getFormatId()) {
            if (packet.length < 14) {
                return new String[0];
            }
            final String[] firmwareVersion;
            // Integer.toString of a signed byte, so a byte of 0x80 or above prints as negative,
            // for example 0x80 becomes "-128".
            final String firmwareVersionMajor = Integer.toString(packet[11]);
            final String firmwareVersionMinor = Integer.toString(packet[12]);
            final String firmwareVersionBuild = Integer.toString(packet[13]);
            (firmwareVersion = new String[3])[0] = (firmwareVersionMajor);
            firmwareVersion[1] = (firmwareVersionMinor);
            firmwareVersion[2] = (firmwareVersionBuild);
            return (firmwareVersion);
        }
        return new String[0];
    }

    /**
     * Only ID 0xF3 carries a voltage, and -1.0 is the result for every other case, including a
     * packet shorter than 16 bytes.
     */
    static double getBatteryVoltage(final byte[] packet) {
        final boolean useFormat3 =
                ((packet[0] & 0xFF)
                == (PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL).getFormatId());
        if (useFormat3) {
            if (packet.length < 16) {
                return -1.0;
            }
            // Bytes 14 and 15 are read as an unsigned big-endian count of thousandths. For
            // example, 0x0F 0xA0 is 4000, which gives 4.0.
            final double batteryVoltage =
                    ((((packet[14] & 0xFF) << 8)
                        | (packet[15] & 0xFF)) / (double)
                    1000);
            return (batteryVoltage);
        } else {
            return -1.0; // battery voltage not supported
        }
    }

    /**
     * Returns the KSN bytes as uppercase hex, two characters per byte, or "" for an unknown
     * format, an unknown 0x0c pattern, or a packet too short for the range.
     */
    static String getKsn(final byte[] packet) {
        // Every branch keeps 10 bytes except format 0x01, which uses 8.
        int length = 10;
        int start = 0;
        final int packetFormatID = (packet[0] & 0xFF);
        // Format 0x01 reads 8 bytes from offset 0x1f (31), so bytes 31 to 38, which end right
        // before its encrypted track at byte 39.
        if (packetFormatID == (PacketFormat.FORMAT_ID_1).getFormatId()) {
            start = 0x1f;
            length = 8;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_10).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_21).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_28).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_30).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_31).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_33).getFormatId()) {
            start = 0x23;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_7).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_11).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_18).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_22).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_29).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_32).getFormatId()) {
            start = 0x22;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_12).getFormatId()) {
            final int pattern = (packet[1] & 0xFF);
            if (pattern == 0x1) {
                start = 0x1a;
            } else if (pattern == 0x3) {
                start = 0x12;
            } else if (pattern == 0x4) {
                start = 0x40;
            } else if (pattern == 0x5) {
                start = 0x27;
            } else if (pattern == 0x6) {
                start = 0x39;
            } else {
                return "";
            }
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_KSN).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL).getFormatId()) {
            // For 0xF1 to 0xF3 the KSN is bytes 1 to 10, so the packet needs at least 11 bytes.
            start = 1;
        } else {
            return "";
        }

        // Guards the loop below. For example, an 11-byte 0xF1 packet passes (1 + 10 = 11), while a
        // 10-byte one returns "".
        if (start + length > packet.length) {
            return "";
        }

        // upper-case hex; '7' + 10 == 'A'
        String ksnString = new String();
        // Each byte gives two characters, high nibble first. A byte of 0x9C becomes "9C".
        for (int i = 0; i < length; i++) {
            final char highNibble = ((char) (((packet)[start + i] & 0xF0) >> 4));
            if (highNibble < 10) {
                ksnString += (((char) ('0' + (highNibble))));
            } else {
                ksnString += (((char) ('7' + (highNibble))));
            }
            final char lowNibble = ((char) ((packet)[start + i] & 0x0F));
            if (lowNibble < 10) {
                ksnString += (((char) ('0' + (lowNibble))));
            } else {
                ksnString += (((char) ('7' + (lowNibble))));
            }
        }
        return (ksnString);
    }

    /**
     * Converts a fixed ASCII slice to a string and pads it with spaces on the right to 26
     * characters. Format 0x0c instead builds a string that starts with the pattern number in
     * decimal and skips the padding. Formats not listed, such as 28, 30, 31, 32 and the KSN IDs,
     * return "".
     */
    private static String getPartialTrack(final byte[] packet) {
        String partialTrack = "";
        final int packetFormatID = (packet[0] & 0xFF);
        if (packetFormatID == (PacketFormat.FORMAT_ID_1).getFormatId()) {
            partialTrack = SwiperUtils.toAsciiString(packet,
                    5, 26);
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_10).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_21).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_33).getFormatId()) {
            partialTrack = SwiperUtils.toAsciiString(packet,
                    9, 26);
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_7).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_11).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_18).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_22).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_29).getFormatId()) {
            partialTrack = SwiperUtils.toAsciiString(packet,
                    8, 26);
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_12).getFormatId()) {
            final int cardPattern = (packet[1] & 0xFF);
            // Patterns 1 and 3 join four parts: the pattern digit, one character from byte 8, the
            // expiry digits from getExpiryDate, then 17 or 9 characters from byte 9. An expiry
            // that fails validation contributes "".
            if (cardPattern == 0x1) {
                return cardPattern + SwiperUtils.toAsciiString(packet, 8, 1) +
                       getExpiryDate(packet) + SwiperUtils.toAsciiString(packet, 9,
                        17);
            } else if (cardPattern == 0x3) {
                return cardPattern + SwiperUtils.toAsciiString(packet, 8, 1) +
                       getExpiryDate(packet) + SwiperUtils.toAsciiString(packet, 9,
                        9);
            } else if (cardPattern == 0x4) {
                return cardPattern + SwiperUtils.toAsciiString(packet, 4,
                        60);
            } else if (cardPattern == 0x5) {
                return cardPattern + SwiperUtils.toAsciiString(packet, 7,
                        20) + getExpiryDate(packet) + SwiperUtils.toAsciiString(packet,
                        27, 12);
            } else if (cardPattern == 0x6) {
                // Pattern 6 takes 53 characters from byte 4 and cuts at the first 0x7F, so a
                // packet with no 0x7F keeps all 53.
                final String data = SwiperUtils.toAsciiString(packet, 4, 53);
                final int lastDelimit = data.indexOf('\u007f');
                if (lastDelimit == -1) {
                    return cardPattern + data;
                }
                return cardPattern + data.substring(0, lastDelimit);
            }
        } else {
            return "";
        }

        // "%1$-26s" pads on the right with spaces and never cuts, so a longer string passes
        // through unchanged. A format-0x0c packet with an unknown pattern reaches this point with
        // "" and comes back as 26 spaces.
        if (partialTrack.length() != 26) {
            partialTrack = String.format("%1$-26s", partialTrack);
        }

        return (partialTrack);
    }

    /**
     * Formats 0x0c pattern 5, 32, 28, 30 and 31 read the name at a fixed offset. Any other format,
     * including 0x0c with another pattern, derives it from getPartialTrack.
     */
    private static String getCardholderName(final byte[] packet) {

        String cardholderName;
        final int packetFormatID = (packet[0] & 0xFF);
        if (packetFormatID == (PacketFormat.FORMAT_ID_12.getFormatId())) {
            if ((packet[1] & 0xFF) == 0x05) {
                cardholderName = SwiperUtils.toAsciiString(packet, 7, 20);
            } else {
                cardholderName = "";
            }
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_32.getFormatId())) {
            cardholderName = SwiperUtils.toAsciiString(packet, 8, 26);
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_28.getFormatId())
                || packetFormatID == (PacketFormat.FORMAT_ID_30).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_31).getFormatId()) {
            cardholderName = SwiperUtils.toAsciiString(packet, 9,
                    26);
        } else {
            // The partial track is cut at the first '^'. With no '^', the whole padded string, or
            // "", is returned.
            cardholderName = getPartialTrack(packet);
            final int nameDelimIndex = (cardholderName).indexOf("^");
            if (nameDelimIndex != -1) {
                cardholderName = (cardholderName).substring(0, nameDelimIndex);
            }
        }
        return (cardholderName);
    }

    /**
     * Builds the visible leading digits, then 'X' repeated for the hidden middle, then 4 trailing
     * digits. All digits are BCD nibbles written as '0' + nibble. Format 0x01 is the exception and
     * returns 4 unmasked digits from bytes 1 and 2.
     */
    private static String getMaskedPan(final byte[] packet) {
        int start, length, end, panLength;
        final int packetFormatID = (packet[0] & 0xFF);
        if (packetFormatID == (PacketFormat.FORMAT_ID_1).getFormatId()) {
            String firstDigits = new String();
            // A nibble above 9 comes out as one of ':' to '?' rather than a digit, since no check
            // is made here.
            firstDigits += ((char) ('0' + ((packet[1] & 0xF0) >> 4)));
            firstDigits += ((char) ('0' + (packet[1] & 0x0F)));
            firstDigits += ((char) ('0' + ((packet[2] & 0xF0) >> 4)));
            firstDigits += ((char) ('0' + (packet[2] & 0x0F)));
            return firstDigits;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_10).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_21).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_28).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_30).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_31).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_33).getFormatId()) {
            start = 2;
            end = 5;
            length = 3;
            // The PAN length is the signed byte 1. A value of 0x80 or above is negative, which
            // makes maskCount negative so no X is added.
            panLength = packet[1];
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_7).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_11).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_18).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_22).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_29).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_32).getFormatId()) {
            start = 2;
            end = 4;
            length = 2;
            panLength = packet[1];
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_12).getFormatId()) {
            final int cardPattern = (packet[1] & 0xFF);
            if (cardPattern == 0x1 || cardPattern == 0x3) {
                // Patterns 1 and 3 show no leading digits and fix the PAN length at 16: 0 leading,
                // 12 X's, then four digits from bytes 2 and 3.
                start = 0;
                end = 2;
                length = 0;
                panLength = 16;
            } else {
                return "";
            }
        } else {
            return "";
        }

        // Checks that the leading bytes and both trailing bytes at end and end + 1 fall inside the
        // packet.
        if (start + length > packet.length || end + 2 > packet.length) {
            return "";
        }

        String maskedPan = new String();

        // leading digits, masked middle, last four digits
        final int maskCount = (panLength) - ((length) << 1) - 4;
        for (int i = 0; i < length; i++) {
            maskedPan +=
                    (((char) ('0'
                            + (((packet)[start + i] & 0xF0)
                            >> 4))));
            maskedPan += (((char) ('0' + (((packet)[start + i] & 0x0F)))));
        }
        for (int i = 0; i < maskCount; i++) {
            maskedPan += 'X';
        }
        for (int i = 0; i < 2; i++) {
            maskedPan +=
                    (((char) ('0'
                            + (((packet)[end + i] & 0xF0)
                            >> 4))));
            maskedPan += (((char) ('0' + (((packet)[end + i] & 0x0F)))));
        }
        return (maskedPan);
    }

    /**
     * BCD digits from an offset fixed by the format. Returns "" when the digits are all zero or
     * are not exactly four decimal digits, which rejects any nibble above 9. Format 12 pattern 5
     * holds 3 bytes at that offset, and the first 2 give the four digits.
     */
    private static String getExpiryDate(final byte[] packet) {
        // For example, bytes 0x25 0x12 at the chosen offset give "2512", while a byte of 0x1A
        // gives "1:", which fails the four-digit check below.
        int start, length;
        final int packetFormatID = (packet[0] & 0xFF);
        if (packetFormatID == (PacketFormat.FORMAT_ID_1).getFormatId()) {
            start = 3;
            length = 2;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_10).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_21).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_28).getFormatId()) {
            start = 7;
            length = 2;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_7).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_11).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_18).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_22).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_29).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_32).getFormatId()) {
            start = 6;
            length = 2;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_30).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_31).getFormatId()
                   || packetFormatID == (PacketFormat.FORMAT_ID_33).getFormatId()) {
            start = 7;
            length = 2;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_12).getFormatId()) {
            final int cardPattern = (packet[1] & 0xFF);
            if (cardPattern == 0x1 || cardPattern == 0x3) {
                start = 4;
                length = 2;
            } else if (cardPattern == 0x5) {
                start = 2;
                length = 2;
            } else {
                return "";
            }
        } else {
            return "";
        }

        String expiryDate = new String();
        // Each byte is split high nibble first, the same way as in getMaskedPan.
        for (int i = 0; i < length; i++) {
            expiryDate +=
                    (((char) ('0'
                            + (((packet)[start + i] & 0xF0)
                            >> 4))));
            expiryDate += (((char) ('0' + (((packet)[start + i] & 0x0F)))));
        }
        if (expiryDate.equalsIgnoreCase("0000")) {
            return "";
        }

        // Four characters are always built here, so this match only rejects nibbles of 10 to 15,
        // which turn into ':' to '?'.
        if (!Pattern.matches("\\d{4}", expiryDate)) {
            return "";
        }

        return (expiryDate);
    }

    /**
     * Format 0x01 is returned as Base64 of 64 bytes. Every other listed format is returned as hex
     * of a fixed start and length, and any unlisted format or 0x0c pattern gives "".
     */
    private static String getEncryptedTrack(final byte[] packet) {
        int start = 0, length = 0;

        final int packetFormatID = (packet[0] & 0xFF);
        if (packetFormatID == (PacketFormat.FORMAT_ID_1).getFormatId()) {
            // Copies bytes 39 to 102 of a 104-byte packet, ending just before the CRC byte. A
            // shorter array makes System.arraycopy throw.
            final byte[] encTrack = new byte[64];
            System.arraycopy((packet), 39, encTrack, 0, 64);

            return new String(Base64Coder.encode(encTrack));
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_7).getFormatId()) {
            start = 44;
            length = 40;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_10).getFormatId()) {
            start = 45;
            length = 40;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_11).getFormatId()) {
            start = 45;
            // Byte 44 holds a count that is rounded up to a multiple of 8 for the hex length. For
            // example, a count of 37 gives (37 + 7) / 8 = 5, shifted to 40 bytes starting at byte
            // 45.
            length = ((int) (((packet)[(44)] + 7) / 8)) << 3;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_12).getFormatId()) {
            final int pattern = (packet[1] & 0xFF);
            if (pattern == 0x1) {
                start = 36;
                length = 48;
            } else if (pattern == 0x3) {
                start = 28;
                length = 56;
            } else if (pattern == 0x4) {
                start = 74;
                length = 16;
            } else if (pattern == 0x5) {
                start = 49;
                length = 32;
            } else if (pattern == 0x6) {
                start = 67;
                length = 16;
            } else {
                return "";
            }
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_18).getFormatId()) {
            start = 44;
            length = 24;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_21).getFormatId()) {
            start = 45;
            length = 24;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_22).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_29).getFormatId()) {
            start = 44;
            length = 64;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_28).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_30).getFormatId()
                || packetFormatID == (PacketFormat.FORMAT_ID_31).getFormatId()) {
            start = 49;
            length = 120;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_32).getFormatId()) {
            start = 48;
            length = 120;
        } else if (packetFormatID == (PacketFormat.FORMAT_ID_33).getFormatId()) {
            start = 45;
            length = 64;
        } else {
            return "";
        }

        // Bounds are not checked here, so the outcome for a range past the packet's end is up to
        // SwiperUtils.toHexString.
        return (SwiperUtils.toHexString(packet, start,
                length));
    }

    /**
     * Only format 0x0c with pattern 1, 3, 4, 5 or 6 yields a value; everything else gives "".
     */
    private static String getMembershipId(final byte[] packet) {
        if ((packet[0] & 0xFF) == (PacketFormat.FORMAT_ID_12).getFormatId()) {
            final int pattern = (packet[1] & 0xFF);
            final int start;
            if (pattern == 0x1 || pattern == 0x3) {
                start = 6;
            } else if (pattern == 0x4 || pattern == 0x6) {
                start = 2;
            } else if (pattern == 0x5) {
                start = 5;
            } else {
                return "";
            }

            String memberId = new String();

            // The ID is twelve 'X' characters followed by the hex of 2 bytes at a
            // pattern-dependent offset: 6 for patterns 1 and 3, 2 for patterns 4 and 6, and 5 for
            // pattern 5.
            for (int i = 0; i < 12; i++) {
                memberId += 'X';
            }
            memberId += SwiperUtils.toHexString(packet, start,
                    2);

            return (memberId);
        }
        return "";
    }
}
