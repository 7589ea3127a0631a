package kd.bos.instance;

import kd.bos.util.SystemProperties;

/**
 * What this instance is and how it is deployed, from settings.
 */
public class Instance {

    private Instance() {
    }

    public static String getClusterName() {
        return SystemProperties.getWithEnv("clusterName", "default");
    }

    public static String getAppName() {
        return SystemProperties.getWithEnv("appName", "bos");
    }

    public static String getInstanceId() {
        return SystemProperties.getWithEnv("instanceId", getAppName() + "-" + ProcessHandle.current().pid());
    }

    /**
     * A pure web node serves the web only and runs no microservices.
     */
    public static boolean isStandaloneWebNode() {
        return flag("instance.standaloneWebNode", false);
    }

    public static boolean isWebMserviceInOne() {
        return flag("instance.webMserviceInOne", true);
    }

    /**
     * With apps split, this instance runs only the apps of {@link #getAppIds()}.
     */
    public static boolean isAppSplit() {
        return flag("instance.appSplit", false);
    }

    public static String[] getAppIds() {
        String appIds = SystemProperties.getWithEnv("instance.appIds", "").trim();
        return appIds.isEmpty() ? new String[0] : appIds.split("\\s*,\\s*");
    }

    public static boolean isLightWeightDeploy() {
        return flag("instance.lightWeightDeploy", false);
    }

    private static boolean flag(String key, boolean defaultValue) {
        return Boolean.parseBoolean(SystemProperties.getWithEnv(key, String.valueOf(defaultValue)));
    }
}
