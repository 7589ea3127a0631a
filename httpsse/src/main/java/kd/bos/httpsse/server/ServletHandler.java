/*
 * Selects the push handler for an SSE service and runs the service against the request and
 * response. The handler is chosen either from the configured server mode or from which service
 * interface the named class implements.
 */
package kd.bos.httpsse.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.server.impl.NormalServletHandler;
import kd.bos.httpsse.server.impl.RxServletHandler;
import kd.bos.httpsse.service.ClassRepo;
import kd.bos.httpsse.service.SSEService;
import kd.bos.httpsse.service.rx.SSEPublisher;

/**
 * servlet请求处理类
 */
public interface ServletHandler {

    /**
     * 根据配置文件的模式,决定消息推送的方式
     * @return ServletHandler
     */
    static ServletHandler getImpl() {
        // The mode comes from configuration and is matched case-insensitively, so "RX" selects the
        // reactive handler. Any value other than rx or normal throws.
        String svrMode = SSEConfig.current().getSSEServerMode();
        if (svrMode.equalsIgnoreCase("rx")) {
            return new RxServletHandler();
        } else if (svrMode.equalsIgnoreCase("normal")) {
            return new NormalServletHandler();
        } else {
            throw new RuntimeException("not support server mode:" + svrMode);
        }
    }

    /**
     *
     * @param serviceName sse service name
     * @return ServletHandler
     */
    static ServletHandler getImpl(String serviceName) {
        // SSEPublisher is checked first, so a class implementing both interfaces gets the reactive
        // handler. A class implementing neither throws, and SSEServiceExecute turns that into a
        // 500.
        if (ClassRepo.isImplementedBy(serviceName, SSEPublisher.class)) {
            return new RxServletHandler();
        } else if (ClassRepo.isImplementedBy(serviceName, SSEService.class)) {
            return new NormalServletHandler();
        } else {
            throw new RuntimeException("not support sse service :" + serviceName);
        }
    }

    /**
     *
     * @param serviceName sse service name
     * @param body  request body
     * @param req servlet request
     * @param resp servlet response
     */
    void callSSEService(String serviceName, String body, HttpServletRequest req, HttpServletResponse resp) throws IOException;
}
