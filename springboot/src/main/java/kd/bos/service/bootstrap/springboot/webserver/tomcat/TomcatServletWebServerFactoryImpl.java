/*
 * Tailors Spring Boot's embedded Tomcat in the same way as the Aas factory. The application
 * context gets a document base, an initializer filter, a websocket listener, a default web.xml and
 * both sets of monitor and eye servlets. A separate root context with only the basic monitor and
 * eye servlets is added to the host. On both contexts JAR scanning is switched off entirely.
 * IOExceptions from the installers are rethrown as Errors, aborting startup.
 */
package kd.bos.service.bootstrap.springboot.webserver.tomcat;

import java.io.IOException;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.service.web.WebResourceUtils;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;

public class TomcatServletWebServerFactoryImpl extends TomcatServletWebServerFactory {

	/**
	 * Initializer class names, '|'-separated, that setContainerSciFilter keeps the container from
	 * running.
	 */
	private static final String containerSciFilter = "org.eclipse.jetty.websocket.jsr356.server.deploy."
			+ "WebSocketServerContainerInitializer" + "|"
			+ "org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer" + "|"
			+ "com.apusic.aas.websocket.server.WsSci"
			+ "|" + "com.tongweb.web.websocket.server.WsSci" + "|"
			+ "com.bes.enterprise.web.websocket.server.WsSci" + "|"
			+ "com.bes.enterprise.web.jasper.servlet.JasperInitializer";
			
	public TomcatServletWebServerFactoryImpl(String contextPath, int port) {
		super(contextPath, port);
	}
	
	@Override
	protected void postProcessContext(Context contextIerp) {
		String webappPath = getProperty("JETTY_WEBAPP_PATH", "webapp");
		contextIerp.setDocBase(webappPath);
		// Assumes the context's scanner is a StandardJarScanner; a filter whose isSkipAll is true
		// makes it skip every JAR.
		StandardJarScanner scannerIerp = (StandardJarScanner)contextIerp.getJarScanner();
		scannerIerp.setJarScanFilter(new StandardJarScanFilter() {
			public boolean isSkipAll() {
				return true;
			}
		});
		contextIerp.setContainerSciFilter(containerSciFilter);
		// The listener is given by class name and loaded by the context.
		contextIerp.addApplicationListener("kd.bos.msgjet.websocket.tomcat.TomcatWsContextListener");

		ContextConfig contextConfig = new ContextConfig();
		String source = getProperty("JETTY_WEBXML_PATH",
				TomcatServletWebServerFactoryImpl.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).getPath());
		contextConfig.setDefaultWebXml("jar:" + source);
		contextIerp.addLifecycleListener(contextConfig);
		monitorInstall(contextIerp);
		try {
			MonitorInstaller.installIerp(contextIerp);
			EyeInstaller.installIerp(contextIerp);
		} catch (IOException e) {
			throw new Error(
					"TomcatServletWebServerFactoryImpl MonitorInstaller.installIerp exception:" + e.getMessage(), e);
		}
		// The base factory runs last, after these settings.
		super.postProcessContext(contextIerp);
	}
	
	@Override
	protected TomcatWebServer getTomcatWebServer(Tomcat tomcat) {
		StandardContext context = new StandardContext();
		// Empty path makes this the host's root context, apart from the application context.
		context.setPath("");

		StandardJarScanner scanner = (StandardJarScanner) context.getJarScanner();
		scanner.setJarScanFilter(new StandardJarScanFilter() {
			public boolean isSkipAll() {
				return true;
			}
		});
		
		context.setContainerSciFilter(containerSciFilter);
		// FixContextListener marks the context configured without web.xml processing.
		context.addLifecycleListener(new Tomcat.FixContextListener());
		tomcat.getHost().addChild(context);
		monitorInstall(context);
		return super.getTomcatWebServer(tomcat);
	}

	private void monitorInstall(Context context) {
		// install monitor servlet
		try {
			MonitorInstaller.install(context);
			EyeInstaller.install(context);
		} catch (IOException e) {
			throw new Error("EmbedTomcatServer monitorInstall IOException:" + e.getMessage(), e);
		}
	}
	
	/**
	 * Order is system property, environment variable, then default.
	 */
	private static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		value = System.getenv(key);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}

}
