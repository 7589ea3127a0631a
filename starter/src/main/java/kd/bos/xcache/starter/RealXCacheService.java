/*
 * Runs a cache server node. Construction builds the server bootstrap, reads the group name and
 * prepares both an election participant and a master lookup for that group. start boots the
 * server, joins the election and registers a metric reporting the group's current master host, and
 * stop undoes the first two. Both methods are synchronized and guarded by isStarted, so repeated
 * calls do nothing.
 */
package kd.bos.xcache.starter;

import kd.bos.util.SystemProperties;
import kd.bos.xcache.server.Bootstrap;
import kd.bos.xcache.server.metric.MetricsCenter;
import kd.bos.xcache.starter.elect.ElectorClient;
import kd.bos.xcache.starter.elect.ElectorService;
import kd.bos.xcache.starter.env.MServiceEnvironment;
import kd.bos.xcache.starter.exception.XCacheErrorCodes;
import kd.bos.xcache.starter.util.ErrorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当 <code>xcache_enable=true</code> 时的启动内容。
 */
public class RealXCacheService extends NoopXCacheService {

    private static final Logger log = LoggerFactory.getLogger(RealXCacheService.class);

    /**
     * Metric中master节点的名称
     */
    private static final String METER_OF_MASTER_NODE = "master_node";

    /**
     * 启动器
     */
    private final Bootstrap bootstrap;
    /**
     * 是否启动过
     */
    private volatile boolean isStarted = false;
    /**
     * 集群名称
     */
    private final String group;

    /**
     * 选举服务端
     */
    private final ElectorService electorService;
    /**
     * 选举客户端
     */
    private final ElectorClient electorClient;

    public RealXCacheService() {
        bootstrap = new Bootstrap(new MServiceEnvironment());
        // The group must be read before the elector service is built, because the group fixes
        // which election the service joins.
        group = getGroupName();
        electorService = new ElectorService(group);
        electorClient = new ElectorClient();
    }

    @Override
    public synchronized void start() {
        if (isStarted) {
            return;
        }
        // Only a start that completes every step sets the flag to true.
        isStarted = doStart();
    }

    private boolean doStart() {
        // Order matters: the server is started before this node enters the election, and the
        // metric is registered last. Its lambda queries the election on every read, so it follows
        // master changes and can yield null while there is no master.
        try {
            // 启动服务
            bootstrap.start();
            // 启动选举
            electorService.start();
            // 注册指标
            MetricsCenter.get().register(
                "server", METER_OF_MASTER_NODE,
                () -> electorClient.getHost(group));
            return true;
        } catch (Exception e) {
            // Parts that did start are stopped before logErrorAndExit ends the process with status
            // 1.
            doStop();
            ErrorUtil.logErrorAndExit(log, e, XCacheErrorCodes.SERVICE_STARTED_ERROR);

            return false;
        }
    }

    @Override
    public synchronized void stop() {
        if (!isStarted) {
            return;
        }
        doStop();
        // The flag is cleared even when a stop step fails, because doStop only logs errors and
        // never rethrows them.
        isStarted = false;
    }

    /**
     * Stops in reverse start order. Errors are logged, never rethrown. If electorService.stop()
     * throws, bootstrap.stop() still runs.
     */
    private void doStop() {
        try {
            electorService.stop();
        } catch (Exception e) {
            ErrorUtil.logError(log, e, XCacheErrorCodes.SERVICE_STOP_ERROR);
        }
        try {
            bootstrap.stop();
        } catch (Exception e) {
            ErrorUtil.logError(log, e, XCacheErrorCodes.SERVICE_STOP_ERROR);
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    private String getGroupName() {
        // Falls back to DEFAULT_GROUP_NAME, which gives the election name xcache_default_group.
        return SystemProperties.getWithEnv(
            Constants.PROPERTY_GROUP_NAME, Constants.DEFAULT_GROUP_NAME);
    }
}
