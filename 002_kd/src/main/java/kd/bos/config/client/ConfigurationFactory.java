package kd.bos.config.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.util.ConfigurationChangeListener;

/**
 * The config client. The cluster's settings live in ZooKeeper at configUrl (see ConfigUtils for
 * the paths): the global configuration joins the common settings of clusterName with those of
 * each app named in configAppName (comma separated; an app's value wins over a common one), and
 * watches them all. A key that the config centre lacks is read from the system properties, which
 * is also all there is when configUrl is unset.
 */
public class ConfigurationFactory {
    private static final Map<String, Configuration> byPath = new ConcurrentHashMap<>();
    private static volatile Configuration global;

    private ConfigurationFactory() {
    }

    public static Configuration getGlobalConfiguration() {
        if (global == null) {
            synchronized (ConfigurationFactory.class) {
                if (global == null) {
                    global = new GlobalConfiguration(globalPaths());
                }
            }
        }
        return global;
    }

    /**
     * The settings under one path of the config centre at configUrl; one watched instance a path.
     */
    public static Configuration getConfigurationByPath(String path) {
        String configUrl = System.getProperty("configUrl");
        if (configUrl == null || configUrl.trim().isEmpty()) {
            throw new IllegalStateException("configUrl not configured.");
        }
        return byPath.computeIfAbsent(path, p -> new ZookeeperConfiguration(configUrl, p));
    }

    private static List<String> globalPaths() {
        List<String> paths = new ArrayList<>();
        String configUrl = System.getProperty("configUrl");
        String clusterName = System.getProperty("clusterName");
        if (configUrl == null || configUrl.trim().isEmpty() || clusterName == null || clusterName.isEmpty()) {
            return paths;
        }
        String apps = System.getProperty("configAppName", System.getProperty("appName", ""));
        for (String app : apps.split(",")) {
            if (!app.trim().isEmpty()) {
                paths.add(ConfigUtils.getAppPropertyPath(clusterName, app.trim()));
            }
        }
        paths.add(ConfigUtils.getCommonPropertyPath(clusterName));
        return paths;
    }

    private static class GlobalConfiguration implements Configuration {
        private final List<Configuration> sources = new ArrayList<>();
        private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

        GlobalConfiguration(List<String> paths) {
            for (String path : paths) {
                Configuration c = getConfigurationByPath(path);
                c.addConfigurationChangeListener((key, value) -> {
                    for (ConfigurationChangeListener listener : listeners) {
                        listener.onChange(key, getProperty((String) key));
                    }
                });
                sources.add(c);
            }
        }

        @Override
        public String getProperty(String key) {
            for (Configuration c : sources) {
                String value = c.getProperty(key);
                if (value != null) {
                    return value;
                }
            }
            return System.getProperty(key);
        }

        @Override
        public Iterator<String> keys() {
            Set<String> keys = new LinkedHashSet<>();
            for (Configuration c : sources) {
                c.keys().forEachRemaining(keys::add);
            }
            return keys.iterator();
        }

        @Override
        public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
            listeners.add(listener);
        }
    }
}
