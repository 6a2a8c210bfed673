package kd.bos.db.pktemptable.utils;

/**
 * Marks a value or failure deliberately left unused.
 */
public final class DiscardUtil {

    private DiscardUtil() {
    }

    public static void discard(Object... ignored) {
        // nothing to do
    }
}
