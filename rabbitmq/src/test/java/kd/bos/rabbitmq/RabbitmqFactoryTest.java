/*
 * Integration tests of RabbitmqFactory against a live broker. A server setting is a system
 * property that holds newline-separated key=value lines. Servers are keyed by "mq.server" or by
 * that key with a region suffix. The tests cover caching a connection and replacing it after
 * close, mapping regions to server keys, connection slots shared by regions, a dedicated
 * connection per setting, failover choice and the error codes for bad settings. Properties set
 * here outlive the test that sets them, except those cleared in finally blocks.
 */
package kd.bos.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the RabbitMQ broker on loopback (guest/guest), as .ci/run starts it.
 */
class RabbitmqFactoryTest {

    /**
     * Loopback host, port 5672, guest credentials and the root vhost. The bad settings below are
     * made from this text by string replace.
     */
    private static final String LOCAL = "host=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/\n";

    @BeforeAll
    static void servers() {
        // The default key, used by any region without a key of its own.
        System.setProperty("mq.server", LOCAL);
        // Region "orders" gets its own server key.
        System.setProperty("mq.server.orders", LOCAL);
    }

    @Test
    void connectionsArePooledAndCarryMessages() throws Exception {
        Connection connection = RabbitmqFactory.getConnection("mq.server");
        assertTrue(connection.isOpen());
        // While the connection is open, the same key returns the cached connection.
        assertSame(connection, RabbitmqFactory.getConnection("mq.server"));
        try (Channel channel = connection.createChannel()) {
            // queueDeclare with no arguments makes a server-named queue. Publishing on the default
            // exchange "" routes the message by that queue name.
            String queue = channel.queueDeclare().getQueue();
            channel.basicPublish("", queue, null, "hello".getBytes(StandardCharsets.UTF_8));
            GetResponse response = null;
            // basicGet returns null until the message arrives, so the loop polls up to 50 times
            // with 20 ms pauses, about one second.
            for (int i = 0; i < 50 && response == null; i++) {
                response = channel.basicGet(queue, true);
                Thread.sleep(20);
            }
            assertEquals("hello", new String(response.getBody(), StandardCharsets.UTF_8));
        }
        // Once the cached connection is closed, the factory opens a new one instead of handing
        // back the closed one.
        connection.close();
        Connection fresh = RabbitmqFactory.getConnection("mq.server");
        assertNotSame(connection, fresh);
        assertTrue(fresh.isOpen());
    }

    @Test
    void regionsPickTheirServerAndShareSlots() {
        // A region whose own property is set maps to that key; any other region falls back to
        // "mq.server".
        assertEquals("mq.server.orders", RabbitmqFactory.getRegionServerKey("orders"));
        assertEquals("mq.server", RabbitmqFactory.getRegionServerKey("billing"));
        // "a" and "c" hash to the same of the two slots, "b" to the other
        Connection a = RabbitmqFactory.getConnectionByRegion("a");
        assertSame(a, RabbitmqFactory.getConnectionByRegion("c"));
        assertNotSame(a, RabbitmqFactory.getConnectionByRegion("b"));
        // By default "schedule" shares a slot connection like any region.
        Connection slot = RabbitmqFactory.getConnectionByRegion("schedule");
        // With this property true, "schedule" gets its own connection, different from the slot's
        // and reused on the next call. The finally block clears it so later tests see the default
        // again.
        System.setProperty("mq.rabbitmq.schedule.connection.alone.enable", "true");
        try {
            Connection alone = RabbitmqFactory.getConnectionByRegion("schedule");
            assertNotSame(slot, alone);
            assertSame(alone, RabbitmqFactory.getConnectionByRegion("schedule"));
        } finally {
            System.clearProperty("mq.rabbitmq.schedule.connection.alone.enable");
        }
    }

    @Test
    void failoverPicksTheFailoverServerForRabbitmq() {
        // Failover is enabled only for this test and is cleared in finally.
        System.setProperty("mq.failover.enable", "true");
        try {
            // A failover server whose type is rabbitmq replaces the region's server, and its
            // connection opens.
            System.setProperty("mq.failover.server", "type=rabbitmq\n" + LOCAL);
            assertEquals("mq.failover.server", RabbitmqFactory.getRegionServerKey("failover1"));
            assertTrue(RabbitmqFactory.getConnectionByRegion("failover1").isOpen());
            // A failover server of another type is not used, so the region falls back to
            // "mq.server".
            System.setProperty("mq.failover.server", "type=kafka\n");
            assertEquals("mq.server", RabbitmqFactory.getRegionServerKey("failover2"));
        } finally {
            System.clearProperty("mq.failover.enable");
        }
    }

    @Test
    void badServersAnswerKDException() {
        // A key with no setting fails with a KDException whose cause carries
        // mqServerConfiguration.
        KDException unset = assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.none"));
        assertSame(BosErrorCode.mqServerConfiguration, ((KDException) unset.getCause()).getErrorCode());
        System.setProperty("mq.server.badpass", LOCAL.replace("password=guest", "password=wrong"));
        // A wrong password and a port with no listener both fail directly with
        // rabbitmqConfiguration.
        assertSame(BosErrorCode.rabbitmqConfiguration,
                assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.badpass")).getErrorCode());
        System.setProperty("mq.server.badport", LOCAL.replace("5672", "1"));
        assertSame(BosErrorCode.rabbitmqConfiguration,
                assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.badport")).getErrorCode());
        // a server without vhost fails; its next setting is read anew, not the half-set factory
        System.setProperty("mq.server.novhost", LOCAL.replace("vhost=/\n", ""));
        assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.novhost"));
        System.setProperty("mq.server.novhost", LOCAL.replace("password=guest", "password=wrong"));
        // ACCESS_REFUSED shows that the second attempt reached the broker with the new, wrong
        // password rather than repeating the missing-vhost failure.
        assertTrue(assertThrows(KDException.class, () -> RabbitmqFactory.getConnection("mq.server.novhost"))
                .getMessage().contains("ACCESS_REFUSED"));
    }
}
