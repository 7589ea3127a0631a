package kd.bos.mservice.monitor;

/**
 * Stand-in for the service registry's entry of one instance.
 */
public class ServiceInfo {

    private final String appName;
    private final String instanceId;
    private final String ip;
    private final String webPort;

    public ServiceInfo(String appName, String instanceId, String ip, String webPort) {
        this.appName = appName;
        this.instanceId = instanceId;
        this.ip = ip;
        this.webPort = webPort;
    }

    public String getAppName() {
        return appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public String getWebPort() {
        return webPort;
    }
}
