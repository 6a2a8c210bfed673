package kd.bos.security;

/**
 * The process-wide security settings, set at start before logging or any naming lookup is first
 * used: objects are not loaded from remote codebases through JNDI (LDAP, RMI) and log messages are
 * not expanded with lookups. A value given on the command line is kept.
 */
public class KDSecurityManager {
    private static volatile boolean initialized;

    private KDSecurityManager() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        setIfAbsent("com.sun.jndi.ldap.object.trustURLCodebase", "false");
        setIfAbsent("com.sun.jndi.rmi.object.trustURLCodebase", "false");
        setIfAbsent("com.sun.jndi.cosnaming.object.trustURLCodebase", "false");
        setIfAbsent("log4j2.formatMsgNoLookups", "true");
        initialized = true;
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
