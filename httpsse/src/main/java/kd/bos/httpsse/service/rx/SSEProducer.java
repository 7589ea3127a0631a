/*
 * Connects one subscriber to one publisher for a single request. Calling on turns a
 * PublisherAdapter into a Flux and subscribes, forwarding items, error and completion to the
 * SSESubscriber. Calling close disposes that subscription and needs on to have run first, since
 * disposable stays null until then.
 */
package kd.bos.httpsse.service.rx;

import java.util.concurrent.ExecutorService;

import kd.bos.httpsse.core.SSEConfig;
import kd.bos.threads.ThreadPools;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * 在共享的线程池中执行发布者，并把数据转给订阅者。
 */
public class SSEProducer<T> implements AutoCloseable {

    /**
     * Created once when the class is initialized, with core and maximum sizes read from SSEConfig
     * at that moment; later setting changes do not resize it.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService(
            "SSEProducer_ExecutorService",
            SSEConfig.current().getSSERxProducerCoreThreads(),
            SSEConfig.current().getSSERxProducerMaxThreads()
    );

    private final SSEPublisher<T> pub;

    private final SSESubscriber<T> sub;

    private Disposable disposable;

    public SSEProducer(SSESubscriber<T> sub,SSEPublisher<T> pub) {
        this.sub = sub;
        this.pub = pub;
    }

    public void on(String args) {
        // PublisherAdapter runs pub inside subscribe, so subscribeOn moves the whole publication
        // onto a pool thread and this call returns without waiting.
        disposable = Flux.from(new PublisherAdapter<T>(args, pub))
                .subscribeOn(Schedulers.fromExecutorService(executorService))
                .subscribe(
                        sub::onNext,
                        sub::onError,
                        sub::onComplete
                );
    }

    @Override
    public void close()  {
        disposable.dispose();
    }
}
