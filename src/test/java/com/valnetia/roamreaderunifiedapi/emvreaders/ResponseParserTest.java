/*
 * Checks how ResponseParser splits a raw reply: the last two bytes are the status word and the
 * bytes before them are the body. 9000 means success. A reply that is only a status word has a
 * null body, and its word maps to an ErrorCode.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void splitsBodyAndStatusWord() throws Exception {
        ResponseParser ok = new ResponseParser(new byte[]{0x01, (byte) 0xAB, (byte) 0x90, 0x00});
        assertArrayEquals(new byte[]{0x01, (byte) 0xAB}, ok.getBody());
        assertEquals("01AB", ok.getBodyHex());
        assertEquals("9000", ok.getStatusWord());
        assertTrue(ok.isSuccess());

        // With just two bytes the body is null rather than an empty array.
        ResponseParser error = new ResponseParser(new byte[]{0x6F, 0x04});
        assertNull(error.getBody());
        assertFalse(error.isSuccess());
        assertEquals(ErrorCode.CardExpired, error.getErrorCode());

        // One byte cannot hold a status word, so construction throws.
        assertThrows(InvalidResponseException.class, () -> new ResponseParser(new byte[]{(byte) 0x90}));
    }
}
