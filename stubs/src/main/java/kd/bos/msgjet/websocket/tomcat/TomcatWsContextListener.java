package kd.bos.msgjet.websocket.tomcat;

import javax.servlet.ServletContextListener;

/**
 * Stand-in for the message push service's websocket set-up on Tomcat, which is not part of this
 * project: it sets up nothing.
 */
public class TomcatWsContextListener implements ServletContextListener {
}
