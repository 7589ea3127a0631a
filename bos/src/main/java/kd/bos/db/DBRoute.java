package kd.bos.db;

/**
 * Names the database a statement goes to. All routes lead to the configured database here.
 */
public final class DBRoute {

    public static final DBRoute base = new DBRoute("sys");

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
