package kd.bos.ksql.util;

/**
 * Text checks of the KSQL layer.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
