package com.apusic.ams.core;

import com.apusic.ams.Context;

/**
 * Stand-in for the Apusic application server's standard web context: Tomcat's.
 */
public class StandardContext extends org.apache.catalina.core.StandardContext implements Context {
}
