/*
 * When SLF4J is bound to logback, construction builds a console appender that writes the time,
 * level, thread and logger, and attaches it only to the logger named stdot. With any other binding
 * it does nothing, and getConsoleAppender stays null.
 */
package kd.bos.logging.logback;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import kd.bos.logging.LogFactory;

import org.slf4j.LoggerFactory;

/**
 * The logback-backed factory: sets up a console appender named "stdot" on the logger "stdot".
 */
public class LogbackFactory extends LogFactory {

    private static final String STDOT = "stdot";

    /**
     * Volatile, so a thread calling getConsoleAppender sees the appender once another thread has
     * set it.
     */
    private static volatile ConsoleAppender<ILoggingEvent> consoleAppender;

    public LogbackFactory() {
        initConfig();
    }

    public static ConsoleAppender<ILoggingEvent> getConsoleAppender() {
        return consoleAppender;
    }

    private void initConfig() {
        // Skips setup when the logging backend is not logback, since the cast below would fail.
        if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext)) {
            return;
        }
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n");
        // The encoder and the appender are started before use, because logback does not write
        // through a component that has not been started.
        encoder.start();
        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        appender.setContext(context);
        appender.setName(STDOT);
        appender.setEncoder(encoder);
        appender.start();
        Logger stdot = context.getLogger(STDOT);
        // Non-additive, so stdot events go only to this appender and are not also written by the
        // root logger's appenders.
        stdot.setAdditive(false);
        stdot.addAppender(appender);
        consoleAppender = appender;
    }
}
