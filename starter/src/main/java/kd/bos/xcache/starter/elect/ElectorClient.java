/*
 * Looks up the master of a cache group's election and returns its host, or null when no master is
 * known. RealXCacheService uses it to feed the master_node metric.
 */
package kd.bos.xcache.starter.elect;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.Node;
import kd.bos.redis.pool.XCacheMServiceHostFetcher;
import kd.bos.xcache.starter.Constants;

/**
 * 基于选举获取 XCache Master 的地址。
 */
public class ElectorClient implements XCacheMServiceHostFetcher {

    /**
     * 获取xcache集群的Master节点对应的host。
     * @param groupName 集群名
     * @return 集群名对应的集群的master节点的host（形如 127.0.0.1:10010）。可能为空。
     */
    @Override
    public String getHost(String groupName) {
        // This uses the same name format as ElectorService, so group default_group maps to
        // election xcache_default_group and both see the same election.
        Elector elector = ElectFactory.getElector(String.format(Constants.ELECT_CLUSTER_NAME_FORMAT, groupName));
        Node masterNode = elector.getMaster();
        return masterNode != null ? masterNode.getHost() : null;
    }

}
