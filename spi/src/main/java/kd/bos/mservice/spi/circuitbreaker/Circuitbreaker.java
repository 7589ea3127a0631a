package kd.bos.mservice.spi.circuitbreaker;

import java.util.concurrent.Callable;

/**
 * 断路器抽象接口
 */
public interface Circuitbreaker extends AutoCloseable{

    Circuitbreaker withName(String name);

    Circuitbreaker withParams(Object... params);

    void setContent(String content);

    /**
     * 设置内容
     * @param content 断路器内容
     * @param tenantId 租户Id。需要多租户时启用
     */
    void setContent(String content, String tenantId);
    /**
     * Does nothing by default, so appId is ignored unless an implementation overrides this
     * overload.
     */
    default void setContent(String content, String tenantId,String appId){

    };

    /**
     * 开始使用断路器
     */
    Circuitbreaker begin();

    /**
     * 保护执行
     * @param callable 任务
     * @param <T> 任务返回数据类型
     * @return 返回任务结果
     */
    <T> T call(Callable<T> callable);

    void end();

    /**
     * Lets try-with-resources end the breaker automatically once begin has been called.
     */
    @Override
    default void close() {
        end();
    }
}
