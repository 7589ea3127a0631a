package kd.bos.exception;

import java.util.IllegalFormatException;

/**
 * The platform's unchecked exception. Its message is the error code's message formatted with the
 * arguments; a Throwable given as the last argument, with no explicit cause, becomes the cause. Made
 * from a cause and no arguments, the message is formatted with the cause's message.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        this(BosErrorCode.bOS, message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(lastThrowable(args), errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, cause != null && (args == null || args.length == 0)
                ? new Object[] {cause.getMessage()} : args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
