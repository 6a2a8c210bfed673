package kd.bos.framework.lifecycle.services;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Loads the cluster's settings from the config client (the config centre at configUrl, see
 * ConfigurationFactory) into the system properties, and keeps them in step with later changes.
 * Runs once a process; a second start does nothing. Logging is set up (log.config) as the class
 * loads, so it is in place before the servers start.
 */
public class ConfigurationService implements Service {
    private static final Log log = LogFactory.getLog(ConfigurationService.class);
    private static volatile boolean started;

    @Override
    public String getName() {
        return "ConfigurationService";
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        synchronized (ConfigurationService.class) {
            if (started) {
                return;
            }
            Configuration config = ConfigurationFactory.getGlobalConfiguration();
            int[] count = {0};
            config.keys().forEachRemaining(key -> {
                set(key, config.getProperty(key));
                count[0]++;
            });
            config.addConfigurationChangeListener((key, value) -> set((String) key, (String) value));
            started = true;
            log.info("{} settings of cluster {} loaded from {}", count[0], System.getProperty("clusterName"),
                    System.getProperty("configUrl"));
        }
    }

    /**
     * The settings stay in the system properties.
     */
    @Override
    public void stop() {
    }

    private static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
