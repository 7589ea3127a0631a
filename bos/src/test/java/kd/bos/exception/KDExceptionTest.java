/*
 * Checks how KDException builds its message, error code and cause from an error code, format
 * arguments and an optional Throwable, and what each constructor yields.
 */
package kd.bos.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class KDExceptionTest {

    @Test
    void messageIsTheCodeMessageFormattedWithTheArguments() {
        KDException e = new KDException(BosErrorCode.actionNotFound, "a/b not configured.");
        assertEquals("Action not found: a/b not configured.", e.getMessage());
        assertSame(BosErrorCode.actionNotFound, e.getErrorCode());
        assertNull(e.getCause());
        // A {} is not a slot, so 1 and 2 leave x {} y unchanged; on the next line, one argument
        // for two %s slots is expected to give back the raw template rather than throw.
        assertEquals("x {} y", new KDException(new ErrorCode("###", "x {} y"), 1, 2).getMessage());
        assertEquals("need %s and %s", new KDException(new ErrorCode("###", "need %s and %s"), "one").getMessage());
    }

    @Test
    void aTrailingThrowableIsTheCause() {
        IOException io = new IOException("disk");
        // A Throwable passed last is taken as the cause, not as a format argument.
        KDException e = new KDException(BosErrorCode.bosId, "failed", io);
        assertEquals("failed", e.getMessage());
        assertSame(io, e.getCause());
        assertSame(io, new KDException(io, BosErrorCode.systemError, "x").getCause());
        // With no other arguments, the cause's message disk is expected to fill the systemError
        // text.
        assertEquals("System error: disk", new KDException(io, BosErrorCode.systemError).getMessage());
        assertEquals("plain", new KDException("plain").getMessage());
    }
}
