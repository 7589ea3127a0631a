package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique, increasing long ids: the current time in milliseconds times 4096, moved on by one where
 * that was already handed out.
 */
public class ID {

    private static final AtomicLong last = new AtomicLong();

    private ID() {
    }

    public static long genLongId() {
        long now = System.currentTimeMillis() << 12;
        return last.updateAndGet(previous -> Math.max(previous + 1, now));
    }
}
