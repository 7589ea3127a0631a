package kd.bos.actiondispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.CustomRouteMap;
import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.util.ConfigurationUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActionFilterTest {

    private static Server server;
    private static String base;
    /**
     * Written on a Jetty worker thread and read by the test thread, hence volatile.
     */
    private static volatile String contextAfterRequest;

    public static class TestActions {
        public void hello(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            ResponseHeaderManage.getHeaders().put("X-Action", "hello");
            DebugInfo debug = DebugInfo.getThreadDebug();
            // The JSON is built by concatenation: the name parameter, the route chosen for
            // bd_material, the thread's debug id, and whether RequestContext holds the same
            // DebugInfo object as the thread.
            ActionUtil.writeResponseJson(resp, "{\"name\":\"" + req.getParameter("name") + "\",\"route\":\""
                    + CustomRouteMap.getDBRouteKey("bd_material") + "\",\"debug\":\"" + (debug == null ? null : debug.getDebugId())
                    + "\",\"same\":" + (RequestContext.get().getDebugInfo() == debug) + "}");
        }

        public void page(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            ActionUtil.writeResponseResult(resp, "<p>page</p>");
        }

        public void doc(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            ActionUtil.writeResponseXml(resp, "<doc/>");
        }

        public void fail(HttpServletRequest req, HttpServletResponse resp) {
            throw new IllegalStateException("boom");
        }

        public void kdfail(HttpServletRequest req, HttpServletResponse resp) {
            throw new KDException(BosErrorCode.bOS, "kd boom");
        }

        public void blocked(HttpServletRequest req, HttpServletResponse resp) {
            // The flow-control message sits in the cause, not the top exception, so the filter has
            // to look through causes to find it.
            throw new IllegalStateException(new RuntimeException("ArmorStart:FlowException::{\"resource\":\"blocked\",\"count\":5}:ArmorEnd"));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ierp");
        // Registered first, this filter wraps ActionFilter, so the line after doFilter sees
        // whatever thread state ActionFilter left.
        Filter outer = (request, response, chain) -> {
            chain.doFilter(request, response);
            contextAfterRequest = RequestContext.get() + "/" + DebugInfo.getThreadDebug();
        };
        // Filters for the same mapping run in the order they are added, outer first.
        context.addFilter(new FilterHolder(outer), "*.do", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(new ActionFilter()), "*.do", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write("passed on");
            }
        }), "/");
        server.setHandler(context);
        server.start();
        // getLocalPort is read after start because the connector binds its port only then.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/ierp/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Clears the system properties some tests set, so one test's setting does not reach the next.
     */
    @AfterEach
    void settings() {
        System.clearProperty("exception_showstacktrace");
        System.clearProperty("gov.breaker.enable");
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * An error answer is a JSON array whose first element has a = "showErrMsg" and p = parameters;
     * the first parameter holds errorTitle and errorInfo.
     */
    private static JsonNode errorOf(HttpResponse<String> response) throws IOException {
        JsonNode act = new ObjectMapper().readTree(response.body()).get(0);
        assertEquals("showErrMsg", act.get("a").asText());
        return act.get("p").get(0);
    }

    @Test
    void actionAnswersWithItsBodyAndHeaders() throws Exception {
        // A header configured as "X-Deploy=yes" has to show up on action responses.
        ConfigurationUtil.setProperty("cosmic.http.response.header.config", "X-Deploy=yes");
        // In the DBRouteMap value "bd_material=route1,bad" the pair sets the route of bd_material
        // to route1 and the entry without '=' is skipped; debugId=d1 becomes the thread's debug
        // id.
        HttpResponse<String> json = get("test/hello.do?name=ann&DBRouteMap=bd_material=route1,bad&debugId=d1");
        assertEquals("{\"name\":\"ann\",\"route\":\"route1\",\"debug\":\"d1\",\"same\":true}", json.body());
        assertEquals("text/json;charset=utf-8", json.headers().firstValue("Content-Type").get());
        assertEquals("max-age=0", json.headers().firstValue("Cache-Control").get());
        assertEquals("SAMEORIGIN", json.headers().firstValue("X-Frame-Options").get());
        assertEquals("1;mode=block", json.headers().firstValue("X-XSS-Protection").get());
        assertEquals("yes", json.headers().firstValue("X-Deploy").get());
        assertEquals("hello", json.headers().firstValue("X-Action").get());
        assertTrue(json.headers().firstValue("server-time").get().endsWith("ms"));
        // "null/null" means that after the request both RequestContext and the thread debug info
        // were gone.
        assertEquals("null/null", contextAfterRequest);
        // With no parameters all three values are null, and "same" is still true because both
        // debug references are null.
        assertEquals("{\"name\":\"null\",\"route\":\"null\",\"debug\":\"null\",\"same\":true}", get("test/hello.do").body());

        HttpResponse<String> page = get("test/page.do");
        assertEquals("<p>page</p>", page.body());
        assertEquals("text/html;charset=utf-8", page.headers().firstValue("Content-Type").get());
        assertEquals("text/xml;charset=utf-8", get("test/doc.do").headers().firstValue("Content-Type").get());
    }

    @Test
    void lookupFailuresAreReported() throws Exception {
        // A package with no configured class is reported at once.
        assertEquals("Action not found: nopkg/x not configured.", errorOf(get("nopkg/x.do")).get("errorInfo").asText());
        // The first call to an unknown method passes the request on; the lookup failure it records
        // makes the second call an error answer.
        assertEquals("passed on", get("test/missing.do").body());
        JsonNode missing = errorOf(get("test/missing.do"));
        assertEquals("missing", missing.get("errorTitle").asText());
        assertEquals("Action method not found: test/missing", missing.get("errorInfo").asText());
    }

    @Test
    void actionFailuresAreReported() throws Exception {
        JsonNode fail = errorOf(get("test/fail.do"));
        assertEquals("fail", fail.get("errorTitle").asText());
        assertEquals("boom", fail.get("errorInfo").asText());
        assertEquals("kd boom", errorOf(get("test/kdfail.do")).get("errorInfo").asText());
        // With exception_showstacktrace set, errorInfo starts with the exception's toString and
        // not just its message.
        System.setProperty("exception_showstacktrace", "true");
        assertTrue(errorOf(get("test/fail.do")).get("errorInfo").asText().startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    void flowControlRefusalsAnswer429() throws Exception {
        // gov.breaker.enable turns on the flow-control handling; the rule comes from the JSON in
        // the blocked action's message, with resource "blocked" and count 5.
        System.setProperty("gov.breaker.enable", "true");
        HttpResponse<String> refused = get("test/blocked.do");
        assertEquals(429, refused.statusCode());
        JsonNode rule = new ObjectMapper().readTree(refused.body()).get("rule");
        assertEquals("blocked", rule.get("resource").asText());
        assertEquals(5, rule.get("count").asInt());
        // With flow control on, an ordinary failure is still reported as showErrMsg.
        assertEquals("boom", errorOf(get("test/fail.do")).get("errorInfo").asText());
    }
}
