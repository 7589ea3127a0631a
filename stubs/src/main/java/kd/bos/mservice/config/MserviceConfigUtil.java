package kd.bos.mservice.config;

import kd.bos.util.SystemProperties;

/**
 * Stand-in for the microservice configuration center: the registry address of a kind
 * (zookeeper, nacos, eureka) is the setting mservice.registry.url.&lt;kind&gt;, null when unset.
 */
public class MserviceConfigUtil {

    private MserviceConfigUtil() {
    }

    public static String getRegisterUrlByType(String type) {
        return SystemProperties.getWithEnv("mservice.registry.url." + type);
    }
}
