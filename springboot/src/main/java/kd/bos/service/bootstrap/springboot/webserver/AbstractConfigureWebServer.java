/*
 * Resolves the context path and port into static fields on every construction, and later instances
 * overwrite them. Callers read the values through the static getters.
 */
package kd.bos.service.bootstrap.springboot.webserver;

import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;

public class AbstractConfigureWebServer implements ConfigureWebServer {

	private static String contextPath;
	private static int port;

	public AbstractConfigureWebServer() {
		init();
	}

	@Override
	public final void init() {
		contextPath = System.getProperty("webserver.context-path");
		if (StringUtils.isEmpty(contextPath)) {
			// The webserver.context-path property wins unless it is empty; e.g. with neither
			// property set, "ierp" becomes "/ierp".
			contextPath = System.getProperty("JETTY_CONTEXT", "ierp");
		}
		if (!contextPath.startsWith("/")) {
			contextPath = "/" + contextPath;
		}
		String webport = WebPortUtil.getWebPort("8080");
		// A non-numeric port string makes parseInt throw NumberFormatException, failing
		// construction.
		port = Integer.parseInt(webport);
	}

	public static String getContextPath() {
		return contextPath;
	}

	public static int getPort() {
		return port;
	}

}
