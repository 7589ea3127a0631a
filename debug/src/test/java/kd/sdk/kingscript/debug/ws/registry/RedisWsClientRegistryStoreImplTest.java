/*
 * Checks the Redis-backed registry of debug websocket clients against a local server, and checks
 * that the KingScriptUtil encode and decode helpers turn objects into bytes and back.
 */
package kd.sdk.kingscript.debug.ws.registry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.debug.constant.KingScriptServiceConstant;
import kd.sdk.kingscript.debug.util.KingScriptUtil;
import kd.sdk.kingscript.exception.ScriptException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Uses the Redis server on loopback, as .ci/run starts it.
 */
class RedisWsClientRegistryStoreImplTest {

    @BeforeAll
    static void redis() {
        // The server address must be set before any store is built.
        System.setProperty("redis.serversForCache", "localhost:6379");
    }

    @Test
    void registrationsAreStoredReadAndRemoved() {
        WsClientRegistryStore store = new RedisWsClientRegistryStoreImpl();
        store.set("debug-1", "ws://10.1.1.1/ws", "10.1.1.1");
        assertEquals("ws://10.1.1.1/ws", store.getWsUrl("debug-1"));
        assertEquals("10.1.1.1", store.getIp("debug-1"));
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            // The registration lives under a key built from the region, the debug id and
            // clientRegistry, and must carry a positive time to live no longer than TIMEOUT.
            long ttl = jedis.ttl(KingScriptServiceConstant.REGION + ":debug-1" + KingScriptServiceConstant.delim + "clientRegistry");
            assertTrue(ttl > 0 && ttl <= KingScriptServiceConstant.TIMEOUT, "ttl " + ttl);
        }
        // A null IP is accepted and read back as null.
        store.set("debug-2", "ws://other", null);
        assertNull(store.getIp("debug-2"));
        // Removing clears both the URL and the IP; an id that was never set reads as null.
        store.remove("debug-1");
        assertNull(store.getWsUrl("debug-1"));
        assertNull(store.getIp("debug-1"));
        assertNull(store.getWsUrl("never-registered"));
    }

    @Test
    void objectsRoundTripAndBadBytesAreRefused() {
        Map<String, Object> value = new HashMap<>();
        value.put("list", new ArrayList<>(List.of(1, "two")));
        value.put("bytes", new byte[]{1, 2});
        // The list and the byte array must come back equal in content after a round trip.
        Map<String, Object> back = KingScriptUtil.decode(KingScriptUtil.encode(value));
        assertEquals(value.get("list"), back.get("list"));
        assertArrayEquals((byte[]) value.get("bytes"), (byte[]) back.get("bytes"));
        // null encodes to no bytes and no bytes decode to null, while bytes that are not an
        // encoded object raise ScriptException.
        assertEquals(0, KingScriptUtil.encode(null).length);
        assertNull(KingScriptUtil.decode(new byte[0]));
        assertThrows(ScriptException.class, () -> KingScriptUtil.decode(new byte[]{1, 2, 3}));
    }
}
