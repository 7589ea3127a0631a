/*
 * Demo publisher that emits a numbered string a given number of times with a pause after each,
 * then completes. For example, "[3,50]" yields messages numbered 0, 1 and 2, with 50 ms after
 * each, then onComplete.
 */
package kd.bos.httpsse.service.rx;

import kd.bos.httpsse.core.JsonUtils;

public class DemoSSEPublisher implements SSEPublisher<String> {

    /**
     * 此处是一个简单Demo，输出传入的参数作为资源数
     */
    @Override
    public void pub(String json, SSESubscriber<? super String> subscriber) {

        try {
            //参数放在整数列表json中   [a,b] a是要产生的数量， b是多少毫秒发一个数,后面其他的参数随意
            Object[] args = JsonUtils.parseArray(json);
            // args[0] must be an Integer; a failed cast or an empty array ends in onError below.
            int count = (int) args[0];
            int ts = 100;
            if (args.length > 1) {
                ts = (int) args[1];
            }

            for (int i = 0; i < count; i++) {
                subscriber.onNext("！！！Thread:" + Thread.currentThread().getId()+",ts:"+System.currentTimeMillis() + "  no:" + i);
                // Sleeping blocks the publishing thread, which SSEProducer places on its pool.
                Thread.sleep(ts);
            }
            subscriber.onComplete();
        } catch (Throwable th) {
            subscriber.onError(th);
        }
    }
}
