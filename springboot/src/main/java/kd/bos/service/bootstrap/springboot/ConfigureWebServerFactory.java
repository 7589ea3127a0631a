package kd.bos.service.bootstrap.springboot;

import kd.bos.service.bootstrap.springboot.webserver.AbstractConfigureWebServer;
import kd.bos.service.bootstrap.springboot.webserver.aas.AasServletWebServerFactoryImpl;
import kd.bos.service.bootstrap.springboot.webserver.jetty.JettyServletWebServerFactoryImpl;
import kd.bos.service.bootstrap.springboot.webserver.tomcat.TomcatServletWebServerFactoryImpl;
import kd.bos.util.SystemProperties;

import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The program's web server: Jetty, Tomcat or Apusic, as the setting webserver.type (jetty, tomcat,
 * aas) picks, at the context path and port of {@link AbstractConfigureWebServer}.
 */
@Configuration(proxyBeanMethods = false)
public class ConfigureWebServerFactory {

    /**
     * Works out the context path and port from the settings as they stand.
     */
    public static void init() {
        new AbstractConfigureWebServer();
    }

    @Bean
    public ServletWebServerFactory servletWebServerFactory() {
        init();
        String contextPath = AbstractConfigureWebServer.getContextPath();
        int port = AbstractConfigureWebServer.getPort();
        String type = SystemProperties.getWithEnv("webserver.type", "jetty");
        if ("tomcat".equalsIgnoreCase(type)) {
            return new TomcatServletWebServerFactoryImpl(contextPath, port);
        }
        if ("aas".equalsIgnoreCase(type)) {
            return new AasServletWebServerFactoryImpl(contextPath, port);
        }
        return new JettyServletWebServerFactoryImpl(contextPath, port);
    }
}
