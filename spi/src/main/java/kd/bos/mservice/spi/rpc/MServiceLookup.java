/*
 * Defines how callers get an object of a requested interface for a named service, by name, over
 * HTTP or at a given endpoint address.
 */
package kd.bos.mservice.spi.rpc;

public interface MServiceLookup {

    <T> T lookup(Class<T> serviceInterface, String serviceName);

    /**
     * Unless overridden, ignores dataCodecType and returns the same result as lookup.
     */
    default <T> T lookupHttp(Class<T> serviceInterface, String serviceName, String dataCodecType) {
        return lookup(serviceInterface, serviceName);
    }

    <T> T lookupEndpoint(Class<T> serviceInterface, String serviceName, String endpointAddress);
}
