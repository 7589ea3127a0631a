package kd.bos.logging;

import kd.bos.logging.logback.LogbackFactory;

import org.slf4j.LoggerFactory;

/**
 * Hands out Logs. The factory in use is held in the private field "factory".
 */
public class LogFactory {

    private static LogFactory factory = new LogbackFactory();

    public static Log getLog(Class<?> clazz) {
        return factory.newLog(clazz);
    }

    protected Log newLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
