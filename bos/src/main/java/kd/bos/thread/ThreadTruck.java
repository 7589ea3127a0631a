package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Values bound to the current thread, cleared when its life cycle ends (see ThreadLifeCycleManager)
 * and when a web request starts on it (see ApiRequestContext).
 */
public class ThreadTruck {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static Object get(String key) {
        return values.get().get(key);
    }

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    /**
     * The value bound to key, bound first to what creator makes when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOrCreate(String key, Supplier<T> creator) {
        return (T) values.get().computeIfAbsent(key, k -> creator.get());
    }

    public static void clear() {
        values.remove();
    }
}
