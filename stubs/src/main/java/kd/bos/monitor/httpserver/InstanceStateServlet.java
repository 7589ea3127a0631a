package kd.bos.monitor.httpserver;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.instance.Instance;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the monitor's servlets: reports this instance's state as JSON.
 */
public class InstanceStateServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final String monitor;

    public InstanceStateServlet(String monitor) {
        this.monitor = monitor;
    }

    /**
     * Adds the servlet of the named monitor at path to a Tomcat (or Apusic) context.
     */
    public static void add(Context context, String monitor, String path) {
        Tomcat.addServlet(context, path, new InstanceStateServlet(monitor));
        context.addServletMappingDecoded(path, path);
    }

    /**
     * Adds the servlet of the named monitor at path to a Jetty context.
     */
    public static void add(ServletContextHandler context, String monitor, String path) {
        context.addServlet(new ServletHolder(new InstanceStateServlet(monitor)), path);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(String.format("{\"monitor\":\"%s\",\"appName\":\"%s\",\"instanceId\":\"%s\",\"state\":\"running\",\"uptimeMs\":%d}",
                monitor, Instance.getAppName(), Instance.getInstanceId(), ManagementFactory.getRuntimeMXBean().getUptime()));
    }
}
