/*
 * Runs when the web server is up: loads every Service implementation registered for ServiceLoader
 * and starts each one in the loader's order, logging its name first. An exception from one start
 * ends the loop, so the services after it are not started.
 */
package kd.bos.service.bootstrap.springboot.listener;

import java.util.ServiceLoader;

import kd.bos.framework.lifecycle.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Starts the lifecycle services declared in META-INF/services/kd.bos.framework.lifecycle.Service
 * once the web server is up.
 */
@Component
public class LifecycleServiceStarter implements ApplicationListener<WebServerInitializedEvent> {

    private static final Logger log = LoggerFactory.getLogger(LifecycleServiceStarter.class);

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // ServiceLoader.load creates a new loader on each event, so each event starts newly
        // created instances.
        for (Service service : ServiceLoader.load(Service.class)) {
            log.info("starting lifecycle service " + service.getName());
            service.start();
        }
    }
}
