/*
 * Runs InvokeServiceImpl through its three paths and checks the date rules of
 * MserviceJacksonSerialize. The first path calls a service by name with positional arguments, the
 * second binds the fields of a JSON object to parameters by name, and the third picks an overload
 * by how the payload's values fit. setUp opens a thread request context for tenant and account
 * before every test, and tearDown closes it after. EchoImpl is the implementation the tests reach
 * as "EchoService".
 */
package kd.bos.service.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import kd.bos.db.RequestContextInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.InvokeService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InvokeServiceImplTest {

    /**
     * describe mixes a String, a primitive int and a Date, so JSON binding has to convert strings
     * into each of them. The two find methods each take one parameter, so only the JSON value's
     * type can tell them apart.
     */
    public interface Echo {
        String describe(String name, int count, Date when);

        String greet(String name, String title);

        String find(Long id);

        String find(String id);
    }

    public static class EchoImpl implements Echo {
        @Override
        public String describe(String name, int count, Date when) {
            // getTime puts the Date's milliseconds into the result, so the test can check the Date
            // that was built from a string of digits.
            return name + "*" + count + "@" + when.getTime();
        }

        @Override
        public String greet(String name, String title) {
            // An unbound title prints as "null", which is how the test sees that a missing JSON
            // field became null.
            return title + " " + name;
        }

        @Override
        public String find(Long id) {
            return "number " + id;
        }

        @Override
        public String find(String id) {
            return "code " + id;
        }
    }

    /**
     * A public Date field, read and written through a bean rather than as a top-level value.
     */
    public static class Event {
        public Date at;
    }

    private final InvokeService invokeService = new InvokeServiceImpl();
    private AutoCloseable context;

    @BeforeEach
    void setUp() {
        // setupThreadRequestContext returns an AutoCloseable. Keeping it lets tearDown undo the
        // context, so no thread context outlives the test.
        context = new RequestContextInfo("tenant", "account").setupThreadRequestContext();
    }

    @AfterEach
    void tearDown() throws Exception {
        context.close();
    }

    @Test
    void invokeCallsTheServiceByName() {
        // insert creates the counter at 1, so incr by 5 then returns 6.
        invokeService.invoke("AtomicIncrService", "insert", "calls", 1L);
        assertEquals(6L, invokeService.invoke("AtomicIncrService", "incr", "calls", 5L));
        // A second insert of the same key fails. The service's own KDException reaches the caller
        // with its own error code.
        KDException own = assertThrows(KDException.class, () -> invokeService.invoke("AtomicIncrService", "insert", "calls", 1L));
        assertSame(BosErrorCode.atomicIncr_insertError, own.getErrorCode());
        // A String where a Long is expected is a different kind of failure. It comes back wrapped
        // under bOS, and its message starts with the class name of the IllegalArgumentException
        // behind it.
        KDException other = assertThrows(KDException.class, () -> invokeService.invoke("AtomicIncrService", "incr", "calls", "x"));
        assertSame(BosErrorCode.bOS, other.getErrorCode());
        assertTrue(other.getMessage().startsWith("java.lang.IllegalArgumentException"), other.getMessage());
    }

    @Test
    void invokeWithJsonBindsParametersByName() {
        invokeService.invoke("AtomicIncrService", "insert", "json", 1L);
        // step comes before key in the payload. Binding by name still gives incr("json", 2), which
        // adds 2 to 1 and returns 3.
        assertEquals(3L, invokeService.invokeWithJson("AtomicIncrService", "incr", "{\"step\":2,\"key\":\"json\"}"));
        // The quoted "3" becomes the int 3, and the quoted digits become a Date with exactly that
        // getTime.
        assertEquals("a*3@1700000000000", invokeService.invokeWithJson("EchoService", "describe",
                "{\"name\":\"a\",\"count\":\"3\",\"when\":\"1700000000000\"}"));
        KDException unknown = assertThrows(KDException.class, () -> invokeService.invokeWithJson("AtomicIncrService", "nope", "{}"));
        // This message names only service and method, with no parameter count.
        assertEquals("not find method AtomicIncrService.nope", unknown.getMessage());
        // "many" cannot become a Long. The message quotes the whole payload and the Java type it
        // needed.
        String bad = "{\"key\":\"json\",\"step\":\"many\"}";
        KDException mismatch = assertThrows(KDException.class, () -> invokeService.invokeWithJson("AtomicIncrService", "incr", bad));
        assertEquals("Parameter type mismatch,The parameters provided are " + bad + ",The actual parameter are java.lang.Long",
                mismatch.getMessage());
    }

    @Test
    void invokeWithJsonTakesTheOverloadThePayloadFits() {
        // title is absent, so it is bound to null, giving "null" and then the name.
        assertEquals("null Li", invokeService.invokeWithJson("EchoService", "greet", "{\"name\":\"Li\"}"));
        // The extra field lang matches no parameter and is ignored; greet is still chosen by its
        // name and title.
        assertEquals("Dr. Li", invokeService.invokeWithJson("EchoService", "greet",
                "{\"name\":\"Li\",\"title\":\"Dr.\",\"lang\":\"zh\"}"));
        // A JSON string selects find(String), and a JSON number selects find(Long).
        assertEquals("code A-7", invokeService.invokeWithJson("EchoService", "find", "{\"id\":\"A-7\"}"));
        assertEquals("number 7", invokeService.invokeWithJson("EchoService", "find", "{\"id\":7}"));
    }

    @Test
    void datesFollowTheDeserializerRules() throws Exception {
        // A date with no time reads as local midnight, which is the value Timestamp.valueOf gives
        // for the same fields.
        Date day = (Date) MserviceJacksonSerialize.convertValue("2024-01-02", Date.class);
        assertEquals(Timestamp.valueOf(LocalDateTime.of(2024, 1, 2, 0, 0)).getTime(), day.getTime());
        // Slashes are accepted, and the one-digit fraction ".5" reads as 500 ms.
        Date padded = (Date) MserviceJacksonSerialize.convertValue("2024/01/02 03:04:05.5", Date.class);
        assertEquals(Timestamp.valueOf(LocalDateTime.of(2024, 1, 2, 3, 4, 5, 500_000_000)).getTime(), padded.getTime());
        // The ISO form with 'T' is also accepted when the Date sits in a bean field.
        Event event = (Event) MserviceJacksonSerialize.readValue("{\"at\":\"2024-01-02T03:04:05\"}", Event.class);
        assertEquals(Timestamp.valueOf(LocalDateTime.of(2024, 1, 2, 3, 4, 5)).getTime(), event.at.getTime());
        // Writing the bean back gives the Date as a number of milliseconds, unchanged from the
        // input.
        assertEquals("{\"at\":1700000000000}", MserviceJacksonSerialize.writeValueAsString(
                MserviceJacksonSerialize.readValue("{\"at\":1700000000000}", Event.class)));
        // convertValue reports an unreadable date in a map as an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MserviceJacksonSerialize.convertValue(Map.of("at", "45000.5"), Event.class));
    }
}
