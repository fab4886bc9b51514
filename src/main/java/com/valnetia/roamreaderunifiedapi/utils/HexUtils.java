package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Conversions between bytes, hex strings and ASCII text.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * Reads the bytes as one unsigned big-endian number; null or empty gives 0.
     */
    public static int byteArrayToInt(byte[] data) {
        int value = 0;
        if (data != null) {
            for (byte b : data) {
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }

    public static byte[] convertHexToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Each pair of hex digits becomes one character, e.g. "4142" gives "AB".
     */
    public static String convertHexToString(String hex) {
        StringBuilder text = new StringBuilder();
        for (byte b : convertHexToByteArray(hex)) {
            text.append((char) (b & 0xFF));
        }
        return text.toString();
    }

    /**
     * Each character becomes two upper-case hex digits, e.g. "AB" gives "4142".
     */
    public static String convertASCII2HexaDecimal(String ascii) {
        StringBuilder hex = new StringBuilder();
        for (char c : ascii.toCharArray()) {
            hex.append(String.format("%02X", (int) c & 0xFF));
        }
        return hex.toString();
    }
}
