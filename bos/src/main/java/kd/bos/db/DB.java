/*
 * Every public operation goes through run, which takes the thread's transaction connection when
 * there is one, else opens a connection and closes it afterwards. Updates first pass through
 * translate, which may drop the statement or rewrite it; queries run their SQL untranslated.
 * prepare binds parameters by position. getConnection runs the schema resources the first time
 * each database URL is used in this JVM.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.util.SystemProperties;

/**
 * Plain JDBC on the configured database (settings db.url, db.user, db.password; H2 by default).
 * A statement joins the thread's current transaction (see {@link TX}), else it runs on its own
 * auto-commit connection. The KSQL forms "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE
 * KSQL_TABNAME = 'X') stmt", the same with KSQL_INDEXES/KSQL_INDNAME, and "EXEC P_ALTERPK 'pk',
 * 'table', 'cols', '1'" are translated; other SQL runs as given. Failures surface as
 * RuntimeException with the SQLException as cause. Every classpath resource kd/bos/db/schema.sql
 * is run once, when the database is first used.
 */
public class DB {

    private static final String SCHEMA = "kd/bos/db/schema.sql";

    /**
     * Group 1 is the catalog table, group 2 the quoted name and group 3 the statement to run;
     * DOTALL lets that statement span lines. Example: "IF NOT EXISTS (SELECT 1 FROM
     * KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_A') CREATE TABLE T_A (FID INT)" checks T_A and runs
     * " CREATE TABLE T_A (FID INT)".
     */
    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+(KSQL_USERTABLES|KSQL_INDEXES)\\s+WHERE\\s+"
                    + "(?:KSQL_TABNAME|KSQL_INDNAME)\\s*=\\s*'([^']+)'\\s*\\)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Groups 1 to 3 are the constraint, the table and the columns; the fourth quoted argument is
     * matched but not used.
     */
    private static final Pattern ALTER_PK = Pattern.compile(
            "\\s*EXEC\\s+P_ALTERPK\\s+'([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'[^']*'\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * upper on both sides makes the name check case-insensitive.
     */
    private static final String TABLE_EXISTS = "select 1 from information_schema.tables where upper(table_name) = upper(?)";

    private static final String INDEX_EXISTS = "select 1 from information_schema.indexes where upper(index_name) = upper(?)";

    /**
     * Marks the URLs whose schemas have already run.
     */
    private static final Set<String> initializedUrls = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // The result set and statement are closed once the handler returns, so the handler must
        // copy out what it needs.
        return run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /**
     * Returns true when the statement changed a row.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return update(route, sql, params) > 0;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            String translated = translate(connection, sql);
            // A statement skipped by its IF NOT EXISTS check counts as zero changed rows, so
            // execute returns false.
            if (translated == null) {
                return 0;
            }
            try (PreparedStatement ps = prepare(connection, translated, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return run(connection -> exists(connection, TABLE_EXISTS, tableName));
    }

    /**
     * A new connection to the configured database, in auto-commit mode.
     */
    public static Connection getConnection() throws SQLException {
        // The default is an H2 in-memory database that DB_CLOSE_DELAY=-1 keeps alive after the
        // last connection closes, with a lock wait of 10000 ms.
        String url = SystemProperties.getWithEnv("db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000");
        Connection connection = DriverManager.getConnection(url,
                SystemProperties.getWithEnv("db.user", "sa"), SystemProperties.getWithEnv("db.password", ""));
        // Checked again under the lock so concurrent first callers run the schemas once; if
        // runSchemas throws, the URL stays unmarked and the next connection tries again.
        if (!initializedUrls.contains(url)) {
            synchronized (initializedUrls) {
                if (!initializedUrls.contains(url)) {
                    runSchemas(connection);
                    initializedUrls.add(url);
                }
            }
        }
        return connection;
    }

    private static <T> T run(Work<T> work) {
        try {
            TXHandle tx = TX.current();
            if (tx != null) {
                // The transaction's connection belongs to its TXHandle and is not closed here.
                return work.run(tx.getConnection());
            }
            try (Connection connection = getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            // The message is copied from the SQLException, which stays available as the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters count from 1, so params[0] binds to the first '?'.
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    /**
     * The database's own form of a KSQL statement, or null when its IF NOT EXISTS check finds the
     * object already there.
     */
    private static String translate(Connection connection, String sql) throws SQLException {
        Matcher ifNotExists = IF_NOT_EXISTS.matcher(sql);
        if (ifNotExists.matches()) {
            // KSQL_USERTABLES checks a table name; KSQL_INDEXES checks an index name.
            String check = "KSQL_USERTABLES".equalsIgnoreCase(ifNotExists.group(1)) ? TABLE_EXISTS : INDEX_EXISTS;
            if (exists(connection, check, ifNotExists.group(2))) {
                return null;
            }
            // The guarded statement then goes through the P_ALTERPK check as well, so a guarded
            // primary-key change is translated too.
            sql = ifNotExists.group(3);
        }
        Matcher alterPk = ALTER_PK.matcher(sql);
        // Example: "EXEC P_ALTERPK 'PK_T', 'T_A', 'FID', '1'" becomes "ALTER TABLE T_A ADD
        // CONSTRAINT PK_T PRIMARY KEY (FID)".
        if (alterPk.matches()) {
            sql = "ALTER TABLE " + alterPk.group(2) + " ADD CONSTRAINT " + alterPk.group(1)
                    + " PRIMARY KEY (" + alterPk.group(3) + ")";
        }
        return sql;
    }

    private static boolean exists(Connection connection, String sql, String name) throws SQLException {
        try (PreparedStatement ps = prepare(connection, sql, new Object[]{name}); ResultSet rs = ps.executeQuery()) {
            // Any returned row means the object exists.
            return rs.next();
        }
    }

    private static void runSchemas(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (URL schema : Collections.list(DB.class.getClassLoader().getResources(SCHEMA))) {
                try (InputStream in = schema.openStream()) {
                    // Each resource is split at every ';', and blank pieces, such as the text
                    // after the last ';', are skipped.
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.isBlank()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read failure becomes an SQLException so it reaches callers the same way as
            // database errors, wrapped in a RuntimeException by run.
            throw new SQLException("cannot read " + SCHEMA, e);
        }
    }
}
