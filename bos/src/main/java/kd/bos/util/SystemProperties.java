package kd.bos.util;

/**
 * Reads a setting from the JVM system properties, then from the environment variables.
 */
public class SystemProperties {

    private SystemProperties() {
    }

    public static String getWithEnv(String key) {
        return getWithEnv(key, null);
    }

    public static String getWithEnv(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value != null ? value : defaultValue;
    }
}
