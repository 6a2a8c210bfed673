package kd.bos.orm.util;

/**
 * Text checks of the ORM.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
