/*
 * Chooses the real or no-op service once, at construction, from the xcache_enable setting, and
 * forwards name, start, stop and started state to that service. After the chosen service starts,
 * and only when the cache client is enabled, it probes the distributed cache with a contains call.
 * The probe is retried with growing pauses, and the process exits if the cache never answers.
 */
package kd.bos.xcache.starter;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.framework.lifecycle.Service;
import kd.bos.util.SystemProperties;
import kd.bos.xcache.starter.exception.XCacheErrorCodes;
import kd.bos.xcache.starter.util.ErrorUtil;
import kd.bos.xcache.starter.util.SleepUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * xcache 启动器。
 *
 * <p>根据{@link XCacheService#isServiceEnabled()}判断的结果，
 * 委托给 {@link RealXCacheService} 或者 {@link NoopXCacheService} 执行。
 *
 * <p>启动委托服务后，再进行与客户端相关的检查（如缓存服务是否可用）。
 *
 */
public class XCacheService implements Service {

    private static final Logger log = LoggerFactory.getLogger(XCacheService.class);

    public static final String XCACHE_ENABLE = "xcache_enable";

    /**
     * 客户端启动时检查服务端启动重试次数
     */
    public static final int DEFAULT_RETRY_TIMES = 5;

    /**
     * 客户端探活测试Key
     */
    public static final String CACHE_TEST_KEY = "_cache_test_";

    /**
     * 类似装饰器模式，生成对应的服务，默认情况下启动 {@link NoopXCacheService}。
     */
    private Service delegate = isServiceEnabled() ? new RealXCacheService() : new NoopXCacheService();

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public void start() {
        // 1. 启动XCache服务
        delegate.start();
        // 2. 客户端启动时检查是否能正常连接到服务端。失败后最多重试 DEFAULT_RETRY_TIMES 次。
        clientCheckXCacheService();
    }

    private void clientCheckXCacheService() {
        if (!CacheConfigKeys.isXCacheClientEnabled()) {
            return;
        }
        // Trace: probes run with checkTimes 0 through 5 and sleep 0, 10, 20, 30, 40 and 50 seconds
        // before each one. That is at most six probes and 150 seconds of waiting before giving up.
        int checkTimes = 0;
        Exception exception = null;
        do {
            try {
                // 每次重试前的等待时间递增10s
                SleepUtil.sleepSeconds(10 * checkTimes);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying. The exception from the last
                // probe, if there was one, still leads to the exit below.
                Thread.currentThread().interrupt();
                break;
            }
            exception = checkCacheAvailable();
            checkTimes++;
        } while (exception != null && checkTimes <= DEFAULT_RETRY_TIMES);

        if (exception != null) {
            // 如果重试次数达到上限，且一直存在异常，则报错退出
            ErrorUtil.logErrorAndExit(log, exception, XCacheErrorCodes.CACHE_SERVER_NOT_READY_ERROR);
        }
    }

    /**
     * Returns the failure instead of throwing it, so the loop can keep it for the final report. A
     * null result means the cache answered.
     */
    private static Exception checkCacheAvailable() {
        try {
            DistributeSessionlessCache distributeSessionlessCache
                = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            // 访问一次缓存，出现异常即视为服务不可用
            distributeSessionlessCache.contains(CACHE_TEST_KEY);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public boolean isStarted() {
        return delegate.isStarted();
    }

    /**
     * 节点服务是否启动
     * <ul>
     * <li>为 <code>true</code> 时：启动为XCache的服务节点；</li>
     * <li>为 <code>false</code> 时：不启动XCache。</li>
     * </ul>
     */
    private boolean isServiceEnabled() {
        // An unset property, or any value other than true (case ignored), parses to false and
        // selects the no-op service.
        return Boolean.parseBoolean(SystemProperties.getWithEnv(XCACHE_ENABLE));
    }
}
