/*
 * Runs DBAtomicIncrServiceImpl against the configured database under a thread request context for
 * tenant "tenant" and account "account". The tests cover the counter operations, concurrent
 * increments, and the error code of a failing insert. Keys differ between tests, but the rows are
 * not removed afterwards.
 */
package kd.bos.atomicincr.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.db.RequestContextInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBAtomicIncrServiceImplTest {

    private final DBAtomicIncrServiceImpl service = new DBAtomicIncrServiceImpl();
    private AutoCloseable context;

    @BeforeEach
    void setUp() {
        // The service works under the thread's request context, so one is set up before each test
        // and closed after it.
        context = new RequestContextInfo("tenant", "account").setupThreadRequestContext();
    }

    @AfterEach
    void tearDown() throws Exception {
        context.close();
    }

    @Test
    void countersLiveInTheTable() {
        service.insert("job.a", 5L);
        service.insert("job.b", 7L);
        assertTrue(service.exist("job.a"));
        assertEquals(5L, service.get("job.a"));
        // batchGet leaves out keys that have no row, so job.none is absent instead of mapping to
        // null.
        assertEquals(Map.of("job.a", 5L, "job.b", 7L), service.batchGet(Set.of("job.a", "job.b", "job.none")));
        service.set("job.a", 10L);
        assertEquals(13L, service.incr("job.a", 3L));
        assertEquals(13L, service.get("job.a"));
        // incr on a missing key returns null and creates no row.
        assertNull(service.incr("job.none", 1L));
        assertFalse(service.exist("job.none"));
        service.del("job.a");
        assertFalse(service.exist("job.a"));
        assertNull(service.get("job.a"));
    }

    @Test
    void concurrentIncrementsAreNotLost() throws Exception {
        service.insert("race", 0L);
        // 6 threads doing 20 increments each must total 120, so any lost update would show.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<?>> futures = new ArrayList<>();
        for (int t = 0; t < 6; t++) {
            futures.add(pool.submit((Callable<Void>) () -> {
                // The request context is per thread, so each worker sets up its own.
                try (AutoCloseable c = new RequestContextInfo("tenant", "account").setupThreadRequestContext()) {
                    for (int i = 0; i < 20; i++) {
                        service.incr("race", 1L);
                    }
                }
                return null;
            }));
        }
        for (Future<?> future : futures) {
            // get rethrows any worker failure inside an ExecutionException, which fails the test.
            future.get();
        }
        pool.shutdown();
        assertEquals(120L, service.get("race"));
    }

    @Test
    void aFailingStatementCarriesTheAtomicIncrCode() {
        service.insert("twice", 1L);
        // A second insert of the same key fails with atomicIncr_insertError, keeps the underlying
        // cause, and leaves the stored value at 1.
        KDException e = assertThrows(KDException.class, () -> service.insert("twice", 2L));
        assertSame(BosErrorCode.atomicIncr_insertError, e.getErrorCode());
        assertNotNull(e.getCause());
        assertEquals(1L, service.get("twice"));
    }
}
