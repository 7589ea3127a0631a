package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Configuration values, held as system properties (see {@link SystemProperties}). A value changed
 * through {@link #setProperty(String, String)}, as the configuration service does, is reported to
 * the listeners observing its key.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static String getString(String key, String defaultValue) {
        return SystemProperties.getWithEnv(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue, String tenantId) {
        String value = getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void setProperty(String key, String value) {
        String old = System.setProperty(key, value);
        if (!value.equals(old)) {
            for (ConfigurationChangeListener listener : listeners.getOrDefault(key, Collections.emptyList())) {
                listener.onChange(key, value);
            }
        }
    }
}
