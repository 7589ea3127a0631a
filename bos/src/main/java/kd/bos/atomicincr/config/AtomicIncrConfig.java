/*
 * Atomic-increment settings, each read per tenant through ConfigurationUtil with a default.
 */
package kd.bos.atomicincr.config;

import kd.bos.util.ConfigurationUtil;

public enum AtomicIncrConfig {

    /**
     * Increment through the database function bos_atomicincr_incr when it exists.
     */
    ATOMIC_INCR_EXECBY_FUNCTION("atomic.incr.execby.function", true);

    private final String key;
    private final boolean defaultValue;

    AtomicIncrConfig(String key, boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the tenant's value of the key, or the default (true for ATOMIC_INCR_EXECBY_FUNCTION)
     * when none is set.
     */
    public boolean getBoolean(String tenantId) {
        return ConfigurationUtil.getBoolean(key, defaultValue, tenantId);
    }
}
