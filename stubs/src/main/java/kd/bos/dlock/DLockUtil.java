package kd.bos.dlock;

import kd.bos.mservice.monitor.ServiceInfoManger;

/**
 * Stand-in for the lock service's instance check: an instance is alive while the service registry
 * stand-in lists it.
 */
public class DLockUtil {

    private DLockUtil() {
    }

    public static boolean isInstanceAlive(String instanceId) {
        return ServiceInfoManger.getInstance().getServiceList().stream()
                .anyMatch(service -> service.getInstanceId().equals(instanceId));
    }
}
