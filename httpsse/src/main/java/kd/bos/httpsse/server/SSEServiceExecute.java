package kd.bos.httpsse.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs the SSE service on this node instead of forwarding it.
 */
public class SSEServiceExecute extends SSEServletBehavior {

    private final Log log = LogFactory.getLog(SSEServiceExecute.class);

    public SSEServiceExecute(HttpServlet servlet) {
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        // GET carries its arguments in the "args" query parameter, with "[]" as the fallback.
        String body = HttpUtils.getQueryString(req, "args", "[]");
        callHandler(body, req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        String body = HttpUtils.getRequestBody(req);
        callHandler(body, req, resp);
    }

    /**
     * Any failure, including a service class with no matching handler, becomes a 500 whose body is
     * the exception message in UTF-8. If writing that body fails, the error is only logged.
     */
    private void callHandler(String body, HttpServletRequest req, HttpServletResponse resp) {
        try {
            String serviceName = HttpUtils.getService(req).getServiceClass();
            ServletHandler si = ServletHandler.getImpl(serviceName);
            si.callSSEService(serviceName, body, req, resp);
        } catch (Exception e) {
            resp.setStatus(500);
            try {
                HttpUtils.outputOnce(resp.getOutputStream(), e.getMessage(), "%s\r\n");
            } catch (IOException ex) {
                log.error(ex);
            }
        }
    }
}
