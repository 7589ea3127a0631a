/*
 * Supplies the cache server bootstrap with the platform's shared metric registry and a mode that
 * is always mservice.
 */
package kd.bos.xcache.starter.env;

import com.codahale.metrics.MetricRegistry;

import kd.bos.metric.MetricSystem;
import kd.bos.xcache.server.env.Environment;

/**
 * 实现 {@link Environment}，用于获取 meter 与当前服务处于什么启动模式。
 */
public class MServiceEnvironment implements Environment {

    public static final String XCACHE_MSERVICE_MODE = "mservice";

    @Override
    public MetricRegistry metricRegistry() {
        return MetricSystem.getMetricRegistry();
    }

    @Override
    public String mode() {
        return XCACHE_MSERVICE_MODE;
    }

}
