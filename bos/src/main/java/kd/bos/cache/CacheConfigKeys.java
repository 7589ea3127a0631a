package kd.bos.cache;

import kd.bos.util.SystemProperties;

public class CacheConfigKeys {

    private CacheConfigKeys() {
    }

    /**
     * Whether this node is an XCache client that must reach the cache at start.
     */
    public static boolean isXCacheClientEnabled() {
        return Boolean.parseBoolean(SystemProperties.getWithEnv("xcache_client_enable", "false"));
    }
}
