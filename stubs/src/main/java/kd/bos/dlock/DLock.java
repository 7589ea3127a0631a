package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the distributed lock service: one lock per name within this JVM. unlock() and
 * close() do nothing when the calling thread does not hold the lock.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String name) {
        lock = locks.computeIfAbsent(name, n -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public void lock() {
        lock.lock();
    }

    public boolean tryLock(long timeoutMillis) {
        try {
            return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
