/*
 * Process-wide settings for the SSE client, server and router. Each getter reads a JVM system
 * property and falls back to a default, on every call, so a property changed at runtime applies to
 * the next read.
 */
package kd.bos.httpsse.core;

import java.util.HashMap;
import java.util.Map;

public class SSEConfig {
	
	private SSEConfig(){
		
	}
	
	private static final SSEConfig _current = new SSEConfig();
	public static SSEConfig current(){
		return _current;
	}
	
	/**
	 * Read once at class load; the default max producer thread count is twice this, e.g. 16 on 8
	 * processors.
	 */
	private static final int systemcorecount = Runtime.getRuntime().availableProcessors();
	
	public boolean getSSEDevEnv(){
		return getBoolConfigItem("bos.sse.dev.env", false);
	}
	
	public String getContextUrl(){
		return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
	}
	
	public String getSSEServletPrefix(){
		return System.getProperty("bos.sse.servletprefix", "sse");
	}
	
	public boolean getSSEServerAsync(){
		return getBoolConfigItem("bos.sse.server.async", false);
	}
	
	public int getAsyncContextTimeout(){
		return getIntConfigItem("bos.web.http.asynccontexttimeout", 300000);
	}
	
	public Map<String,String> getSSEServerResponseOtherHeaders(){
		Map<String,String> ret = new HashMap<>();
		// The value is split on semicolons, then each pair on colons, and pairs that do not split
		// into exactly two parts are skipped; the default yields Cache-Control no-cache and
		// X-Accel-Buffering no.
		String headers = System.getProperty("bos.sse.server.otherheaders", "Cache-Control:no-cache;X-Accel-Buffering:no");
		for(String header:headers.split(";")){
			String[] name_value = header.split(":");
			if(name_value.length == 2){
				ret.put(name_value[0], name_value[1]);
			}
		}
		return ret;
	}
	
	@Deprecated
	public String getSSEServerMode(){
		return System.getProperty("bos.sse.server.mode", "normal");
	}
	
	public int getSSERxProducerCoreThreads(){
		return getIntConfigItem("bos.sse.rx.corethreads", 1);
	}
	
	public int getSSERxProducerMaxThreads(){
		return getIntConfigItem("bos.sse.rx.maxthreads", systemcorecount * 2);
	}
	
	public boolean getSingletonService(){
		return getBoolConfigItem("bos.sse.server.singeltonservice", true);
	}

	public String getEventErrorFormat(){
		// The %s takes the message, and the two platform line separators end the event.
		return System.getProperty("bos.sse.server.errorformat", "error:%s"+System.lineSeparator()+System.lineSeparator());
	}
	
	public String getEventMessageFormat(){
		return System.getProperty("bos.sse.server.messageformat", "data:%s"+System.lineSeparator()+System.lineSeparator());
	}
	
	public int getSSEClientMaxTotal(){
		return getIntConfigItem("bos.sse.client.maxtotal", 100);
	}
	
	public int getSSEClientDefaultMaxPerRoute(){
		return getIntConfigItem("bos.sse.client.defaultmaxperroute", 20);
	}
	
	public int getSSERouterMaxTotal(){
		return getIntConfigItem("bos.sse.router.maxtotal", 100);
	}
	
	public int getSSERouterDefaultMaxPerRoute(){
		return getIntConfigItem("bos.sse.router.defaultmaxperroute", 20);
	}
	
	private int getIntConfigItem(String key, int defaultValue){
		String v = System.getProperty(key, String.valueOf(defaultValue));
		// A non-numeric property value throws NumberFormatException here.
		return Integer.parseInt(v);
	}
	
	private boolean getBoolConfigItem(String key, boolean defaultValue){
		String v = System.getProperty(key, String.valueOf(defaultValue));
		// Any value other than true, in any letter case, reads as false.
		return Boolean.parseBoolean(v);
	}
}
