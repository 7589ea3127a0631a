package kd.bos.context;

import kd.bos.debug.DebugInfo;

/**
 * The tenant and account the current thread works for.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;
    private DebugInfo debugInfo;

    public RequestContext(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext context) {
        if (context == null) {
            current.remove();
        } else {
            current.set(context);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * The signed-in user; this platform part has no sign-in, so it is always 0.
     */
    public long getCurrUserId() {
        return 0L;
    }

    /**
     * The kind of client that sent the request; none is known here.
     */
    public String getClient() {
        return null;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }
}
