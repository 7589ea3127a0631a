package kd.bos.xcache.server.env;

import com.codahale.metrics.MetricRegistry;

/**
 * Stand-in for the XCache server's environment: where its meters go and its start mode.
 */
public interface Environment {

    MetricRegistry metricRegistry();

    String mode();
}
