package kd.bos.util;

/**
 * Marks a place where an exception is deliberately ignored.
 */
public class DisCardUtil {
    private DisCardUtil() {
    }

    public static void discard() {
        // nothing to do: the caller chose to go on
    }
}
