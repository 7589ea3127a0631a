package kd.sdk.kingscript.debug.constant;

import kd.sdk.kingscript.debug.config.DebugConfig;

/**
 * 服务常量
 *
 */
public class KingScriptServiceConstant {

    /**
     * distribute region
     */
    public static final String REGION = "kingscript";
    /**
     * 调试超时时间 redis TTL，单位：秒
     */
    public static final int TIMEOUT = (int) (DebugConfig.getTimeout() / 1000L);

    /**
     * 24小时超时时间，单位：秒
     */
    public static final int TIMEOUT_24HOURS = 86400;
    /**
     * redis key delim
     */
    public static final char delim = 8;
}
