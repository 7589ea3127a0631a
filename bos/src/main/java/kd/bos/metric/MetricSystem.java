/*
 * One process-wide Dropwizard MetricRegistry, created when the class loads and shared by every
 * caller of getMetricRegistry.
 */
package kd.bos.metric;

import com.codahale.metrics.MetricRegistry;

public class MetricSystem {

    private static final MetricRegistry registry = new MetricRegistry();

    private MetricSystem() {
    }

    public static MetricRegistry getMetricRegistry() {
        return registry;
    }
}
