/*
 * Holds the property names and default for switching the cache node on and choosing its group,
 * plus the format that turns a group into an election name.
 */
package kd.bos.xcache.starter;

public class Constants {

    private Constants() {}

    /**
     * xcache的启动开关
     */
    public static final String PROPERTY_ENABLE = "xcache_enable";

    /**
     * 集群分组与选举的相关配置
     */
    public static final String PROPERTY_GROUP_NAME = "xcache_group";
    /**
     * With group g this yields the election name xcache_g, used by both ElectorService and
     * ElectorClient.
     */
    public static final String ELECT_CLUSTER_NAME_FORMAT = "xcache_%s";

    /**
     * 未配置PROPERTY_GROUP_NAME时使用的默认值
     */
    public static final String DEFAULT_GROUP_NAME = "default_group";

}
