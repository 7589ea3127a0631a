/*
 * Boots the program in process on a free loopback port. One test starts it through
 * SpringbootApplicationServer.main with Jetty, and the other runs SpringApplication.run once for
 * each of two other web server types. Both check that the SSE, monitor and form endpoints answer.
 * The main run also checks the system properties main sets for Feign, Nacos discovery, the context
 * path and the config file, the logback reset with the "stdot" appender, and that a lifecycle
 * service declared for ServiceLoader starts. MainConfig hands the started context to the test, and
 * stop closes it and clears properties after each test.
 */
package kd.bos.service.bootstrap.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.LogFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Starts the program from its packaged jar on a free loopback port, as it runs.
 */
class SpringbootApplicationServerIT {

    /**
     * Set by MainConfig once Spring hands over the context. The helpers read it, and stop closes
     * it.
     */
    private static ConfigurableApplicationContext context;

    /** Named by spring.application.main.config.class: hands out the started context. */
    @Configuration
    public static class MainConfig implements ApplicationContextAware {
        @Override
        public void setApplicationContext(ApplicationContext applicationContext) {
            // The cast lets stop close the context afterwards.
            context = (ConfigurableApplicationContext) applicationContext;
        }
    }

    /** Declared in META-INF/services beside XCacheService. */
    public static class RecordingService implements Service {
        /**
         * volatile, because start may run on a thread other than the test thread that reads this
         * flag.
         */
        static volatile boolean started;

        @Override
        public String getName() {
            return "recording";
        }

        @Override
        public void start() {
            started = true;
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean isStarted() {
            return started;
        }
    }

    @AfterEach
    void stop() {
        context.close();
        // Properties that a run may set. Clearing them keeps one run's port, address or server
        // type from reaching the next.
        for (String key : new String[]{"server.port", "server.address", "webserver.type", "JETTY_WEBAPP_PATH"}) {
            System.clearProperty(key);
        }
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Port 0 asked for a free port, so the real one is read from the running web server.
        int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void servesTheWebParts() throws Exception {
        // args is the URL-encoded array [2,10]. The reply must hold exactly two "data:" lines.
        String events = get("/ierp/sse/gai/kd.bos.httpsse.service.rx.DemoSSEPublisher?args=%5B2,10%5D").body();
        assertEquals(2, events.lines().filter(line -> line.startsWith("data:")).count(), events);
        // The monitor endpoint reports the running state.
        assertTrue(get("/monitor").body().contains("\"state\":\"running\""));
        // An unconfigured form action answers with this text rather than an error page.
        assertTrue(get("/ierp/form/save.do").body().contains("form/save not configured."));
    }

    @Test
    void mainStartsJettyWithTheAssemblySettings(@TempDir Path dir) throws Exception {
        // A config file with one key, passed as configUrl. main copies its entries into system
        // properties, as the check on cluster.key shows.
        Path config = Files.writeString(dir.resolve("cluster.properties"), "cluster.key=fromConfig\n");
        // the platform's logging is up before Spring Boot resets logback
        LogFactory.getLog(getClass());
        // Makes main's context include MainConfig, which is how context gets set.
        System.setProperty("spring.application.main.config.class", MainConfig.class.getName());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is captured to find the logback reset message. The finally block restores it and
        // clears the property even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            // Port 0 on loopback, Feign assembly and Nacos discovery. The filter setting is what
            // adds DataSourceAutoConfiguration to the autoconfigure exclusions.
            SpringbootApplicationServer.main(new String[]{"--server.port=0", "--server.address=127.0.0.1", "--mservice.assembly.type=feign",
                    "--mservice.discovery.type=nacos", "--nacos.server.addr=localhost:8848", "--configUrl=" + config,
                    "--mservice.boot.autoconfig.filter.enable=true"});
        } finally {
            System.setOut(out);
            System.clearProperty("spring.application.main.config.class");
        }
        assertNotNull(context);
        servesTheWebParts();
        // main sets this read timeout without being given it.
        assertEquals("580000", System.getProperty("feign.client.config.default.readTimeout"));
        assertEquals("localhost:8848", System.getProperty("spring.cloud.nacos.discovery.server-addr"));
        assertEquals("/ierp", System.getProperty("feign.client.context.path"));
        assertEquals("fromConfig", System.getProperty("cluster.key"));
        assertTrue(System.getProperty("spring.autoconfigure.exclude").contains("DataSourceAutoConfiguration"));
        assertTrue(printed.toString().contains("-----LogbackApplicationListener reset logback success-----"));
        // After the reset, the "stdot" logger carries an appender of the same name.
        assertNotNull(((Logger) LoggerFactory.getLogger("stdot")).getAppender("stdot"));
        // The flag shows that LifecycleServiceStarter ran after the web server started.
        assertTrue(RecordingService.started);
    }

    @ParameterizedTest
    @ValueSource(strings = {"tomcat", "aas"})
    void otherWebServersServeTheSame(String type, @TempDir Path webapp) throws Exception {
        // Starts the application class directly with MainConfig, on a free port, with a temporary
        // directory as JETTY_WEBAPP_PATH.
        SpringApplication.run(new Class<?>[]{SpringbootApplicationServer.class, MainConfig.class},
                new String[]{"--server.port=0", "--server.address=127.0.0.1", "--webserver.type=" + type, "--JETTY_WEBAPP_PATH=" + webapp});
        servesTheWebParts();
    }
}
