package kd.bos.httpsse.service.rx;

/**
 * 简单的发布接口，不支持背压。
 */
public interface SSEPublisher<T> {

    /**
     * 发布者直接传参得到回调的数据
     */
    void pub(String json, SSESubscriber<? super T> subscriber);

}
