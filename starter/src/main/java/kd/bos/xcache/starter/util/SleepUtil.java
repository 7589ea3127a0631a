/*
 * Wraps TimeUnit sleeping, so that clearing realSleep turns the retry delays in XCacheService and
 * ErrorUtil into log lines.
 */
package kd.bos.xcache.starter.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 睡眠工具。realSleep 为 false 时只记录日志，不实际睡眠。
 */
public class SleepUtil {

    private static final Logger log = LoggerFactory.getLogger(SleepUtil.class);

    /**
     * Volatile, so a change made on one thread is seen by threads that sleep later. When false,
     * waits return at once and no InterruptedException can occur.
     */
    public static volatile boolean realSleep = true;

    public static void sleepSeconds(int seconds) throws InterruptedException {
        if (realSleep) {
            TimeUnit.SECONDS.sleep(seconds);
        } else {
            log.info(String.format("Mock sleep %s seconds", seconds));
        }
    }
}
