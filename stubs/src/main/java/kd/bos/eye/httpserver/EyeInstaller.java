package kd.bos.eye.httpserver;

import java.io.IOException;

import kd.bos.monitor.httpserver.InstanceStateServlet;

import org.apache.catalina.Context;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Stand-in for the eye HTTP server, which is not part of this project: install adds one servlet
 * at /eye, installIerp one at /eye/ierp, each reporting this instance's state.
 */
public class EyeInstaller {

    private EyeInstaller() {
    }

    public static void install(Context context) throws IOException {
        InstanceStateServlet.add(context, "eye", "/eye");
    }

    public static void install(ServletContextHandler context) throws IOException {
        InstanceStateServlet.add(context, "eye", "/eye");
    }

    public static void installIerp(Context context) throws IOException {
        InstanceStateServlet.add(context, "eye", "/eye/ierp");
    }

    public static void installIerp(ServletContextHandler context) throws IOException {
        InstanceStateServlet.add(context, "eye", "/eye/ierp");
    }
}
