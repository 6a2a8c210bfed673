/*
 * Null-tolerant string tests; isNotBlank simply negates the character scan in isBlank.
 */
package kd.bos.dataentity.utils;

/**
 * String checks of the entity model.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Null, empty or only whitespace.
     */
    public static boolean isBlank(String s) {
        // A null string skips the scan and counts as blank; " a" stops at 'a' and returns false.
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
