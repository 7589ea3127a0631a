package kd.bos.mservice.appsplit;

import kd.bos.util.SystemProperties;

/**
 * Stand-in for the app split registry: the app name of the service that runs app X is the setting
 * mservice.appsplit.X, null when unset.
 */
public class AppSplitServiceManager {

    private AppSplitServiceManager() {
    }

    public static String getAppSplitService(String appId, String defaultAppName) {
        return SystemProperties.getWithEnv("mservice.appsplit." + appId, defaultAppName);
    }
}
