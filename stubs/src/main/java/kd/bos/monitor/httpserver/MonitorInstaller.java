package kd.bos.monitor.httpserver;

import java.io.IOException;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the monitor HTTP server, which is not part of this project: install adds one servlet
 * at /monitor, installIerp one at /monitor/ierp, each reporting this instance's state.
 */
public class MonitorInstaller {

    private MonitorInstaller() {
    }

    public static void install(Context context) throws IOException {
        add(context, "/monitor");
    }

    public static void install(ServletContextHandler context) throws IOException {
        add(context, "/monitor");
    }

    public static void installIerp(Context context) throws IOException {
        add(context, "/monitor/ierp");
    }

    public static void installIerp(ServletContextHandler context) throws IOException {
        add(context, "/monitor/ierp");
    }

    private static void add(Context context, String path) {
        Tomcat.addServlet(context, path, new InstanceStateServlet("monitor"));
        context.addServletMappingDecoded(path, path);
    }

    private static void add(ServletContextHandler context, String path) {
        context.addServlet(new ServletHolder(new InstanceStateServlet("monitor")), path);
    }
}
