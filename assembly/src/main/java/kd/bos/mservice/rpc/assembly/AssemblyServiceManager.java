package kd.bos.mservice.rpc.assembly;

import kd.bos.mservice.spi.rpc.MServiceLookup;

/**
 * Holds the lookups that the RPC layers hand in: the inside one for calls within the cluster and
 * the outside one for HTTP calls.
 */
public class AssemblyServiceManager {

    private static volatile MServiceLookup insideServiceLookup;
    private static volatile MServiceLookup outsideServiceLookup;

    private AssemblyServiceManager() {
    }

    public static MServiceLookup getInsideServiceLookup() {
        return insideServiceLookup;
    }

    public static void setInsideServiceLookup(MServiceLookup lookup) {
        insideServiceLookup = lookup;
    }

    public static MServiceLookup getOutsideServiceLookup() {
        return outsideServiceLookup;
    }

    public static void setOutsideServiceLookup(MServiceLookup lookup) {
        outsideServiceLookup = lookup;
    }
}
