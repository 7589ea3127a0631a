package kd.bos.response;

import kd.bos.exception.ErrorCode;
import kd.bos.thread.ThreadTruck;

/**
 * The outcome of the current thread's request: the error it ended with, if any.
 */
public class ResponseHeader {

    private static final String KEY = "response.header";

    private ErrorCode errorCode;

    public static ResponseHeader get() {
        return ThreadTruck.getOrCreate(KEY, ResponseHeader::new);
    }

    public void error(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
