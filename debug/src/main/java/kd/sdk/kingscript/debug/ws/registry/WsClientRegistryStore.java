package kd.sdk.kingscript.debug.ws.registry;

/**
 * Where a debug session's websocket client is registered: its URL and IP by debug id.
 */
public interface WsClientRegistryStore {

    String getWsUrl(String debugId);

    String getIp(String debugId);

    void set(String debugId, String wsUrl, String ip);

    void remove(String debugId);
}
