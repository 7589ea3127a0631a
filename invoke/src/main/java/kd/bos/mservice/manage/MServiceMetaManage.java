/*
 * Loads, when the class is initialised, the service definitions from every
 * mservice-define.properties on the classpath into a shared map keyed by service name, and answers
 * lookups from that map. A lookup of a name that no file defines fails.
 */
package kd.bos.mservice.manage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * The service definitions of every classpath resource mservice-define.properties, where each line
 * maps a service name to its interface and implementation class:
 * {@code AtomicIncrService=kd.bos.atomicincr.AtomicIncrService,kd.bos.atomicincr.impl.DBAtomicIncrServiceImpl}.
 */
public class MServiceMetaManage {

    private static final String DEFINE_FILE = "mservice-define.properties";

    private static final Map<String, MServiceDefineMeta> defines = new ConcurrentHashMap<>();

    static {
        try {
            // getResources returns every copy on the classpath; when two copies define the same
            // name, the one read later replaces the earlier.
            for (URL url : Collections.list(MServiceMetaManage.class.getClassLoader().getResources(DEFINE_FILE))) {
                Properties properties = new Properties();
                try (InputStream in = url.openStream()) {
                    properties.load(in);
                }
                for (String serviceName : properties.stringPropertyNames()) {
                    // Splits on commas and any spaces around them; the value needs at least two
                    // names, the interface and then the implementation, or classes[1] throws.
                    String[] classes = properties.getProperty(serviceName).split("\\s*,\\s*");
                    MServiceDefineMeta meta = MServiceDefineMeta.of(serviceName, null, classes[0], classes[1],
                            new String[0], new String[0], new String[0], null);
                    // Definitions for which MServiceDefineMeta.of returns null are skipped.
                    if (meta != null) {
                        defines.put(meta.getServiceName(), meta);
                    }
                }
            }
        } catch (IOException e) {
            // An exception thrown from the static block fails the initialisation of the class, so
            // no lookup can run.
            throw new KDException(e, BosErrorCode.systemError, "cannot read " + DEFINE_FILE);
        }
    }

    private MServiceMetaManage() {
    }

    public static MServiceDefineMeta getServiceDefine(String serviceName) {
        MServiceDefineMeta meta = defines.get(serviceName);
        // An undefined name throws instead of returning null.
        if (meta == null) {
            throw new KDException(BosErrorCode.bOS, "service " + serviceName + " is not defined");
        }
        return meta;
    }
}
