/*
 * Converts between hex text and bytes for the reader code. CommandSender turns command hex into
 * the byte list it sends, and both it and ResponseParser render received bytes as uppercase hex
 * for logs and status checks. The class holds no fields.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.support.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

final class ByteUtil {

    /**
     * Method to convert hex string to bytes
     */
    @Nullable
    static List<Byte> hexStringToBytes(String hexString) {
        // Null input, odd length or any non-hex character gives null, never a partial list; an
        // empty string passes both checks and yields an empty list.
        if (hexString == null) {
            return null;
        } else if (hexString.length() % 2 != 0) {
            return null;
        } else {
            List<Byte> d = new ArrayList<>();
            int byte0;
            int byte1;
            for (int i = 0; i < hexString.length() / 2; i++) {
                char hex0 = hexString.charAt(i * 2);
                char hex1 = hexString.charAt(i * 2 + 1);
                byte0 = hexCharToNibble(hex0);
                byte1 = hexCharToNibble(hex1);
                if (byte0 < 0 || byte1 < 0) {
                    return null;
                }
                // The high nibble is shifted left four and added to the low one: "1a" gives 1 and
                // 10, so 16 + 10 = 26, and "F0" gives 240, which the cast stores as -16.
                d.add((byte) ((byte0 << 4) + byte1));
            }

            return d;
        }
    }

    /**
     * Method to convert hex char to byte
     */
    private static byte hexCharToNibble(char hex0) {
        // Offsets from '0', 'a' or 'A' give the digit value, with 10 added for letters, e.g. 'c'
        // is 0x63 - 0x61 + 10 = 12; -1 marks a non-hex character for the caller to reject.
        if (hex0 >= '0' && hex0 <= '9') {
            return (byte) (hex0 - 0x30);
        } else if (hex0 >= 'a' && hex0 <= 'f') {
            return (byte) (hex0 - 0x61 + 10);
        } else if (hex0 >= 'A' && hex0 <= 'F') {
            return (byte) (hex0 - 0x41 + 10);
        } else
            return -1;
    }

    /**
     * method to convert bytes to string
     */
    static String bytesToString(byte[] data) {
        // Null or empty input gives null rather than an empty string; decoding uses the platform
        // default charset.
        if (null != data && 0 < data.length) {
            return new String(data, 0, data.length);
        }
        return null;
    }

    /**
     * method to convert bytes to hex
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : bytes) {
                // Masking stops sign extension, so -16 prints "f0", and padding makes 5 print
                // "05", keeping two characters per byte before upper-casing.
                int value = b & 0xFF;
                String hex = Integer.toHexString(value);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString().toUpperCase();
        } catch (Exception exception) {
            LogUtils.write("ByteUtil", exception);
        }
        return "";
    }

    /**
     * method to trim zero bytes
     */
    static byte[] trimZeroBytes(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            int firstNonZeroIndex = 0;
            int lastNonZeroIndex = bytes.length - 1;

            // Walks back past trailing zeros, then forward past leading zeros, e.g. {0,0,1,2,0}
            // gives indices 2 and 3 and returns {1,2}. An all-zero array leaves lastNonZeroIndex
            // at -1 and returns null, as do null and empty input.
            for (int startPointer = lastNonZeroIndex;
                 startPointer >= 0 && bytes[startPointer] == 0x00;
                 startPointer--) {
                lastNonZeroIndex = startPointer - 1;
            }

            for (int startPointer = 0;
                 startPointer <= lastNonZeroIndex && bytes[startPointer] == 0x00;
                 startPointer++) {
                firstNonZeroIndex = startPointer + 1;
            }

            if (lastNonZeroIndex < 0
                    && firstNonZeroIndex > lastNonZeroIndex) {
                return null;
            }

            if (lastNonZeroIndex < 0) {
                lastNonZeroIndex = bytes.length - 1;
            }

            if (firstNonZeroIndex > lastNonZeroIndex) {
                firstNonZeroIndex = 0;
            }

            byte[] result = new byte[lastNonZeroIndex - firstNonZeroIndex + 1];
            System.arraycopy(bytes, firstNonZeroIndex, result, 0, result.length);
            return result;
        } else {
            return null;
        }
    }
}
