/*
 * Entry point that starts the Spring Boot application. It uses this annotated class as the primary
 * source, plus any extra configuration classes listed in spring.application.main.config.class. Any
 * startup failure is logged and ends the JVM with status 1.
 */
package kd.bos.service.bootstrap.springboot;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;

import kd.bos.util.SystemProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

@EnableFeignClients
@SpringBootApplication
public class SpringbootApplicationServer {

    private static final Logger log = LoggerFactory.getLogger(SpringbootApplicationServer.class);

    public static void main(String[] args) {
        try {
            String mainConfigClass = SystemProperties.getWithEnv("spring.application.main.config.class");
            if (mainConfigClass != null && mainConfigClass.length() > 0) {
                // Splits on commas or semicolons. For example, a.B;c.D gives a three-slot array
                // with this class in the first slot.
                String[] tempClasses = mainConfigClass.split(",|;");
                // Slot 0 holds this class, so the run listener treats it as the primary source. A
                // class that fails to load leaves its slot null, and is left out of the sources.
                Class[] mainConfigClasses = new Class[tempClasses.length + 1];
                mainConfigClasses[0] = SpringbootApplicationServer.class;
                for (int i = 0; i < tempClasses.length; i++) {
                    String tempClass = tempClasses[i];
                    //动态加载
                    try {
                        // Each class is loaded by the system class loader without initialising it.
                        // A class that fails to load is logged and skipped, so startup continues.
                        Class<?> newClass = Class.forName(tempClass, false, ClassLoader.getSystemClassLoader());
                        mainConfigClasses[i + 1] = newClass;
                    } catch (Exception e) {
                        log.error("loadSpringMainConfigClassError,", e);
                    }
                }
                SpringApplication.run(Arrays.stream(mainConfigClasses).filter(Objects::nonNull).toArray(Class[]::new), args);
            } else {
                // With no extra classes configured, this class is the only source.
                SpringApplication.run(SpringbootApplicationServer.class, args);
            }
        } catch (Exception | Error e) {
            log.error("start springboot server SpringbootApplicationServer error,Execute System.exit(1) Starting to exit the service", e);
            // Pauses for 2_000_000_000 ns, which is two seconds, after logging and before the
            // process exits.
            LockSupport.parkNanos(2_000_000_000L);
            System.exit(1);
        }

    }
}
