/*
 * Writes the answer for a call that flow control refused, as status 429 with a JSON body.
 */
package kd.bos.mservice.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import kd.bos.armor.core.ArmorException;

/**
 * Answers a call refused by flow control: status 429 and JSON naming the rule.
 */
public class ArmorExceptionHandler {

    private static final ObjectMapper mapper = new ObjectMapper();

    private ArmorExceptionHandler() {
    }

    /**
     * The body keeps insertion order through LinkedHashMap, for example
     * {"status":429,"message":"Too many requests: refused by flow control","rule":...}, and the
     * status and content type are set before the bytes are written.
     */
    public static void responseException(ArmorException e, ServletResponse response) throws IOException {
        ((HttpServletResponse) response).setStatus(429);
        response.setContentType("application/json;charset=utf-8");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", 429);
        body.put("message", "Too many requests: refused by flow control");
        body.put("rule", e.getRule());
        response.getOutputStream().write(mapper.writeValueAsString(body).getBytes(StandardCharsets.UTF_8));
        // Commits the response, so nothing later can change its status or headers.
        response.flushBuffer();
    }
}
