/*
 * Decides where a server-sent-event request can run. It answers whether this instance hosts a
 * given app, and for routing it picks the listed service instance with the lowest cluster health
 * value, breaking ties at random. The deployment checks read the Instance settings, and the
 * routing choice reads the service list and ClusterHealth each time it is called.
 */
package kd.bos.httpsse.server;

import java.security.SecureRandom;
import java.util.List;

import kd.bos.httpsse.core.MServiceNode;
import kd.bos.httpsse.core.StringUtils;
import kd.bos.instance.Instance;
import kd.bos.mservice.appsplit.AppSplitServiceManager;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;

import org.apache.commons.lang.ArrayUtils;

public class HealthServiceUtils {
    /**
     * Shared by all callers and used only when two or more candidates tie on the lowest health
     * value.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * 判断当前节点是否纯web节点
     *
     * @return
     */
    public static boolean isStandaloneWebNode() {
        return Instance.isStandaloneWebNode();
    }

    /**
     * 判断是否web和mservice单体
     *
     * @return
     */
    public static boolean isWebMserviceInOne() {
        return Instance.isWebMserviceInOne();
    }

    /**
     * 判断该节点是否部署某个应用
     *
     * @param appId
     * @return
     */
    public static boolean isDeployApp(String appId) {
        // Without app split, every node that is not web-only counts as hosting every app, so appId
        // is ignored. With app split, appId must be among this instance's app ids.
        if (!Instance.isAppSplit()) {
            return !Instance.isStandaloneWebNode();
        } else {
            return ArrayUtils.contains(Instance.getAppIds(), appId);
        }
    }

    public static MServiceNode getHealthMServiceNode(String appId) {
        if (StringUtils.isEmpty(appId)) throw new IllegalArgumentException("appid is null");

        String appName = null;
        // With app split, only instances whose app name matches the split service for appId are
        // candidates. Otherwise appName stays null and every listed instance is a candidate.
        if (Instance.isAppSplit()) {
            appName = AppSplitServiceManager.getAppSplitService(appId, null);
            if (appName == null) throw new RuntimeException("the app " + appId + " is not deployment");
        }

        List<ServiceInfo> serviceInfoList = ServiceInfoManger.getInstance().getServiceList();
        ServiceInfo se;

        // -2 marks that no candidate has been seen yet, and lower health wins. Example: health
        // 0.3, 0.1, 0.1 goes to temp 0.3 with index 0, then to temp 0.1 with index 1, then ties
        // and ends with count 2 and indexes [1, 2].
        double temp = -2;
        int count = 0;
        // Sized to the full list so ties can never overflow it. A new minimum resets count to 1
        // and overwrites slot 0, and entries past count are never read.
        int[] usefulIndexs = new int[serviceInfoList.size()];
        for (int i = 0; i < serviceInfoList.size(); i++) {
            ServiceInfo ss = serviceInfoList.get(i);
            if (appName == null || appName.equals(ss.getAppName())) {
                double hh = ClusterHealth.getHealth(ss.getInstanceId());
                if (temp == -2 || hh < temp) {
                    temp = hh;
                    count = 1;
                    usefulIndexs[0] = i;
                } else if (hh == temp) {
                    usefulIndexs[count++] = i;
                }
            }
        }

        if (count == 0) {
            se = null;
        } else if (count == 1) {
            se = serviceInfoList.get(usefulIndexs[0]);
        } else {
            se = serviceInfoList.get(usefulIndexs[random.nextInt(count)]);
        }

        // Reached when the list is empty or no instance matches the app name.
        if (se == null) throw new RuntimeException("can't find health instance to route");
        return new MServiceNode(se.getIp(), se.getAppName(), se.getWebPort());
    }

}
