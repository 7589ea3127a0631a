package kd.bos.db;

import kd.bos.context.RequestContext;

/**
 * The tenant and account for which a piece of work sets up the thread's request context.
 */
public class RequestContextInfo {

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * Sets up the thread's request context; closing the result restores the previous one.
     */
    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext.set(new RequestContext(tenantId, accountId));
        return () -> RequestContext.set(previous);
    }
}
