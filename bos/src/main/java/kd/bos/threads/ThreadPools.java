package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private ThreadPools() {
    }

    /**
     * A pool that keeps coreSize threads, grows to maxSize for busy times (idle extra threads end
     * after 60 s) and names its threads name-1, name-2, ...
     */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        return new ThreadPoolExecutor(coreSize, maxSize, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), factory);
    }
}
