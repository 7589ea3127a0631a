/*
 * Logs an exception under an error code and can also end the JVM.
 */
package kd.bos.xcache.starter.util;

import kd.bos.exception.ErrorCode;

import org.slf4j.Logger;

public class ErrorUtil {

    private ErrorUtil() {}

    public static void logError(Logger log, Exception e, ErrorCode errorCode) {
        // The code's message template receives the exception's message, and a null message is
        // formatted as the text null.
        String errorMessage = String.format(errorCode.getMessage(), e.getMessage());
        log.error(String.format("[%s]: %s", errorCode.getCode(), errorMessage), e);
    }

    public static void logErrorAndExit(Logger log, Exception e, ErrorCode errorCode) {
        logError(log, e, errorCode);
        try {
            // The 30-second wait comes before System.exit(1). Any failure of that wait, including
            // an interruption, is swallowed so the exit still happens.
            SleepUtil.sleepSeconds(30);
        } catch (Exception ignore) {
        }
        System.exit(1);
    }
}
