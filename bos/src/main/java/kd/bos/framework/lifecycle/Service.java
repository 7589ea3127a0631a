package kd.bos.framework.lifecycle;

/**
 * A service with a life cycle. The program starts the services declared in
 * META-INF/services/kd.bos.framework.lifecycle.Service once its server is up.
 */
public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
