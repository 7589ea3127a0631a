/*
 * Adapts Spring Boot's embedded Jetty server. postProcessWebAppContext points the web app at its
 * resources and web.xml, caps form size, disables directory listing and adds monitor and eye
 * servlets. getJettyWebServer stores the server and calls install, which wraps the server's
 * current handler in a collection with a standalone monitor context and two "msgwatch" websocket
 * contexts. install needs the server field set first. Errors in install are only logged, while
 * errors during web app setup end the process.
 */
package kd.bos.service.bootstrap.springboot.webserver.jetty;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.msgjet.websocket.jetty.MsgWebSocketHandler;
import kd.bos.service.web.WebResourceUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.StandardDescriptorProcessor;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.embedded.jetty.JettyWebServer;

public class JettyServletWebServerFactoryImpl extends JettyServletWebServerFactory {

	private static final Log log = LogFactory.getLog(JettyServletWebServerFactoryImpl.class);

	/**
	 * Null until getJettyWebServer assigns it; install reads it.
	 */
	private Server server;

	public JettyServletWebServerFactoryImpl() {
	}

	public JettyServletWebServerFactoryImpl(int port) {
		super(port);
	}

	public JettyServletWebServerFactoryImpl(String contextPath, int port) {
		super(contextPath, port);
	}

	@Override
	protected JettyWebServer getJettyWebServer(Server server) {
		this.server = server;
		try {
			install();
		} catch (Exception e) {
			// On failure the server still starts, but without the extra monitor and websocket
			// handlers.
			log.warn(e);
		}
		return super.getJettyWebServer(server);
	}

	@Override
	protected void postProcessWebAppContext(WebAppContext webAppContext) {
		// JETTY_WEBRES_PATH may come from a system property or the environment, while
		// JETTY_WEBAPP_PATH below is read only as a system property; "/" is appended in both
		// cases.
		String webResourcePath = getProperty("JETTY_WEBRES_PATH", null);
		if (webResourcePath != null) {
			webAppContext.setResourceBase(webResourcePath + "/");
		} else {
			String webappPath = System.getProperty("JETTY_WEBAPP_PATH", "webapp");
			webAppContext.setResourceBase(webappPath + "/");
		}
		try {
			// Only a system property overrides the web.xml path, and the classpath default is
			// resolved first, so that resource must exist.
			String source = System.getProperty("JETTY_WEBXML_PATH", JettyServletWebServerFactoryImpl.class
					.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).getPath());

			// 优先以jar方式访问，失败时再以file方式访问
			Resource webInfResource = null;
			try {
				webInfResource = webAppContext.newResource("jar:" + source);
			} catch (Exception e) {
				webInfResource = webAppContext.newResource("file:" + source);
			}

			webAppContext.getMetaData().setWebXml(webInfResource);
			webAppContext.getMetaData().addDescriptorProcessor(new StandardDescriptorProcessor());

			// Without the property the limit is 20000000 * 10 = 200,000,000.
			int max = Integer.getInteger("org.eclipse.jetty.server.Request.maxFormContentSize", 20000000 * 10);
			webAppContext.setMaxFormContentSize(max);
			// disable directory listing
			webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
			if (Instance.isLightWeightDeploy()) {
				// Lightweight deployments turn off memory-mapped file buffers in the default
				// servlet.
				webAppContext.setInitParameter("useFileMappedBuffer", "false");
				webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
			}
			MonitorInstaller.install(webAppContext);
			EyeInstaller.install(webAppContext);

			MonitorInstaller.installIerp(webAppContext);
			EyeInstaller.installIerp(webAppContext);
			super.postProcessWebAppContext(webAppContext);
		} catch (Exception e) {
			log.error("Starting to exit the service：", e);
			// Any setup failure is logged, then the thread parks 1000*1000*1000 ns, i.e. one
			// second, before exiting with status -1.
			LockSupport.parkNanos(1000 * 1000 * 1000);
			System.exit(-1);
		}
	}

	private void install() throws IOException {
		ServletContextHandler monitorContext = new ServletContextHandler();

		MonitorInstaller.install(monitorContext);
		EyeInstaller.install(monitorContext);
		MonitorInstaller.installIerp(monitorContext);
		EyeInstaller.installIerp(monitorContext);

		MsgWebSocketHandler msgHandler = new MsgWebSocketHandler();
		ContextHandler msgWebsocketContext = new ContextHandler();
		msgWebsocketContext.setContextPath(getContextPath() + "/msgwatch/*");
		msgWebsocketContext.setHandler(msgHandler);

		ContextHandler msgWebsocketContext1 = new ContextHandler();
		msgWebsocketContext1.setContextPath("/msgwatch/*");
		msgWebsocketContext1.setHandler(msgHandler);

		ContextHandlerCollection handler = new ContextHandlerCollection();
		// The handler Spring Boot already built is kept as the first entry; the collection routes
		// requests by context path.
		handler.addHandler(server.getHandler());
		handler.addHandler(monitorContext);
		handler.addHandler(msgWebsocketContext);
		handler.addHandler(msgWebsocketContext1);
		server.setHandler(handler);
	}

	/**
	 * System property first, then environment variable, then the default.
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
