/*
 * Names a target service by app id and service class; SSEClient and MServiceNode join the two as
 * consecutive URL path segments.
 */
package kd.bos.httpsse.core;

public class SSEServiceInfo {

	public SSEServiceInfo(String appId, String serviceClass) {
		this.appId = appId;
		this.serviceClass = serviceClass;
	}

	private String serviceClass;
	private String appId;

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
}
