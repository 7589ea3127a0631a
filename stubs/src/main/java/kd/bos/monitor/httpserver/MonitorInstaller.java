package kd.bos.monitor.httpserver;

import java.io.IOException;

import org.apache.catalina.Context;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Stand-in for the monitor HTTP server, which is not part of this project: install adds one servlet
 * at /monitor, installIerp one at /monitor/ierp, each reporting this instance's state.
 */
public class MonitorInstaller {

    private MonitorInstaller() {
    }

    public static void install(Context context) throws IOException {
        InstanceStateServlet.add(context, "monitor", "/monitor");
    }

    public static void install(ServletContextHandler context) throws IOException {
        InstanceStateServlet.add(context, "monitor", "/monitor");
    }

    public static void installIerp(Context context) throws IOException {
        InstanceStateServlet.add(context, "monitor", "/monitor/ierp");
    }

    public static void installIerp(ServletContextHandler context) throws IOException {
        InstanceStateServlet.add(context, "monitor", "/monitor/ierp");
    }
}
