package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * A transaction opened by {@link TX}, or a suspension of the thread's transaction. A transaction
 * runs on its own connection, opened at its first statement; close() commits it unless it was
 * marked for rollback, and ends it.
 */
public class TXHandle implements AutoCloseable {

    private final boolean suspension;
    private Connection connection;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean suspension) {
        this.suspension = suspension;
    }

    boolean isSuspension() {
        return suspension;
    }

    public Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DB.getConnection();
            connection.setAutoCommit(false);
        }
        return connection;
    }

    public void commit() {
        try {
            if (connection != null) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.remove(this);
        if (connection == null) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
