package com.apusic.boot.web.embedded.ams;

import com.apusic.ams.Context;
import com.apusic.ams.core.StandardContext;
import com.apusic.ams.startup.Aas;

import java.util.Collections;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory;

/**
 * Stand-in for the Apusic application server's Spring Boot web server factory: one web context
 * at the context path on the Aas (Tomcat) stand-in, where Spring's initializers run at start, with
 * the default servlet when it is to be registered.
 */
public class AasServletWebServerFactory extends AbstractServletWebServerFactory {

    public AasServletWebServerFactory(String contextPath, int port) {
        super(contextPath, port);
    }

    @Override
    public WebServer getWebServer(ServletContextInitializer... initializers) {
        Aas aas = new Aas();
        aas.setBaseDir(createTempDir("aas").getAbsolutePath());
        Connector connector = new Connector();
        connector.setPort(getPort());
        if (getAddress() != null) {
            connector.setProperty("address", getAddress().getHostAddress());
        }
        aas.getService().addConnector(connector);
        aas.setConnector(connector);
        aas.getHost().setAutoDeploy(false);

        StandardContext context = new StandardContext();
        context.setName(getContextPath());
        context.setPath(getContextPath());
        context.setParentClassLoader(getClass().getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        context.addLifecycleListener(new Aas.FixContextListener());
        ServletContextInitializer[] merged = mergeInitializers(initializers);
        context.addServletContainerInitializer((classes, servletContext) -> {
            for (ServletContextInitializer initializer : merged) {
                initializer.onStartup(servletContext);
            }
        }, Collections.emptySet());
        if (isRegisterDefaultServlet()) {
            Tomcat.addServlet(context, "default", new DefaultServlet());
            context.addServletMappingDecoded("/", "default");
        }
        aas.getHost().addChild(context);
        postProcessContext(context);
        return getAasWebServer(aas);
    }

    protected void postProcessContext(Context context) {
    }

    protected AasWebServer getAasWebServer(Aas aas) {
        return new AasWebServer(aas, getPort() >= 0);
    }
}
