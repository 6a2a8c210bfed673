package kd.bos.config.client;

import java.util.Iterator;

import kd.bos.util.ConfigurationChangeListener;

/**
 * A set of settings, key to text, that tells its listeners of every change.
 */
public interface Configuration {
    String getProperty(String key);

    Iterator<String> keys();

    void addConfigurationChangeListener(ConfigurationChangeListener listener);
}
