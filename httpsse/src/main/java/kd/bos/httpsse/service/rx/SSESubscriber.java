/*
 * Callback contract through which publishers push items, an error or completion. The static from
 * method adapts a Reactive Streams Subscriber to receive these calls.
 */
package kd.bos.httpsse.service.rx;

import org.reactivestreams.Subscriber;

public interface SSESubscriber<T> {

    static <T> SSESubscriber<T> from(Subscriber<T> subscriber) {
        return new SSESubscriberAdapter<>(subscriber);
    }

    void onNext(T item);

    void onError(Throwable error);

    void onComplete();

}
