/*
 * Tailors the Aas embedded servlet server for Spring Boot, configuring two contexts. The
 * application context gets a document base, an initializer filter, a default web.xml and both sets
 * of monitor and eye servlets. A separate root context at path "" is added to the host with only
 * the basic monitor and eye servlets. Both contexts share the filter constant and the
 * monitorInstall helper. Any IOException from an installer is rethrown as an Error, aborting
 * startup.
 */
package kd.bos.service.bootstrap.springboot.webserver.aas;

import com.apusic.ams.Context;
import com.apusic.ams.core.StandardContext;
import com.apusic.ams.startup.Aas;
import com.apusic.ams.startup.ContextConfig;
import com.apusic.boot.web.embedded.ams.AasServletWebServerFactory;
import com.apusic.boot.web.embedded.ams.AasWebServer;

import java.io.IOException;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.service.web.WebResourceUtils;

public class AasServletWebServerFactoryImpl extends AasServletWebServerFactory {

	/**
	 * A '|'-separated list of initializer class names handed to setContainerSciFilter;
	 * initializers matching it are not run by the container.
	 */
	private static final String containerSciFilter = "org.eclipse.jetty.websocket.jsr356.server.deploy." + "WebSocketServerContainerInitializer" + "|"
			+ "org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer" + "|"
			+ "org.apache.tomcat.websocket.server.WsSci"
			+ "|" + "com.bes.enterprise.web.websocket.server.WsSci" + "|" + "com.tongweb.web.websocket.server.WsSci"
			+ "|" + "com.bes.enterprise.web.jasper.servlet.JasperInitializer";

	public AasServletWebServerFactoryImpl(String contextPath, int port) {
		super(contextPath, port);
	}

	/**
	 * Lookup order is system property, then environment variable of the same name, then the
	 * default.
	 */
	private static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		value = System.getenv(key);
		return (value != null) ? value : defaultValue;
	}

	@Override
	protected void postProcessContext(Context contextIerp) {
		String webappPath = getProperty("JETTY_WEBAPP_PATH", "webapp");
		contextIerp.setDocBase(webappPath);

		contextIerp.setContainerSciFilter(containerSciFilter);

		ContextConfig contextConfig = new ContextConfig();
		// The default argument is evaluated first, so the web.xml resource must be on the
		// classpath even when JETTY_WEBXML_PATH is set; a missing resource gives a
		// NullPointerException.
		String source = getProperty("JETTY_WEBXML_PATH",
				AasServletWebServerFactoryImpl.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).getPath());
		// The "jar:" prefix makes the path be read as a location inside an archive.
		contextConfig.setDefaultWebXml("jar:" + source);
		contextIerp.addLifecycleListener(contextConfig);
		monitorInstall(contextIerp);
		try {
			MonitorInstaller.installIerp(contextIerp);
			EyeInstaller.installIerp(contextIerp);
		} catch (IOException e) {
			throw new Error(
					"AasServletWebServerFactoryImpl MonitorInstaller.installIerp exception:" + e.getMessage(), e);
		}
		// The base factory's processing runs only after every setting above is in place.
		super.postProcessContext(contextIerp);
	}

	@Override
	protected AasWebServer getAasWebServer(Aas aas) {
		StandardContext context = new StandardContext();
		// An empty path makes this the host's root context, next to the application context at the
		// configured path.
		context.setPath("");
		context.setContainerSciFilter(containerSciFilter);
		// FixContextListener marks the context configured without any web.xml processing.
		context.addLifecycleListener(new Aas.FixContextListener());
		aas.getHost().addChild(context);
		monitorInstall(context);
		return super.getAasWebServer(aas);
	}

	private void monitorInstall(Context context) {
		// install monitor servlet
		try {
			MonitorInstaller.install(context);
			EyeInstaller.install(context);
		} catch (IOException e) {
			throw new Error("EmbedAasServer monitorInstall IOException:" + e.getMessage(), e);
		}
	}

}
