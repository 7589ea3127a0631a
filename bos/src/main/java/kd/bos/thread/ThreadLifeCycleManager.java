/*
 * Counts nested start() calls per thread, so that only the matching outermost end() wipes
 * ThreadTruck. wrapExecutorService applies this pairing to each task a pool runs, so values that
 * one task binds do not reach the next task on the same worker thread.
 */
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Marks the start and end of a piece of work on a thread; when the outermost piece ends, the
 * thread's bound values (ThreadTruck) are cleared.
 */
public class ThreadLifeCycleManager {

    /**
     * A one-element array lets the counter be bumped in place without boxing; withInitial gives
     * each thread its own count, starting at zero.
     */
    private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    private ThreadLifeCycleManager() {
    }

    public static void start() {
        depth.get()[0]++;
    }

    public static void end() {
        // The <= 0 test also treats an end() with no earlier start() as outermost: the count drops
        // to -1, is removed and ThreadTruck is cleared. For example, start, start, end leaves 1
        // and keeps the values; the next end reaches 0 and clears them.
        if (--depth.get()[0] <= 0) {
            depth.remove();
            ThreadTruck.clear();
        }
    }

    /**
     * An executor whose tasks each run between start() and end().
     */
    public static ExecutorService wrapExecutorService(ExecutorService es) {
        return new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                // start() runs on the pool thread, not the caller's, so the count and the cleanup
                // apply to the worker.
                es.execute(() -> {
                    start();
                    try {
                        command.run();
                    } finally {
                        end();
                    }
                });
            }

            @Override
            public void shutdown() {
                es.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return es.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return es.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return es.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return es.awaitTermination(timeout, unit);
            }
        };
    }
}
