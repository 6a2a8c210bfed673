package kd.bos.util;

/**
 * Reads a setting given to the process: the system property of that name, else the environment
 * variable of that name.
 */
public class SystemProperties {
    private SystemProperties() {
    }

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
