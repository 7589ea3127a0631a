/*
 * A thin wrapper that forwards each call to one SLF4J Logger; its constructor is package-private,
 * so instances come from LogFactory.
 */
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * The platform's logger, backed by SLF4J. error(String, Object...) takes {} placeholders.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    /**
     * String.valueOf turns a null exception message into the text "null" instead of passing null
     * as the message.
     */
    public void warn(Throwable t) {
        logger.warn(String.valueOf(t.getMessage()), t);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(Throwable t) {
        logger.error(String.valueOf(t.getMessage()), t);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    /**
     * SLF4J prints a Throwable given as the last argument as the event's exception, with its stack
     * trace.
     */
    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
