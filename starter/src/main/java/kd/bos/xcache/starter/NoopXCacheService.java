/*
 * Runs when the cache node is disabled: start only logs that the service is not enabled, stop does
 * nothing, and isStarted always reports false. RealXCacheService extends it and inherits the name
 * XCache-Server.
 */
package kd.bos.xcache.starter;

import kd.bos.framework.lifecycle.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当 <code>xcache_enable</code> 未开启时的默认启动内容。
 */
public class NoopXCacheService implements Service {

    private static final Logger log = LoggerFactory.getLogger(NoopXCacheService.class);

    @Override
    public String getName() {
        return "XCache-Server";
    }

    @Override
    public void start() {
        log.info(String.format("Service [%s] no enabled.", getName()));
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return false;
    }
}
