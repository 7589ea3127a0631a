/*
 * Implements the MServiceLookup interface by forwarding each call to a lookup that
 * AssemblyServiceManager supplies anew on every call.
 */
package kd.bos.mservice.rpc.assembly;

import kd.bos.mservice.spi.rpc.MServiceLookup;

public class AssemblyServiceLookup implements MServiceLookup {

	@Override
	public <T> T lookup(Class<T> serviceClass, String appId) {
		return AssemblyServiceManager.getInsideServiceLookup().lookup(serviceClass, appId);
	}

	@Override
	public <T> T lookupEndpoint(Class<T> serviceClass, String ip, String port) {
		return AssemblyServiceManager.getInsideServiceLookup().lookupEndpoint(serviceClass, ip, port);
	}

	/**
	 * Unlike the two methods above, HTTP lookups go to the outside lookup rather than the inside
	 * one.
	 */
	@Override
	public <T> T lookupHttp(Class<T> serviceClass, String url, String codec) {
		return AssemblyServiceManager.getOutsideServiceLookup().lookupHttp(serviceClass, url, codec);
	}
}
