/*
 * Checks that AssemblyServiceLookup sends plain and endpoint lookups to the inside lookup and HTTP
 * lookups to the outside one. NamedLookup stands on both sides and returns a string naming itself
 * and the call, so each assertion shows which lookup was used and with what arguments.
 */
package kd.bos.mservice.rpc.assembly;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.mservice.spi.rpc.MServiceLookup;

import org.junit.jupiter.api.Test;

class AssemblyServiceLookupTest {

    /** Answers with its own name and the call it received. */
    static class NamedLookup implements MServiceLookup {
        private final String name;

        NamedLookup(String name) {
            this.name = name;
        }

        @Override
        public <T> T lookup(Class<T> serviceInterface, String serviceName) {
            // The cast succeeds only because the test asks for String.class.
            return serviceInterface.cast(name + ":lookup:" + serviceName);
        }

        @Override
        public <T> T lookupEndpoint(Class<T> serviceInterface, String serviceName, String endpointAddress) {
            return serviceInterface.cast(name + ":endpoint:" + serviceName + "@" + endpointAddress);
        }
    }

    @Test
    void insideServesRpcAndOutsideServesHttp() {
        AssemblyServiceManager.setInsideServiceLookup(new NamedLookup("inside"));
        AssemblyServiceManager.setOutsideServiceLookup(new NamedLookup("outside"));
        AssemblyServiceLookup lookup = new AssemblyServiceLookup();
        assertEquals("inside:lookup:app", lookup.lookup(String.class, "app"));
        // The service name and endpoint address are passed through unchanged, in that order.
        assertEquals("inside:endpoint:10.0.0.1@8080", lookup.lookupEndpoint(String.class, "10.0.0.1", "8080"));
        // The URL becomes the service name of the outside lookup's plain lookup; the "json"
        // argument does not appear in the answer.
        assertEquals("outside:lookup:http://x/app", lookup.lookupHttp(String.class, "http://x/app", "json"));
    }
}
