package kd.bos.xcache.server.metric;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metric.MetricSystem;

/**
 * Stand-in for the XCache server's meters: gauges named "xcache.&lt;type&gt;.&lt;name&gt;" in the
 * server's registry. A name can be registered once.
 */
public class MetricsCenter {

    private static final MetricsCenter center = new MetricsCenter();

    private volatile MetricRegistry registry = MetricSystem.getMetricRegistry();

    private final Set<String> names = ConcurrentHashMap.newKeySet();

    public static MetricsCenter get() {
        return center;
    }

    public void setRegistry(MetricRegistry registry) {
        this.registry = registry;
    }

    public <T> void register(String type, String name, Gauge<T> gauge) {
        String fullName = MetricRegistry.name("xcache", type, name);
        registry.register(fullName, gauge);
        names.add(fullName);
    }

    public void clear() {
        names.forEach(registry::remove);
        names.clear();
    }
}
