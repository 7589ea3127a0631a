package kd.bos.eye.httpserver;

import java.io.IOException;

import kd.bos.monitor.httpserver.InstanceStateServlet;import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the eye HTTP server, which is not part of this project: install adds one servlet
 * at /eye, installIerp one at /eye/ierp, each reporting this instance's state.
 */
public class EyeInstaller {

    private EyeInstaller() {
    }

    public static void install(Context context) throws IOException {
        add(context, "/eye");
    }

    public static void install(ServletContextHandler context) throws IOException {
        add(context, "/eye");
    }

    public static void installIerp(Context context) throws IOException {
        add(context, "/eye/ierp");
    }

    public static void installIerp(ServletContextHandler context) throws IOException {
        add(context, "/eye/ierp");
    }

    private static void add(Context context, String path) {
        Tomcat.addServlet(context, path, new InstanceStateServlet("eye"));
        context.addServletMappingDecoded(path, path);
    }

    private static void add(ServletContextHandler context, String path) {
        context.addServlet(new ServletHolder(new InstanceStateServlet("eye")), path);
    }
}
