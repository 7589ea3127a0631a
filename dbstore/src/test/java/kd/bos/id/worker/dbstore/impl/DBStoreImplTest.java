/*
 * Runs DBStoreImpl against the basedata database in a fixed order, because the tests share one
 * store and the rows each test leaves behind. The tests cover creating the worker table, handing
 * out, reusing and exhausting worker ids, storing assign times and counters, and dropping
 * assignments whose instance is gone. Rows with ftype 0 hold worker assignments keyed by worker id
 * as text.
 */
package kd.bos.id.worker.dbstore.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.id.IDServiceAssignerConfig;
import kd.bos.instance.Instance;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DBStoreImplTest {

    private static final IDServiceAssignerConfig config = new IDServiceAssignerConfig();
    private static DBStoreImpl store;

    @BeforeAll
    static void setUp() {
        // The account and a limit of four worker ids must be set before the store is built, so the
        // ids can run out after four.
        System.setProperty("IDService.assigner.dbstore.account", "acct");
        System.setProperty("IDService.assigner.maxWorkerCount", "4");
        store = new DBStoreImpl();
    }

    /**
     * True when an assignment row exists for the worker id; the key is stored as text.
     */
    private static boolean assigned(int workerId) {
        return DB.query(DBRoute.basedata, "select 1 from t_cbs_id_worker_store where fworker_key = ? and ftype = 0",
                new Object[]{String.valueOf(workerId)}, rs -> rs.next());
    }

    @Test
    @Order(1)
    void initTableCreatesTheTableOnce() {
        assertFalse(DB.exitsTable(DBRoute.basedata, "t_cbs_id_worker_store"));
        // The first call creates the missing table and the second finds it there; both report
        // true.
        assertTrue(store.initTable());
        assertTrue(store.initTable());
    }

    @Test
    @Order(2)
    void workerIdsAreHandedOutReusedAndRunOut() {
        assertEquals(0, store.insertWorkerIdAndGet(config, "inst#127.0.0.1", 5000));
        assertEquals(1, store.insertWorkerIdAndGet(config, "inst#127.0.0.1", 5000));
        // 2 was checked long ago and nobody holds it: it is reused; 3 was checked just now: held back
        store.setWorkerIdAssignTime(2, String.valueOf(System.currentTimeMillis() - 60000));
        store.setWorkerIdAssignTime(3, String.valueOf(System.currentTimeMillis()));
        assertEquals(2, store.insertWorkerIdAndGet(config, "inst#127.0.0.1", 5000));
        // Of the ids 0 to 3, only 3 is left and its fresh time keeps it held, so this call has
        // nothing to give.
        KDException e = assertThrows(KDException.class, () -> store.insertWorkerIdAndGet(config, "inst#127.0.0.1", 5000));
        // The message names the limit 4 and lists the held-back ids in brackets.
        assertTrue(e.getMessage().contains("WorkerId已用完(4)"), e.getMessage());
        assertTrue(e.getMessage().contains("[3]"), e.getMessage());
    }

    @Test
    @Order(3)
    void assignTimesAndCounters() {
        // An id with no stored time gives null; a second set replaces the value rather than adding
        // a row.
        assertNull(store.getWorkerIdAssignedTime(9));
        store.setWorkerIdAssignTime(9, "123");
        store.setWorkerIdAssignTime(9, "456");
        assertEquals("456", store.getWorkerIdAssignedTime(9));
        // The counter starts at 1000 and each call returns the value before adding the step: 1000,
        // then 1050 after adding 50, then 1100.
        assertEquals(1000, store.getThenIncrement(config, "lock", "counter", 50));
        assertEquals(1050, store.getThenIncrement(config, "lock", "counter", 50));
        assertEquals(1100, store.getThenIncrement(config, "lock", "counter", 1));
    }

    @Test
    @Order(4)
    void cleanInvalidWorkerDropsDeadAssignments() throws InterruptedException {
        // Removes the assignments of the earlier tests so only the five below are checked.
        DB.execute(DBRoute.basedata, "delete from t_cbs_id_worker_store where ftype = 0");
        // the first rows checked: a host that no longer resolves, and a time that is not a number
        int renamed = store.insertWorkerIdAndGet(config, "renamed#host-renamed.invalid", 0);
        int unreadable = store.insertWorkerIdAndGet(config, "odd#127.0.0.1", 0);
        // A third # part that is not a number makes the row unreadable, and such a row is expected
        // to be kept.
        DB.execute(DBRoute.basedata, "update t_cbs_id_worker_store set fworker_info = ? where fworker_key = ? and ftype = 0",
                new Object[]{"odd#127.0.0.1#soon", String.valueOf(unreadable)});
        int unreachable = store.insertWorkerIdAndGet(config, "gone#192.0.2.1", 0);
        int dead = store.insertWorkerIdAndGet(config, "stopped#127.0.0.1", 0);
        int alive = store.insertWorkerIdAndGet(config, Instance.getInstanceId() + "#127.0.0.1", 0);
        // Lets the clock pass the assignment times before cleaning with a zero interval.
        Thread.sleep(5);
        store.cleanInvalidWorker(config, 0);
        // Expected: an unresolvable host, an unreachable address and an instance id other than the
        // running one lose their rows; the unreadable row and the current instance keep theirs.
        assertFalse(assigned(renamed));
        assertTrue(assigned(unreadable));
        assertFalse(assigned(unreachable));
        assertFalse(assigned(dead));
        assertTrue(assigned(alive));
    }
}
