package kd.bos.atomicincr;

import java.util.Map;
import java.util.Set;

/**
 * Named counters that are incremented atomically.
 */
public interface AtomicIncrService {

    boolean exist(String key);

    void insert(String key, Long initValue);

    void set(String key, Long value);

    void del(String key);

    Long get(String key);

    Map<String, Long> batchGet(Set<String> keys);

    /**
     * Adds step to the key's value and returns the new value; null when the key does not exist.
     */
    Long incr(String key, Long step);
}
