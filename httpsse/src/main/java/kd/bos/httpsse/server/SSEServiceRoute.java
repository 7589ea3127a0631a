/*
 * Forwards an SSE request to another node and streams the answer back. It picks the healthiest
 * instance for the request's app, then rebuilds the call there with the same method, body, query
 * string and cookies. The remote response is copied back line by line. Each request gets a fresh
 * Router holding the request, response and service info, plus a new HTTP client that closes when
 * forwarding ends. GET and POST take the same path, and only POST carries a body.
 */
package kd.bos.httpsse.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.MServiceNode;
import kd.bos.httpsse.core.SSEServiceInfo;
import kd.bos.httpsse.core.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class SSEServiceRoute extends SSEServletBehavior {

    private final Log log = LogFactory.getLog(SSEServiceRoute.class);

    private final HttpServlet servlet;

    public SSEServiceRoute(final HttpServlet servlet) {
        this.servlet = servlet;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        new Router(req, resp).doGet();
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        new Router(req, resp).doPost();
    }

    /**
     * Holds per-request state. The service info is resolved once in the constructor and reused to
     * build the forward URL.
     */
    private static class Router {
        private final HttpServletRequest request;

        private final HttpServletResponse response;

        private final SSEServiceInfo serviceInfo;

        public Router(final HttpServletRequest req, final HttpServletResponse resp) {
            request = req;
            response = resp;
            serviceInfo = HttpUtils.getService(req);
        }

        public void doGet() throws IOException {
            forwardRequest();
        }

        public void doPost() throws IOException  {
            forwardRequest();
        }

        public void forwardRequest() throws IOException  {
            // A new cookie store per request keeps cookies set by one forwarded call out of the
            // next. The client is closed by the try block.
            CookieStore cookieStore = new BasicCookieStore();
            try(CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookieStore).build()) {
                String url = getForwardUrl();
                HttpUriRequest req = null;

                // Any method other than POST, compared case-insensitively, is forwarded as a GET
                // with no body.
                if (request.getMethod().equalsIgnoreCase("POST")) {
                    HttpPost httpPost = new HttpPost(url);
                    String content = HttpUtils.readRequest(request);
                    // The forwarded body is sent as UTF-8 text.
                    StringEntity postEntity = new StringEntity(content, StandardCharsets.UTF_8);
                    httpPost.setEntity(postEntity);
                    req = httpPost;
                } else {
                    req = new HttpGet(url);
                }

                HttpUtils.setRequestHeaders(req);

                // Incoming cookies are joined into one header as name=value pairs separated by ";
                // ", so a=1 and b=2 become "a=1; b=2". Attributes such as path are not copied.
                if (request.getCookies() != null) {
                    StringBuilder cookieBuilder = new StringBuilder();
                    for (Cookie cookie : request.getCookies()) {
                        if (cookieBuilder.length() > 0) {
                            cookieBuilder.append("; ");
                        }
                        cookieBuilder.append(cookie.getName()).append("=").append(cookie.getValue());
                    }
                    req.setHeader("Cookie", cookieBuilder.toString());
                }

                // Response headers are set before the status and body are written, using an empty
                // map of extra headers.
                HttpUtils.setResponseHeaders(response, new HashMap<>());

                try(CloseableHttpResponse resp = client.execute(req)) {
                    // The remote status code is passed through unchanged, so a remote 500 reaches
                    // the caller as a 500.
                    response.setStatus(resp.getStatusLine().getStatusCode());

                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        // Reads line by line and flushes after each line, so events reach the
                        // caller as they arrive. Blank event separators survive as empty lines.
                        // Lines are UTF-8 both ways: the output stream's print takes Latin-1 only.
                        try(BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                HttpUtils.outputOnce(response.getOutputStream(), line, "%s\r\n");
                            }
                        }
                    }
                }
            }
        }

        /**
         * Builds the target from the chosen node's SSE service URI plus the original query string,
         * so a query of x=1 appends "?x=1", and a missing query adds nothing. If no healthy
         * instance exists this throws, so forwarding fails before any request is sent.
         */
        private String getForwardUrl() {
            MServiceNode node = HealthServiceUtils.getHealthMServiceNode(serviceInfo.getAppId());
            StringBuilder uri = new StringBuilder(node.getSSEServiceUri(serviceInfo));
            //拼接其它参数
            String queryString = request.getQueryString();
            if(!StringUtils.isEmpty(queryString)) {
                uri.append("?").append(queryString);
            }

            return uri.toString();
        }
    }
}
