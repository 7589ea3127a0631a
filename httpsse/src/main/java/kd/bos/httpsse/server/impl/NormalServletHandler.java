/*
 * Streams the output of a named SSEService to an HTTP response, either on the container thread or
 * on a new thread in servlet async mode, chosen per call from SSEConfig. Both paths set the
 * configured extra headers and then use callService_internal. That method gets a KIterator from
 * ServiceExecutor and writes each string with the configured event message format. An IOException
 * while writing is logged and the status set to 500.
 */
package kd.bos.httpsse.server.impl;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.KIterator;
import kd.bos.httpsse.core.KIteratorResult;
import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.server.HttpUtils;
import kd.bos.httpsse.server.ServletHandler;
import kd.bos.httpsse.service.ServiceExecutor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 注意使用同步方式处理请求时，要求请求全部输出成功，否则会阻塞容器线程会造成很大危害。
 */
public class NormalServletHandler implements ServletHandler {

    private final Log log = LogFactory.getLog(NormalServletHandler.class);

    @Override
    public void callSSEService(String serviceName, String json, HttpServletRequest request, HttpServletResponse response) {

        // The flag is read on every call, so a changed setting applies from the next request on.
        if (SSEConfig.current().getSSEServerAsync()) {
            callSSEService_async(serviceName, json, request, response);
        } else {
            callSSEService_sync(serviceName, json, response);
        }
    }

    private void callSSEService_async(String serviceName, String json, HttpServletRequest request, HttpServletResponse response) {

        // Each async request gets its own new thread. The container thread returns as soon as that
        // thread is started, so async mode is entered before, or the container would end the response.
        AsyncContext ctx = request.startAsync();
        new Thread(() -> {

            // Headers are set on the worker thread before anything is written.
            HttpUtils.setResponseHeaders(response, SSEConfig.current().getSSEServerResponseOtherHeaders());
            ServletResponse resp = ctx.getResponse();

            try {
                callService_internal(serviceName, json, resp);
            } catch (IOException ex) {
                log.error(ex);
                response.setStatus(500);
            } finally {
                // Completing in finally ends the async request whatever the service throws;
                // otherwise the request would stay open until the container's async timeout.
                ctx.complete();
            }

        }).start();
    }

    private void callSSEService_sync(String serviceName, String json, HttpServletResponse response) {

        try {

            //验证服务名
            if (!serviceName.matches("^[a-zA-Z_$][a-zA-Z\\d_.$]*$")) {
                // For example, "a.b.Svc" passes and "1abc" or "a/b" fail. This exception is not an
                // IOException, so it escapes the catch below to the caller.
                throw new IllegalArgumentException("serviceName is illegal");
            }

            HttpUtils.setResponseHeaders(response, SSEConfig.current().getSSEServerResponseOtherHeaders());
            callService_internal(serviceName, json, response);

        } catch (IOException ex) {
            log.error(ex);
            response.setStatus(500);
        }

    }

    private static void callService_internal(String serviceName, String json, ServletResponse resp) throws IOException {
        KIterator<String> outputs = ServiceExecutor.execute(serviceName, json);
        KIteratorResult<String> result;
        // Pulls one result per pass and stops at the first result without a value.
        while ((result = outputs.tryGetNext()).hasValue()) {
            String msg = result.getItem();
            // The format is read for each message, so a setting change takes effect mid-stream.
            String msgFormat = SSEConfig.current().getEventMessageFormat();
            HttpUtils.outputOnce(resp.getOutputStream(), msg, msgFormat);
        }
    }
}
