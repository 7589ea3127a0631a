/*
 * Tests that XCacheService starts nothing unless enabled, and that when enabled it wins the
 * election, exposes the master host as a gauge, refuses a second node by exiting, and gives up
 * mastership on stop. A third test checks the Redis client check: it passes against a reachable
 * server and, against a dead port, retries on a fixed series of waits before exiting. System.exit
 * becomes a SecurityException for the whole class, and sleeps are switched off once. Each test
 * gets a fresh log appender on the root logger, and the system properties the tests set are
 * cleared afterwards.
 */
package kd.bos.xcache.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.codahale.metrics.Gauge;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.metric.MetricSystem;
import kd.bos.xcache.starter.elect.ElectorClient;
import kd.bos.xcache.starter.util.SleepUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The client check uses the Redis server on loopback, as .ci/run starts it. System.exit is
 * trapped and thrown as a SecurityException.
 */
class XCacheServiceTest {

    /**
     * Gauge key that a started master registers with its host; it must be gone from the registry
     * after stop.
     */
    private static final String MASTER_METRIC = "xcache.server.master_node";
    /**
     * JUnit 5 builds a new test instance per method, so each test starts with an empty event list.
     */
    private final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    @BeforeAll
    static void trapExit() {
        // Switched off before any test, so the client check does not really pause; the test reads
        // the waits it asked for from the log instead.
        SleepUtil.realSleep = false;
        // Grants every permission, so installing the security manager below blocks nothing but
        // exit.
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception that assertThrows can catch, so the test JVM
                // survives.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterAll
    static void releaseExit() {
        System.setSecurityManager(null);
    }

    @BeforeEach
    void captureLogs() {
        // Started before it is attached so that no event is dropped.
        logs.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(logs);
    }

    @AfterEach
    void reset() {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).detachAppender(logs);
        // Clearing these keeps one test's settings out of the next; disabledServiceStartsNothing
        // relies on xcache_enable being unset.
        for (String key : new String[]{"xcache_enable", "xcache_client_enable", "redis.serversForCache"}) {
            System.clearProperty(key);
        }
    }

    private List<String> messages() {
        // Formatted messages have their placeholders filled, so exact-text matches work.
        return logs.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    void disabledServiceStartsNothing() {
        XCacheService service = new XCacheService();
        service.start();
        assertFalse(service.isStarted());
        assertTrue(messages().contains("Service [XCache-Server] no enabled."), messages().toString());
    }

    @Test
    void enabledServiceJoinsTheElectionAndReportsItsMaster() {
        System.setProperty("xcache_enable", "true");
        XCacheService service = new XCacheService();
        service.start();
        assertTrue(service.isStarted());
        assertTrue(messages().contains("This XCache service node become master"), messages().toString());
        // The host the election reports must equal the one the master gauge publishes.
        String master = new ElectorClient().getHost("default_group");
        assertNotNull(master);
        assertEquals(master, ((Gauge<?>) MetricSystem.getMetricRegistry().getMetrics().get(MASTER_METRIC)).getValue());

        // A second service in the same JVM joins the same election; its start is expected to exit,
        // logging an error with this code first.
        XCacheService second = new XCacheService();
        assertThrows(SecurityException.class, second::start);
        assertFalse(second.isStarted());
        assertTrue(messages().stream().anyMatch(m -> m.startsWith("[bos.xcache.serviceStartError]")), messages().toString());

        // Stopping must log the loss, leave the group with no master and remove the gauge.
        service.stop();
        assertFalse(service.isStarted());
        assertTrue(messages().contains("This XCache service node lost master"), messages().toString());
        assertNull(new ElectorClient().getHost("default_group"));
        assertNull(MetricSystem.getMetricRegistry().getMetrics().get(MASTER_METRIC));
    }

    @Test
    void clientCheckRetriesThenExitsWhenRedisIsDown() {
        System.setProperty("xcache_client_enable", "true");
        System.setProperty("redis.serversForCache", "localhost:6379");
        new XCacheService().start();
        // A wait of 0 may still happen, but the check must pass before the wait of 10.
        assertFalse(messages().stream().anyMatch(m -> m.startsWith("Mock sleep 10")), messages().toString());
        // Cleared so that the next part counts only its own waits.
        logs.list.clear();

        // Nothing is expected to listen on port 1, so every attempt fails.
        System.setProperty("redis.serversForCache", "localhost:1");
        assertThrows(SecurityException.class, () -> new XCacheService().start());
        List<String> sleeps = messages().stream().filter(m -> m.startsWith("Mock sleep")).collect(Collectors.toList());
        // The wait is the third space-separated field; for example, "Mock sleep 20" gives 20. Six
        // waits rising by 10 from 0 are expected, then a final 30.
        assertEquals(List.of(0, 10, 20, 30, 40, 50, 30), sleeps.stream()
                .map(m -> Integer.parseInt(m.split(" ")[2])).collect(Collectors.toList()));
        // The exit must follow a not-ready error carrying this code.
        assertTrue(messages().stream().anyMatch(m -> m.startsWith("[bos.xcache.cacheForServersServerNotReady]")), messages().toString());
    }
}
