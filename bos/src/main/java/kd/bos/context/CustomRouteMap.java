/*
 * Keeps a per-thread map from entity name to chosen database route, stored in ThreadTruck under
 * db.customRouteMap and created on first use.
 */
package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.thread.ThreadTruck;

/**
 * Database routes chosen for entities by the current thread's work.
 */
public class CustomRouteMap {

    private static final String KEY = "db.customRouteMap";

    private CustomRouteMap() {
    }

    public static void setDBRouteKey(String entityName, String routeKey) {
        routes().put(entityName, routeKey);
    }

    public static String getDBRouteKey(String entityName) {
        return routes().get(entityName);
    }

    private static Map<String, String> routes() {
        // The map lives in the thread's ThreadTruck, so it lasts as long as that entry does, and
        // ApiRequestContext.initThreadLocal clears the ThreadTruck at the start of each request.
        return ThreadTruck.getOrCreate(KEY, HashMap::new);
    }
}
