package kd.bos.redis.pool;

/**
 * Finds the host ("ip:port") of an XCache cluster's master node.
 */
public interface XCacheMServiceHostFetcher {

    String getHost(String groupName);
}
