package kd.bos.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.thread.ThreadTruck;

/**
 * The web request the current thread serves.
 */
public class ApiRequestContext {

    private static final ThreadLocal<ApiRequestContext> current = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    private ApiRequestContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /**
     * Starts the thread's state for a new request: the values of an earlier request are dropped,
     * the enter time is noted, and a request context is set up from the tenantid and accountid
     * headers unless one is already there.
     */
    public static void initThreadLocal(HttpServletRequest request, HttpServletResponse response) {
        current.set(new ApiRequestContext(request, response));
        ThreadTruck.clear();
        ThreadTruck.put("web.request_enter_time", System.currentTimeMillis());
        TX.setResponseException(null);
        if (RequestContext.get() == null) {
            RequestContext.set(new RequestContext(request.getHeader("tenantid"), request.getHeader("accountid")));
        }
    }

    public static HttpServletRequest getRequest() {
        return current.get().request;
    }

    public static HttpServletResponse getResponse() {
        return current.get().response;
    }
}
