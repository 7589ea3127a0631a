package com.apusic.ams;

/**
 * Stand-in for the Apusic application server's web context, which is not part of this project:
 * here a Tomcat context.
 */
public interface Context extends org.apache.catalina.Context {
}
