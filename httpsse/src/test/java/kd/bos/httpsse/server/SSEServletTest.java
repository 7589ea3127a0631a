package kd.bos.httpsse.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.client.PrintHandler;
import kd.bos.httpsse.client.SSEClient;
import kd.bos.httpsse.core.BlockingIterator;
import kd.bos.httpsse.core.KIterator;
import kd.bos.httpsse.service.SSEService;
import kd.bos.httpsse.service.rx.SSESubscriber;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SSEServletTest {

    private static final String DEMO = "kd.bos.httpsse.service.rx.DemoSSEPublisher";
    private static final String FED = FedService.class.getName();
    private static Server web;
    private static Server peer;

    /** A sync SSE service whose items are put into a BlockingIterator by another thread. */
    public static class FedService implements SSEService {
        @Override
        public KIterator<String> call(String json) {
            BlockingIterator<String> items = new BlockingIterator<>();
            // Items arrive from a separate thread while the servlet is already reading, so the
            // stream has to serve a reader that waits for data.
            new Thread(() -> {
                for (Object item : kd.bos.httpsse.core.JsonUtils.parseArray(json)) {
                    items.put(String.valueOf(item));
                }
                // finish ends the stream; without it, a reader blocked in tryGetNext would never
                // wake, as finishWakesEveryWaitingReader shows.
                items.finish();
            }).start();
            return items;
        }
    }

    /** A service node: runs every SSE request here. */
    public static class ServiceNodeServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            new SSEServiceExecute(this).doGet(req, resp);
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
            new SSEServiceExecute(this).doPost(req, resp);
        }
    }

    /** Records what a client hands on. */
    static class Recorder implements SSESubscriber<String> {
        final List<String> events = new ArrayList<>();

        @Override
        public void onNext(String item) {
            events.add(item);
        }

        @Override
        public void onError(Throwable error) {
            // An error becomes one ERROR line, which unknownServicesAnswer500 compares against.
            events.add("ERROR " + error.getMessage());
        }

        @Override
        public void onComplete() {
            events.add("COMPLETE");
        }
    }

    /**
     * No port is set, so Jetty binds a free one that port() reads back; async support lets the
     * servlet process requests asynchronously.
     */
    private static Server start(HttpServlet servlet) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ierp");
        ServletHolder holder = new ServletHolder(servlet);
        holder.setAsyncSupported(true);
        context.addServlet(holder, "/sse/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    private static int port(Server server) {
        // Gives the first connector's actual port, which is known only once the server has
        // started.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private static String base(Server server) {
        return "http://127.0.0.1:" + port(server) + "/ierp/sse/";
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns the recorded events right after post, so it relies on post blocking until the stream
     * completes.
     */
    private static List<String> post(String service, String json) {
        Recorder recorder = new Recorder();
        new SSEClient(URI.create(base(web))).post(service, json, recorder);
        return recorder.events;
    }

    private static List<String> data(String body) {
        // Drops the blank lines that separate SSE events, leaving one line per event.
        return body.lines().filter(l -> !l.isEmpty()).collect(Collectors.toList());
    }

    @BeforeAll
    static void startServers() throws Exception {
        web = start(new SSEServlet());
        peer = start(new ServiceNodeServlet());
    }

    @AfterAll
    static void stopServers() throws Exception {
        web.stop();
        peer.stop();
    }

    /**
     * Clears every setting the tests set, so each test starts from the defaults.
     */
    @AfterEach
    void clearSettings() {
        for (String key : new String[]{"bos.sse.server.async", "instance.standaloneWebNode", "mservice.peers", "mservice.health.p1", "domain.contextUrl"}) {
            System.clearProperty(key);
        }
    }

    @Test
    void publisherStreamsItsEventsThenCompletes() throws Exception {
        SSEClient client = new SSEClient(URI.create(base(web)));
        Recorder first = new Recorder();
        // Three items give seven lines: a data line and a blank separator for each, then COMPLETE,
        // so no:2 is at index 4 and COMPLETE is at index 6.
        client.post(DEMO, "[3, 50]", first);
        List<String> events = first.events;
        assertEquals(7, events.size(), events.toString());
        assertTrue(events.get(0).startsWith("data:") && events.get(0).endsWith("no:0"));
        assertTrue(events.get(4).endsWith("no:2"));
        assertEquals("COMPLETE", events.get(6));
        Recorder second = new Recorder();
        // The same client serves a second request; one item gives a data line, a blank line and
        // COMPLETE.
        client.post(DEMO, "[1]", second);
        assertEquals(3, second.events.size(), second.events.toString());
        // %5B3,1%5D decodes to [3,1], which gives three data lines once the blank lines are
        // dropped.
        assertEquals(3, data(get(base(web) + "gai/" + DEMO + "?args=%5B3,1%5D").body()).size());
        // A string where a number is wanted comes back as one error line; the regex strips the
        // module note in parentheses that the JVM appends to cast messages.
        assertEquals(List.of("error:class java.lang.String cannot be cast to class java.lang.Integer"),
                data(get(base(web) + "gai/" + DEMO + "?args=%5B%22x%22%5D").body()).stream()
                        .map(l -> l.replaceAll(" \\(.*", "")).collect(Collectors.toList()));
    }

    @Test
    void serviceStreamsItsIteratorSyncAndAsync() throws Exception {
        assertEquals(List.of("data:a", "data:b", "COMPLETE"), post(FED, "[\"a\", \"b\"]").stream()
                .filter(l -> !l.isEmpty()).collect(Collectors.toList()));
        // From here on, the same service is checked in async mode over GET, including its
        // event-stream type and no-cache header.
        System.setProperty("bos.sse.server.async", "true");
        HttpResponse<String> response = get(base(web) + "gai/" + FED + "?args=%5B1,2,3%5D");
        assertEquals(List.of("data:1", "data:2", "data:3"), data(response.body()));
        assertEquals("text/event-stream;charset=utf-8", response.headers().firstValue("Content-Type").get().toLowerCase());
        assertEquals("no-cache", response.headers().firstValue("Cache-Control").get());
        // the test JVM's default charset is GBK: the client still posts and reads UTF-8
        assertEquals(List.of("data:订单", "COMPLETE"), post(FED, "[\"订单\"]").stream()
                .filter(l -> !l.isEmpty()).collect(Collectors.toList()));
    }

    @Test
    void finishWakesEveryWaitingReader() throws Exception {
        BlockingIterator<String> items = new BlockingIterator<>();
        List<Boolean> results = Collections.synchronizedList(new ArrayList<>());
        List<Thread> readers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each reader blocks in tryGetNext on the empty iterator; daemon threads cannot keep
            // the JVM alive if one never wakes.
            Thread reader = new Thread(() -> results.add(items.tryGetNext().hasValue()));
            reader.setDaemon(true);
            reader.start();
            readers.add(reader);
        }
        for (Thread reader : readers) {
            // Waits until both readers are parked, so finish runs while they wait rather than
            // before they start.
            while (reader.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        items.finish();
        for (Thread reader : readers) {
            // The join is bounded; a reader that stays blocked leaves its result missing and fails
            // the check.
            reader.join(5000);
        }
        assertEquals(List.of(false, false), results);
    }

    @Test
    void unknownServicesAnswer500() throws Exception {
        // java.lang.String exists but is not an SSE service; a class that does not exist also
        // gives 500.
        HttpResponse<String> response = get(base(web) + "gai/java.lang.String");
        assertEquals(500, response.statusCode());
        assertEquals("not support sse service :java.lang.String", response.body().trim());
        assertEquals(500, get(base(web) + "gai/no.such.Service").statusCode());
        // SSEClient turns the 500 into an error line followed by COMPLETE.
        assertEquals(List.of("ERROR reponse status :500", "COMPLETE"), post("no.such.Service", "[]"));
    }

    @Test
    void pureWebNodeRoutesToTheHealthiestInstance() throws Exception {
        System.setProperty("instance.standaloneWebNode", "true");
        // As a pure web node with no peers configured, the web node has no instance to route to.
        HttpResponse<String> noInstance = get(base(web) + "gai/" + DEMO + "?args=%5B1%5D");
        assertEquals(500, noInstance.statusCode());
        // The apostrophe is expected HTML-escaped in the error page.
        assertTrue(noInstance.body().contains("can&apos;t find health instance to route"), noInstance.body());
        // p1 is this web node, less healthy than p2, the service node
        System.setProperty("mservice.peers", "bos:p1:127.0.0.1:" + port(web) + ",bos:p2:127.0.0.1:" + port(peer));
        System.setProperty("mservice.health.p1", "0.9");
        System.setProperty("domain.contextUrl", "http://localhost/ierp");
        // The request is expected to reach p2 and return two items numbered from 0, so the second
        // ends with no:1.
        HttpResponse<String> response = get(base(web) + "gai/" + DEMO + "?args=%5B2,1%5D");
        assertEquals(200, response.statusCode());
        assertEquals(2, data(response.body()).size());
        assertTrue(data(response.body()).get(1).endsWith("no:1"));
    }

    @Test
    void answersKeepTheirTextOnTomcat() throws Exception {
        // Tomcat's servlet output stream prints Latin-1 text only
        Tomcat tomcat = new Tomcat();
        // A temporary base directory and port 0 keep the embedded Tomcat apart from other runs.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        Context context = tomcat.addContext("/ierp", null);
        Tomcat.addServlet(context, "sse", new SSEServlet());
        context.addServletMappingDecoded("/sse/*", "sse");
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.start();
        try {
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/ierp/sse/gai/";
            // The percent-encoded UTF-8 name must come back intact in the error text despite the
            // Latin-1 limit.
            assertEquals("not support sse service :订单", get(base + "%E8%AE%A2%E5%8D%95").body().trim());
            System.setProperty("instance.standaloneWebNode", "true");
            System.setProperty("mservice.peers", "bos:p2:127.0.0.1:" + port(peer));
            System.setProperty("domain.contextUrl", "http://localhost/ierp");
            List<String> routed = data(get(base + DEMO + "?args=%5B1,1%5D").body());
            // When the request is routed to the Jetty peer, non-Latin-1 text from the publisher
            // must still arrive unchanged.
            assertTrue(routed.get(0).startsWith("data:！！！") && routed.get(0).endsWith("no:0"), routed.toString());
            // A raw POST without SSEClient checks the same for a UTF-8 request body.
            HttpResponse<String> posted = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + FED))
                    .POST(HttpRequest.BodyPublishers.ofString("[\"订单\"]")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(List.of("data:订单"), data(posted.body()));
        } finally {
            // Stops and destroys Tomcat even when an assertion fails.
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    void printHandlerPrintsEachLine() {
        // System.out is swapped to capture what PrintHandler prints, and the finally block
        // restores it even if post throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new SSEClient(URI.create(base(web))).post(FED, "[\"x\"]", new PrintHandler());
        } finally {
            System.setOut(out);
        }
        List<String> lines = printed.toString().lines().collect(Collectors.toList());
        assertTrue(lines.contains("data:x"), lines.toString());
        // The handler is expected to print a finish: line last.
        assertTrue(lines.get(lines.size() - 1).startsWith("finish:"), lines.toString());
    }
}
