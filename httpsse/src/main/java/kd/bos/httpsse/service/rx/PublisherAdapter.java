/*
 * Bridges an SSEPublisher to a Reactive Streams Publisher. It holds the JSON argument and, on each
 * subscribe, runs pub with it on the subscribing thread, with the subscriber wrapped in
 * SSESubscriberAdapter.
 */
package kd.bos.httpsse.service.rx;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

/**
 * Pub的适配器,符合响应式协议
 */
public class PublisherAdapter<T> implements Publisher<T> {

    private final SSEPublisher<T> ssePub;

    private final String json;

    public PublisherAdapter(String json, SSEPublisher<T> ssePub) {
        this.json = json;
        this.ssePub = ssePub;
    }


    @Override
    public void subscribe(Subscriber<? super T> subscriber) {

        ssePub.pub(json,new SSESubscriberAdapter<>(subscriber));

    }

}
