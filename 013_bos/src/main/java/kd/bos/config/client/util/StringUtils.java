package kd.bos.config.client.util;

/**
 * The config client's string checks; the same as the platform's kd.bos.util.StringUtils.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return kd.bos.util.StringUtils.isEmpty(s);
    }
}
