/*
 * Runs on each Spring context refresh and, when LogbackFactory reports a console appender but the
 * "stdot" logger has no "stdot" appender, rebuilds the logback setup. It reads the private static
 * "factory" field of LogFactory by reflection and calls the private initConfig method of
 * LogbackFactory on it. Results go to standard output, not to the logging system being reset.
 */
package kd.bos.service.bootstrap.springboot.listener;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.LogbackFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class LogbackApplicationListener implements ApplicationListener<ContextRefreshedEvent> {

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		Logger stdotLogger = LoggerFactory.getLogger("stdot");
		// The cast relies on slf4j being bound to logback classic, so that getAppender can be
		// called by name.
		ch.qos.logback.classic.Logger stdotLogbackLogger = (ch.qos.logback.classic.Logger) stdotLogger;
		Appender<ILoggingEvent> stdotAppender = stdotLogbackLogger.getAppender("stdot");
		// A refresh that finds the "stdot" appender attached, or no console appender at all, skips
		// the reset entirely.
		if (LogbackFactory.getConsoleAppender() != null && stdotAppender == null) {
			try {
				// logback factory update reset config
				Field field = LogFactory.class.getDeclaredField("factory");
				field.setAccessible(true);
				// The field is static, so get takes null; any other LogFactory implementation is
				// left untouched.
				LogFactory factory = (LogFactory) field.get(null);
				if (factory instanceof LogbackFactory) {
					LogbackFactory logbackFactory = (LogbackFactory) factory;
					Method method = LogbackFactory.class.getDeclaredMethod("initConfig");
					method.setAccessible(true);
					method.invoke(logbackFactory);
					System.out.println("-----LogbackApplicationListener reset logback success-----");
				}
			} catch (Exception e) {
				// Any reflection failure, or an exception thrown inside initConfig, ends up here,
				// so context startup goes on without the reset.
				System.out.println("-----LogbackApplicationListener reset logback error-----");
				e.printStackTrace();
			}
		}
	}

}
