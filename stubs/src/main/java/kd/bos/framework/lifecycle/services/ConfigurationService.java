package kd.bos.framework.lifecycle.services;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import kd.bos.framework.lifecycle.Service;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.SystemProperties;

/**
 * Stand-in for the cluster configuration service: start() loads the properties file named by the
 * setting configUrl (when it names one) into the configuration; settings already made are kept.
 */
public class ConfigurationService implements Service {

    private volatile boolean started;

    @Override
    public String getName() {
        return "ConfigurationService";
    }

    @Override
    public void start() {
        String configUrl = SystemProperties.getWithEnv("configUrl");
        Path file = configUrl == null ? null : Paths.get(configUrl.replaceFirst("^file:", ""));
        if (file != null && Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String key : properties.stringPropertyNames()) {
                if (SystemProperties.getWithEnv(key) == null) {
                    ConfigurationUtil.setProperty(key, properties.getProperty(key));
                }
            }
        }
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
