/*
 * Checks ErrorCode's two lookups, one by a status-word string and one by an integer code. Every
 * code that has a value must be four upper-case hex digits other than 9000, and getEnum must map
 * that value back to the same constant.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorCodeTest {

    @Test
    public void statusWordLookup() {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.getValue() != null) {
                // 9000 is excluded because ResponseParser treats that status word as success.
                assertTrue(errorCode.getValue().matches("[0-9A-F]{4}") && !"9000".equals(errorCode.getValue()));
                assertEquals(errorCode, ErrorCode.getEnum(errorCode.getValue()));
            }
        }
        assertEquals(ErrorCode.CardExpired, ErrorCode.getEnum("6F04"));
        assertEquals(ErrorCode.CardReaderGeneralError, ErrorCode.getEnum("6FFF"));
    }

    @Test
    public void commErrorCodeLookup() {
        assertEquals(ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand, ErrorCode.getEnum(13));
        assertEquals(ErrorCode.ReaderTimeout, ErrorCode.getEnum(5));
        assertEquals(ErrorCode.CardReaderNotConnected, ErrorCode.getEnum(20));
        // A negative code still resolves to CardReaderGeneralError.
        assertEquals(ErrorCode.CardReaderGeneralError, ErrorCode.getEnum(-10));
    }
}
