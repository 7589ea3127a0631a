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

    @SuppressWarnings("unchecked")
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = (Map<String, String>) ThreadTruck.get(KEY);
        if (headers == null) {
            headers = new LinkedHashMap<>();
            ThreadTruck.put(KEY, headers);
        }
        return headers;
    }
}
