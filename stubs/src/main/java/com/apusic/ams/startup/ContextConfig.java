package com.apusic.ams.startup;

/**
 * Stand-in for the Apusic application server's context configurer: Tomcat's, which reads the
 * (default) web.xml.
 */
public class ContextConfig extends org.apache.catalina.startup.ContextConfig {
}
