package com.apusic.ams.startup;

import org.apache.catalina.startup.Tomcat;

/**
 * Stand-in for the embedded Apusic application server: an embedded Tomcat.
 */
public class Aas extends Tomcat {

    /**
     * Marks a context without web.xml as configured.
     */
    public static class FixContextListener extends Tomcat.FixContextListener {
    }
}
