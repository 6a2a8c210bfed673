package kd.bos.util;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.config.client.ConfigurationFactory;

/**
 * Reads settings from the global configuration (the config centre, else the system properties)
 * and follows their changes. An observeXxx call hands the current value, or the default, to the
 * consumer at once and again on every change; a value that does not parse gives the default.
 */
public class ConfigurationUtil {
    private ConfigurationUtil() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        ConfigurationFactory.getGlobalConfiguration().addConfigurationChangeListener((k, v) -> {
            if (key.equals(k)) {
                listener.onChange(k, v);
            }
        });
    }

    public static String getString(String key, String defaultValue) {
        String value = ConfigurationFactory.getGlobalConfiguration().getProperty(key);
        return value == null ? defaultValue : value;
    }

    public static int getInteger(String key, int defaultValue) {
        return parse(getString(key, null), Integer::valueOf, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return parse(getString(key, null), Long::valueOf, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return parse(getString(key, null), Boolean::valueOf, defaultValue);
    }

    public static void observeString(String key, String defaultValue, Consumer<String> consumer) {
        observe(key, getString(key, defaultValue), v -> v, defaultValue, consumer);
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> consumer) {
        observe(key, getInteger(key, defaultValue), Integer::valueOf, defaultValue, consumer);
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> consumer) {
        observe(key, getLong(key, defaultValue), Long::valueOf, defaultValue, consumer);
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> consumer) {
        observe(key, getBoolean(key, defaultValue), Boolean::valueOf, defaultValue, consumer);
    }

    private static <T> void observe(String key, T current, Function<String, T> parser, T defaultValue,
            Consumer<T> consumer) {
        consumer.accept(current);
        observeChange(key, (k, v) -> consumer.accept(parse((String) v, parser, defaultValue)));
    }

    private static <T> T parse(String value, Function<String, T> parser, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return parser.apply(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
