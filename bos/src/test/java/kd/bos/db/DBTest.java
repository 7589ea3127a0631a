/*
 * Tests DB against the configured database: commit and rollback through TX handles, suspension by
 * notSupported, leak cleanup by checkLeak, and KSQL statement forms. The tests share t_dbtest,
 * created once before all of them, and use different fid values because fid is its primary key.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBTest {

    @BeforeAll
    static void table() {
        // "if not exists" lets setup run against a database that already has the table.
        DB.execute(DBRoute.base, "create table if not exists t_dbtest (fid int primary key, fname varchar(20))");
    }

    private static long count(String name) {
        return DB.query(DBRoute.base, "select count(*) from t_dbtest where fname = ?", new Object[]{name},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void transactionsCommitOrRollBack() {
        try (TXHandle tx = TX.requiresNew()) {
            // Inside a transaction an insert makes execute return true, and closing the handle
            // without markRollback commits the row.
            assertTrue(DB.execute(DBRoute.base, "insert into t_dbtest values (1, 'kept')", null));
        }
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.base, "insert into t_dbtest values (2, 'undone')", null);
            // The test expects a query inside the transaction to see the transaction's own
            // uncommitted insert.
            assertEquals(1L, count("undone"));
            // Once marked, close() rolls the insert back instead of committing it.
            tx.markRollback();
        }
        assertEquals(1L, count("kept"));
        assertEquals(0L, count("undone"));
        // With no transaction open, an update that matches no row (fid 99) makes execute return
        // false.
        assertFalse(DB.execute(DBRoute.base, "update t_dbtest set fname = 'x' where fid = ?", new Object[]{99}));
    }

    @Test
    void notSupportedSuspendsAndLeaksAreRolledBack() {
        // Left unclosed so that checkLeak below finds an open transaction.
        TXHandle outer = TX.requiresNew();
        DB.execute(DBRoute.base, "insert into t_dbtest values (3, 'leaked')", null);
        try (TXHandle suspended = TX.notSupported("test")) {
            // With the suspension on top of the stack, current() reports no transaction.
            assertNull(TX.current());
            // Runs outside the outer transaction and persists on its own, as the later count of 1
            // shows.
            DB.execute(DBRoute.base, "insert into t_dbtest values (4, 'alone')", null);
        }
        // Rolls back the outer transaction, which still holds fid 3.
        TX.checkLeak();
        assertNull(TX.current());
        assertEquals(0L, count("leaked"));
        assertEquals(1L, count("alone"));
        // fid 4 was committed while the transaction was suspended, so inserting it again breaks
        // the primary key and surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, () -> DB.execute(DBRoute.base, "insert into t_dbtest values (4, 'again')", null));
    }

    @Test
    void ksqlFormsAreTranslated() {
        // A KSQL create guarded by an existence check on KSQL_USERTABLES, which DB is expected to
        // turn into a statement its database accepts.
        String create = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_KSQL')"
                + "CREATE TABLE T_KSQL (FID BIGINT DEFAULT 0 NOT NULL, FKEY VARCHAR(10), FCREATE_TIME DATETIME);";
        String index = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_KSQL') "
                + "CREATE UNIQUE INDEX IDX_KSQL ON T_KSQL (FKEY)";
        // exitsTable is given the lowercase name, while the statement creates T_KSQL.
        assertFalse(DB.exitsTable(DBRoute.base, "t_ksql"));
        DB.execute(DBRoute.base, create);
        // The test relies on this call making FID the primary key, which the duplicate fid insert
        // below checks.
        DB.execute(DBRoute.base, "EXEC P_ALTERPK 'PK_KSQL', 'T_KSQL', 'FID', '1'");
        DB.execute(DBRoute.base, index);
        assertTrue(DB.exitsTable(DBRoute.base, "t_ksql"));
        // a second run finds the table and the index and does nothing
        DB.execute(DBRoute.base, create);
        DB.execute(DBRoute.base, index);
        DB.execute(DBRoute.base, "insert into t_ksql (fid, fkey) values (1, 'a')");
        // The same fid 1 is refused by the primary key.
        assertThrows(RuntimeException.class, () -> DB.execute(DBRoute.base, "insert into t_ksql (fid, fkey) values (1, 'b')"));
        // The same fkey 'a' is refused by the unique index IDX_KSQL.
        assertThrows(RuntimeException.class, () -> DB.execute(DBRoute.base, "insert into t_ksql (fid, fkey) values (2, 'a')"));
    }
}
