package kd.bos.util;

/**
 * The web port of this node (JETTY_WEB_PORT, a system property or environment variable) and
 * whether this node serves the web (isWebNode, set by the web start).
 */
public class WebPortUtil {
    private static final String WEB_PORT = "JETTY_WEB_PORT";

    private WebPortUtil() {
    }

    public static String getWebPort(String defaultPort) {
        String port = SystemProperties.getWithEnv(WEB_PORT);
        return StringUtils.isBlank(port) ? defaultPort : port.trim();
    }

    /**
     * A port already given keeps its value.
     */
    public static void setWebPortIfEmpty(String port) {
        if (SystemProperties.getWithEnv(WEB_PORT) == null) {
            System.setProperty(WEB_PORT, port);
        }
    }

    public static boolean isWebNode() {
        return Boolean.getBoolean("isWebNode");
    }
}
