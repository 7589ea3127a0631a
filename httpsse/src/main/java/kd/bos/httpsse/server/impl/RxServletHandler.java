/*
 * Serves an SSE request on the reactive path, always in servlet async mode. It builds an
 * AsyncHttpSubscriber over the AsyncContext, looks up the named publisher in PublisherRepo and
 * hands both to SSEProducer. The producer runs the publisher on a pool thread, so this method
 * returns at once.
 */
package kd.bos.httpsse.server.impl;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.server.HttpUtils;
import kd.bos.httpsse.server.ServletHandler;
import kd.bos.httpsse.service.rx.AsyncHttpSubscriber;
import kd.bos.httpsse.service.rx.PublisherRepo;
import kd.bos.httpsse.service.rx.SSEProducer;
import kd.bos.httpsse.service.rx.SSEPublisher;
import kd.bos.httpsse.service.rx.SSESubscriber;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RxServletHandler implements ServletHandler {

    private final Log log = LogFactory.getLog(RxServletHandler.class);

    /**
     * callSSEService,使用rx,不管配置如何，都是异步模式
     */
    @Override
    public void callSSEService(String publisherName, String json, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Headers go on before async mode starts and before any byte is written.
        HttpUtils.setResponseHeaders(response, SSEConfig.current().getSSEServerResponseOtherHeaders());
        AsyncContext ctx = request.startAsync();
        try {
            ctx.setTimeout(SSEConfig.current().getAsyncContextTimeout());
            SSESubscriber<String> sub = new AsyncHttpSubscriber(ctx);
            SSEPublisher<String> pub = PublisherRepo.current().getOrCreate(publisherName);
            new SSEProducer<>(sub, pub).on(json);
        } catch (Throwable th) {
            // Any setup failure, such as an illegal publisher name, gives status 500 and the raw
            // exception message. The context is completed here so the request is closed.
            log.error(th);
            response.setStatus(500);
            HttpUtils.outputOnce(ctx.getResponse().getOutputStream(), th.getMessage(), "%s");
            ctx.complete();
        }
    }

}
