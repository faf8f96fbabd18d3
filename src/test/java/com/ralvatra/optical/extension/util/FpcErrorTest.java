/*
 * Maps numeric codes to FpcError.Error entries. Zero means no error. The cancelled code and the
 * unknown -4711 count as errors, while the enroll low-quality status and the unknown 4711 do not.
 * Codes outside the table map to FPC_ERROR_UNKNOWN, but getErrorCode still returns the raw number.
 */
package com.ralvatra.optical.extension.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FpcErrorTest {
    @Test
    public void mapsCodesToTheirValues() {
        assertEquals(FpcError.Error.FPC_ERROR_NONE, new FpcError(0).getErrorEnum());
        assertFalse(new FpcError(0).isError());

        FpcError cancelled = new FpcError(FpcError.Error.FPC_ERROR_CANCELLED.code);
        assertEquals(FpcError.Error.FPC_ERROR_CANCELLED, cancelled.getErrorEnum());
        assertTrue(cancelled.isError());
        // The code string is the enum name followed by the number in parentheses.
        assertEquals("FPC_ERROR_CANCELLED (-1)", cancelled.getErrorCodeString());

        FpcError lowQuality = new FpcError(FpcError.Error.FPC_STATUS_ENROLL_LOW_QUALITY.code);
        assertFalse(lowQuality.isError());
        assertTrue(lowQuality.describe().contains("FPC_STATUS_ENROLL_LOW_QUALITY"));
    }

    @Test
    public void unknownCodesKeepTheirNumber() {
        FpcError unknown = new FpcError(-4711);
        assertEquals(FpcError.Error.FPC_ERROR_UNKNOWN, unknown.getErrorEnum());
        assertEquals(-4711, unknown.getErrorCode());
        assertTrue(unknown.isError());
        assertFalse(new FpcError(4711).isError());
        assertEquals(FpcError.Error.FPC_ERROR_UNKNOWN, new FpcError(4711).getErrorEnum());
    }
}
