/*
 * Adapts the Nacos ConfigService so that reads and publishes take a ConfigType enum instead of a
 * type string or a timeout. The inherited timeout and string-typed overloads get default bodies
 * that return null or false without doing any work.
 */
package kd.bos.nacos;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

public interface NacosConfigService extends ConfigService {

    /**
     * 获取配置.
     */
    String getConfig(String dataId, String group) throws NacosException;

    /**
     * 获取配置并监听.
     */
    String getConfigAndSignListener(String dataId, String group, Listener listener) throws NacosException;

    /**
     * This timeout overload ignores its arguments and returns null, so the listener is never
     * registered unless an implementation overrides it.
     */
    @Override
    default String getConfigAndSignListener(String dataId, String group, long timeoutMs, Listener listener) {
        return null;
    }

    /**
     * 发布配置.
     */
    boolean publishConfig(String dataId, String group, String content, ConfigType type) throws NacosException;

    /**
     * Returns false, reporting a failed publish, until overridden.
     */
    default boolean publishConfig(String dataId, String group, String content) {

        return false;
    }

    @Override
    default boolean publishConfig(String dataId, String group, String content, String type) {
        return false;
    }

    /**
     * 发布配置CAS模式.
     */
    boolean publishConfigCas(String dataId, String group, String content, String casMd5, ConfigType type) throws NacosException;

    /**
     * Like the plain publish, this returns false, so the CAS write is reported as not applied.
     */
    default boolean publishConfigCas(String dataId, String group, String content, String casMd5) {
        return false;
    }

    @Override
    default boolean publishConfigCas(String dataId, String group, String content, String casMd5, String type) {
        return false;
    }
}
