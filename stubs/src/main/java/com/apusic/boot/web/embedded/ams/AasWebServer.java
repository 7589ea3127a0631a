package com.apusic.boot.web.embedded.ams;

import com.apusic.ams.startup.Aas;

import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;

/**
 * Stand-in for the Apusic application server's Spring Boot web server: runs the Tomcat of the
 * Aas stand-in.
 */
public class AasWebServer extends TomcatWebServer {

    public AasWebServer(Aas aas, boolean autoStart) {
        super(aas, autoStart);
    }
}
