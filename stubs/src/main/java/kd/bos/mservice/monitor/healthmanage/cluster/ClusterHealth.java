package kd.bos.mservice.monitor.healthmanage.cluster;

import kd.bos.util.SystemProperties;

/**
 * Stand-in for the cluster health monitor: the load of instance X is the setting
 * mservice.health.X, 0 when unset. Lower is healthier.
 */
public class ClusterHealth {

    private ClusterHealth() {
    }

    public static double getHealth(String instanceId) {
        return Double.parseDouble(SystemProperties.getWithEnv("mservice.health." + instanceId, "0"));
    }
}
