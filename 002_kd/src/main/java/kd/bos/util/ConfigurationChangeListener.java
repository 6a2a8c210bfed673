package kd.bos.util;

/**
 * Told the key and its new value (null when removed) each time a setting changes.
 */
public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
