package kd.bos.service.bootstrap.springboot.webserver;

/**
 * Works out the web server's context path and port from the settings.
 */
public interface ConfigureWebServer {

    void init();
}
