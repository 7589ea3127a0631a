package kd.bos.response;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.thread.ThreadTruck;

/**
 * Extra headers for the current thread's response; put into the returned map to add one.
 */
public class ResponseHeaderManage {

    private static final String KEY = "response.headers";

    private ResponseHeaderManage() {
    }

    public static Map<String, String> getHeaders() {
        return ThreadTruck.getOrCreate(KEY, LinkedHashMap::new);
    }
}
