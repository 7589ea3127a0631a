package kd.bos.xcache.server;

import kd.bos.xcache.server.env.Environment;
import kd.bos.xcache.server.metric.MetricsCenter;

/**
 * Stand-in for the XCache server, which is not part of this project: it serves no cache. start()
 * sends the server's meters to the environment's registry; stop() removes them.
 */
public class Bootstrap {

    private final Environment environment;

    public Bootstrap(Environment environment) {
        this.environment = environment;
    }

    public void start() {
        MetricsCenter.get().setRegistry(environment.metricRegistry());
    }

    public void stop() {
        MetricsCenter.get().clear();
    }
}
