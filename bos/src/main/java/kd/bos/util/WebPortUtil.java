/*
 * Port settings as strings, read from system properties and then the environment: server.port
 * defaults to 8080, and JETTY_WEB_PORT defaults to the caller's value.
 */
package kd.bos.util;

public class WebPortUtil {

    private WebPortUtil() {
    }

    public static String getServerPort() {
        return SystemProperties.getWithEnv("server.port", "8080");
    }

    public static String getWebPort(String defaultPort) {
        return SystemProperties.getWithEnv("JETTY_WEB_PORT", defaultPort);
    }
}
