package kd.bos.httpsse.service.rx;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Hands SSE callbacks to a Reactive Streams subscriber. It subscribes it at once, as the protocol
 * wants; items are not held back for demand (no back pressure), and nothing more is passed on once
 * the subscriber has cancelled.
 */
public class SSESubscriberAdapter<T> implements SSESubscriber<T> {

    private final Subscriber<T> subscriber;

    private volatile boolean cancelled;

    public SSESubscriberAdapter(Subscriber<T> subscriber) {
        this.subscriber = subscriber;
        subscriber.onSubscribe(new Subscription() {
            @Override
            public void request(long n) {
            }

            @Override
            public void cancel() {
                cancelled = true;
            }
        });
    }

    @Override
    public void onNext(T item) {
        if (!cancelled) {
            subscriber.onNext(item);
        }
    }

    @Override
    public void onError(Throwable error) {
        if (!cancelled) {
            subscriber.onError(error);
        }
    }

    @Override
    public void onComplete() {
        if (!cancelled) {
            subscriber.onComplete();
        }
    }
}
