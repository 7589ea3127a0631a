package kd.bos.mservice.monitor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

/**
 * Stand-in for the service registry: this instance (unless it is a pure web node, which runs no
 * services) and the peers of the setting mservice.peers, given as
 * "appName:instanceId:ip:webPort" entries separated by commas.
 */
public class ServiceInfoManger {

    private static final ServiceInfoManger instance = new ServiceInfoManger();

    private ServiceInfoManger() {
    }

    public static ServiceInfoManger getInstance() {
        return instance;
    }

    public List<ServiceInfo> getServiceList() {
        List<ServiceInfo> services = new ArrayList<>();
        if (!Instance.isStandaloneWebNode()) {
            services.add(new ServiceInfo(Instance.getAppName(), Instance.getInstanceId(),
                    NetAddressUtils.getLocalIpAddress(), WebPortUtil.getWebPort(WebPortUtil.getServerPort())));
        }
        for (String peer : SystemProperties.getWithEnv("mservice.peers", "").split(",")) {
            String[] fields = peer.trim().split(":");
            if (fields.length == 4) {
                services.add(new ServiceInfo(fields[0], fields[1], fields[2], fields[3]));
            }
        }
        return services;
    }
}
