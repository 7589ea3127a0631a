package kd.bos.mservice.config;

import kd.bos.util.SystemProperties;

/**
 * How the microservices are assembled, read when this class is first used: the RPC type
 * (mservice.assembly.type: feign, dubbo or assembly) and the discovery type
 * (mservice.discovery.type: zookeeper, nacos or eureka).
 */
public class MserviceAssemblyConfig {

    private MserviceAssemblyConfig() {
    }

    public static String MSERVICE_RPC_TYPE = SystemProperties.getWithEnv("mservice.assembly.type");

    public static String MSERVICE_DISCOVERY_TYPE = SystemProperties.getWithEnv("mservice.discovery.type");
}
