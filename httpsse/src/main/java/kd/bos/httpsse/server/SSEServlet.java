/*
 * Entry servlet for SSE requests. Each GET or POST looks up the service info, chooses a behaviour
 * and delegates to it. Outside the dev environment, a node that is not web-only and hosts the
 * request's app runs the service itself, and every other case is routed to a healthy node. In the
 * dev environment the choice is random, with a shared flag that makes a routed request always be
 * followed by a direct one.
 */
package kd.bos.httpsse.server;

import java.io.IOException;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.core.SSEServiceInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SSEServlet extends HttpServlet {

    private final Log log = LogFactory.getLog(SSEServlet.class);

    @Override
    public void init(ServletConfig config)
            throws ServletException {
        super.init(config);
    }
    private static int executedRequestCount = 0;

    /**
     * Set after a routed choice in dev mode, so the next request runs directly.
     */
    private static boolean isRouted = false;

    public SSEServletBehavior getBehaviorImpl(SSEServiceInfo svcInfo) {
        if(SSEConfig.current().getSSEDevEnv()) {
            log.info("!!!sse thread id:"+ Thread.currentThread().getId());
            log.info("!!!sse thread name:"+ Thread.currentThread().getName());

            // Example: two false draws in a row give a route that sets the flag, then a direct run
            // that clears it. The counter only counts true draws.
            boolean isExecuted = new Random().nextBoolean();
            // The counter and flag are shared by all requests, so they change under one lock.
            synchronized (SSEServlet.class) {
                if(isExecuted) {
                    executedRequestCount+=1;
                    log.info("!!!execute directly!!!,times:"+executedRequestCount);
                }else {
                    log.info("!!!execute by router");
                }
                if(isRouted||isExecuted) {
                    isRouted = false;
                    return new SSEServiceExecute(this);
                }
                isRouted = true;
            }

        }else {
            if(executeDirectly(svcInfo.getAppId()))  {
                return new SSEServiceExecute(this);
            }
        }
        return new SSEServiceRoute(this);
    }

    /**
     * A web-only node never runs services itself. Other nodes run directly only when isDeployApp
     * accepts the app.
     */
    private boolean executeDirectly(String appId) {
        boolean isStandaloneWebNode = HealthServiceUtils.isStandaloneWebNode();
        if (!isStandaloneWebNode){
            return HealthServiceUtils.isDeployApp(appId);
        }
        return false;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        SSEServiceInfo svcInfo = HttpUtils.getService(req);
        getBehaviorImpl(svcInfo).doGet(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        SSEServiceInfo svcInfo = HttpUtils.getService(req);
        getBehaviorImpl(svcInfo).doPost(req, resp);
    }
}
