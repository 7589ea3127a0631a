package kd.sdk.kingscript.debug.config;

public class DebugConfig {

    private DebugConfig() {
    }

    /**
     * How long a script debug session lasts, in milliseconds (setting kingscript.debug.timeout).
     */
    public static long getTimeout() {
        return Long.getLong("kingscript.debug.timeout", 30 * 60 * 1000L);
    }
}
