package kd.bos.httpsse.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.SSEServiceInfo;
import kd.bos.httpsse.core.StringUtils;

import org.apache.http.HttpRequest;

public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * The app id and service class named by the path after the servlet prefix: /{appId}/{serviceClass}.
     */
    public static SSEServiceInfo getService(HttpServletRequest req) {
        String path = req.getPathInfo() == null ? "" : StringUtils.trimStart(req.getPathInfo(), "/");
        String[] parts = path.split("/");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new IllegalArgumentException("sse path must be /{appId}/{serviceClass}: " + req.getPathInfo());
        }
        return new SSEServiceInfo(parts[0], parts[1]);
    }

    public static String getQueryString(HttpServletRequest req, String name, String defaultValue) {
        String value = req.getParameter(name);
        return value != null ? value : defaultValue;
    }

    public static String getRequestBody(HttpServletRequest req) {
        try {
            return readRequest(req);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String readRequest(HttpServletRequest req) throws IOException {
        return new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Marks the response as an event stream in UTF-8 and adds the given headers.
     */
    public static void setResponseHeaders(HttpServletResponse resp, Map<String, String> headers) {
        resp.setContentType("text/event-stream");
        resp.setCharacterEncoding("UTF-8");
        headers.forEach(resp::setHeader);
    }

    /**
     * Asks for an event stream and sends the body as UTF-8 JSON.
     */
    public static void setRequestHeaders(HttpRequest request) {
        request.setHeader("Accept", "text/event-stream");
        request.setHeader("Content-Type", "application/json;charset=UTF-8");
    }

    /**
     * Writes String.format(format, msg) as UTF-8 and flushes it to the client.
     */
    public static void outputOnce(OutputStream out, String msg, String format) throws IOException {
        out.write(StringUtils.toBytes(String.format(format, msg)));
        out.flush();
    }
}
