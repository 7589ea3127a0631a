/*
 * A single shared factory holding one DistributeSessionlessCache per region name, created on first
 * request; the regions all use the Redis connection pools kept by that class.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the distributed caches, one per region.
 */
public class CacheFactory {

    private static final CacheFactory common = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return common;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        // computeIfAbsent gives each region name one instance, so repeated calls return the same
        // object.
        return caches.computeIfAbsent(region, DistributeSessionlessCache::new);
    }
}
