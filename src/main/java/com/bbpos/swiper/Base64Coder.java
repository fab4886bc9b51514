package com.bbpos.swiper;

import java.util.Base64;

/**
 * Base64 with the standard alphabet, '=' padding and no line breaks.
 */
final class Base64Coder {

    /**
     * An empty array gives an empty result; every 3 bytes become 4 chars.
     */
    static char[] encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }
}
