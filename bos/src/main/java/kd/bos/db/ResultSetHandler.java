/*
 * Turns a query's result set into one value of type T; a SQLException is passed on to the caller.
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
