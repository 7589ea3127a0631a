/*
 * Constant ErrorCode values, one per kind of platform failure, each keyed by a distinct code
 * string under the bos. prefix.
 */
package kd.bos.exception;

/**
 * The platform's error codes. Each message takes the exception's arguments as %s.
 */
public class BosErrorCode {

    /**
     * Private, so the class only holds constants.
     */
    private BosErrorCode() {
    }

    /**
     * A bare %s message makes the first argument the whole text. KDException(String) uses this
     * code, so its message comes through unchanged.
     */
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");

    /**
     * With several arguments only the first fills the %s, because String.format ignores extra
     * ones; ("a", "b") gives "System error: a".
     */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "System error: %s");

    public static final ErrorCode actionNotFound = new ErrorCode("bos.actionNotFound", "Action not found: %s");

    public static final ErrorCode actionMethodNotFound = new ErrorCode("bos.actionMethodNotFound", "Action method not found: %s");

    public static final ErrorCode atomicIncr_insertError = new ErrorCode("bos.atomicIncr.insertError", "%s");

    public static final ErrorCode atomicIncr_setError = new ErrorCode("bos.atomicIncr.setError", "%s");

    public static final ErrorCode atomicIncr_delError = new ErrorCode("bos.atomicIncr.delError", "%s");

    public static final ErrorCode atomicIncr_incrBySqlError = new ErrorCode("bos.atomicIncr.incrBySqlError", "%s");

    public static final ErrorCode bosId = new ErrorCode("bos.id", "%s");

    public static final ErrorCode rabbitmqConfiguration = new ErrorCode("bos.rabbitmqConfiguration", "RabbitMQ configuration error: %s");

    public static final ErrorCode mqServerConfiguration = new ErrorCode("bos.mqServerConfiguration", "%s");
}
