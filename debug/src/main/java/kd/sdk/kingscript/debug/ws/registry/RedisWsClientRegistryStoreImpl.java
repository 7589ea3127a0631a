/*
 * Keeps each debug session's websocket URL and IP as two fields of one hash in the distributed
 * cache. The hash key is debugId, then the delim char, then "clientRegistry". set writes both
 * fields with a TTL, the getters read one field each, and remove drops the whole hash.
 */
package kd.sdk.kingscript.debug.ws.registry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.sdk.kingscript.debug.constant.KingScriptServiceConstant;
import kd.sdk.kingscript.debug.util.KingScriptUtil;

import redis.clients.jedis.util.SafeEncoder;

/**
 * @desc 基于redis的client注册中心实现
 */
public class RedisWsClientRegistryStoreImpl implements WsClientRegistryStore {

    /**
     * The cache comes from the shared "kingscript" region, so every node sees the same entries.
     */
    private DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(KingScriptServiceConstant.REGION);
    /**
     * 注册信息key的后缀，拼接在debugId之后
     */
    private static final String CLIENT_REGISTRY = "clientRegistry";

    /**
     * wsUrl在map中的域
     */
    private static final String WS_URL = "wsUrl";

    /**
     * IP在map中的域
     */
    private static final String WS_IP = "wsIp";

    @Override
    public String getWsUrl(String debugId) {
        return get(debugId, WS_URL);
    }

    @Override
    public String getIp(String debugId) {
        return get(debugId, WS_IP);
    }

    @Override
    public void set(String debugId, String wsUrl, String ip) {
        Map<byte[], byte[]> valueMap = new HashMap<>();
        // Field names are plain encoded strings, while values are Hessian plus GZIP, so get must
        // decode them through KingScriptUtil.
        valueMap.put(SafeEncoder.encode(WS_URL), KingScriptUtil.encode(wsUrl));
        valueMap.put(SafeEncoder.encode(WS_IP), KingScriptUtil.encode(ip));
        // Both fields are written in one call, with an expiry of TIMEOUT seconds.
        cache.hmset(debugId + KingScriptServiceConstant.delim + CLIENT_REGISTRY, valueMap, KingScriptServiceConstant.TIMEOUT);
    }

    @Override
    public void remove(String debugId) {
        cache.remove(debugId + KingScriptServiceConstant.delim + CLIENT_REGISTRY);
    }

    private String get(String debugId, String fieldKey) {
        byte[] byteValue = cache.hget(debugId + KingScriptServiceConstant.delim + CLIENT_REGISTRY, SafeEncoder.encode(fieldKey));
        // This mirrors encode(null), which stores an empty array. For example, set("d1", null, ip)
        // makes getWsUrl("d1") return null, and so does a missing or expired hash.
        if (byteValue == null || byteValue.length == 0) {
            return null;
        }
        return KingScriptUtil.decode(byteValue);
    }
}
