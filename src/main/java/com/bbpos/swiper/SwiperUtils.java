package com.bbpos.swiper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte helpers of the packet decoder: the mask-block cipher and the hex and ASCII views of a
 * packet.
 */
final class SwiperUtils {

    /**
     * Decrypts one 8-byte block with a 16-byte two-key Triple-DES key (K1 K2 K1), ECB, no padding.
     */
    static byte[] decrypt(byte[] key, byte[] data) {
        // The key's first 8 bytes are repeated as the third DES key. key needs at least 16 bytes,
        // or arraycopy throws.
        byte[] fullKey = new byte[24];
        System.arraycopy(key, 0, fullKey, 0, 16);
        System.arraycopy(key, 0, fullKey, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fullKey, "DESede"));
            // With NoPadding, data must be a multiple of 8 bytes. Otherwise doFinal throws, and
            // that surfaces as IllegalStateException below.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Upper-case hex with no separators. The range is cut at the end of the array, so a length
     * running past it, or a length of 0 or less, gives only the bytes that exist.
     */
    static String toHexString(byte[] data, int offset, int length) {
        int end = Math.min(data.length, offset + length);
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < end; i++) {
            // 0xAB gives "AB"; the mask keeps a negative byte from sign-extending.
            hex.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0x0F, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(data[i] & 0x0F, 16)));
        }
        return hex.toString();
    }

    /**
     * One char per byte, 0x00 to 0xFF unchanged.
     */
    static String toAsciiString(byte[] data, int offset, int length) {
        // Unlike toHexString, an offset or length outside the array throws.
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }
}
