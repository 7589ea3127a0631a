/*
 * Writes each published string to an AsyncContext's response as an SSE event and ends the async
 * request when the stream finishes or fails. onNext uses the event message format. onError writes
 * the exception message in the error format.
 */
package kd.bos.httpsse.service.rx;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletOutputStream;

import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.server.HttpUtils;

public class AsyncHttpSubscriber implements SSESubscriber<String> {

    private final ServletOutputStream output;

    private final AsyncContext ctx;

    public AsyncHttpSubscriber(AsyncContext ctx) throws IOException {
        this.ctx = ctx;
        // The stream is fetched once, so a response that cannot give one makes construction fail
        // before any subscription.
        output = ctx.getResponse().getOutputStream();
    }

    @Override
    public void onNext(String msg) {
        String msgFormat = SSEConfig.current().getEventMessageFormat();
        try {
            HttpUtils.outputOnce(output,msg, msgFormat);
        } catch (IOException e) {
            // Wrapped because the interface allows no checked exceptions, and the RuntimeException
            // reaches the caller of onNext.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onError(Throwable ex) {
        String msgFormat = SSEConfig.current().getEventErrorFormat();
        try {
            HttpUtils.outputOnce(output,ex.getMessage(), msgFormat);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Completes the request even when writing the error fails.
            ctx.complete();
        }
    }

    @Override
    public void onComplete() {
        ctx.complete();
    }
}
