/*
 * Each public call borrows a Jedis connection from a pool for the configured server, runs its
 * command against the key with "region:" in front, and returns the connection when the try block
 * closes it. Pools are static and shared by every region, keyed by the "host:port" string. The
 * server setting is read again on every call.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.SystemProperties;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.util.SafeEncoder;

/**
 * A region of the distributed cache: the Redis server of the setting redis.serversForCache
 * ("host:port"; of a comma list the first), with the region's name before each key.
 */
public class DistributeSessionlessCache {

    /**
     * Keyed by the server string, so each region pointing at "a:6380" shares one pool.
     */
    private static final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public boolean contains(String key) {
        try (Jedis jedis = jedis()) {
            return jedis.exists(regionKey(key));
        }
    }

    /**
     * Writes the fields into the hash at key, which expires after ttlSeconds (never when 0 or less).
     */
    public void hmset(String key, Map<byte[], byte[]> fields, int ttlSeconds) {
        byte[] regionKey = SafeEncoder.encode(regionKey(key));
        try (Jedis jedis = jedis()) {
            // MULTI/EXEC applies the hash write and the expiry together, so no other client sees
            // the hash without its TTL.
            Transaction transaction = jedis.multi();
            transaction.hmset(regionKey, fields);
            if (ttlSeconds > 0) {
                transaction.expire(regionKey, ttlSeconds);
            }
            transaction.exec();
        }
    }

    public byte[] hget(String key, byte[] field) {
        try (Jedis jedis = jedis()) {
            return jedis.hget(SafeEncoder.encode(regionKey(key)), field);
        }
    }

    public void remove(String key) {
        try (Jedis jedis = jedis()) {
            jedis.del(regionKey(key));
        }
    }

    private String regionKey(String key) {
        // Region "default" and key "k" give "default:k".
        return region + ":" + key;
    }

    private static Jedis jedis() {
        String servers = SystemProperties.getWithEnv("redis.serversForCache");
        if (servers == null || servers.trim().isEmpty()) {
            throw new IllegalStateException("redis.serversForCache is not set");
        }
        // Of "a:6380,b:6381" only "a:6380" is used.
        String server = servers.split(",")[0].trim();
        return pools.computeIfAbsent(server, s -> {
            int colon = s.lastIndexOf(':');
            // "redis1" with no colon connects to port 6379; "redis1:6380" splits at the last colon
            // into host redis1 and port 6380.
            return colon < 0 ? new JedisPool(s, 6379) : new JedisPool(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
        }).getResource();
    }
}
