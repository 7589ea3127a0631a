/*
 * Binds one debug session to the current thread. setupThreadDebug stores it, getThreadDebug reads
 * it, and clearThreadDebug removes it, so a pooled thread carries no stale session into its next
 * task.
 */
package kd.bos.debug;

/**
 * A debug session that the current thread's work takes part in.
 */
public class DebugInfo {

    /**
     * Each thread sees only the value it set itself; on a thread that set nothing, getThreadDebug
     * returns null.
     */
    private static final ThreadLocal<DebugInfo> threadDebug = new ThreadLocal<>();

    private final String debugId;
    private final boolean cmd;

    public DebugInfo(String debugId, boolean cmd) {
        this.debugId = debugId;
        this.cmd = cmd;
    }

    public static void setupThreadDebug(DebugInfo debugInfo) {
        threadDebug.set(debugInfo);
    }

    public static DebugInfo getThreadDebug() {
        return threadDebug.get();
    }

    public static void clearThreadDebug() {
        threadDebug.remove();
    }

    public String getDebugId() {
        return debugId;
    }

    public boolean isCmd() {
        return cmd;
    }
}
