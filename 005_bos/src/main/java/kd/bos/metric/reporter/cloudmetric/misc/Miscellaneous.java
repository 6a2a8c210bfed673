package kd.bos.metric.reporter.cloudmetric.misc;

/**
 * Argument checks of the reporter builders.
 */
public final class Miscellaneous {
    private Miscellaneous() {
    }

    /**
     * Throws IllegalArgumentException naming the parameter when the value is null or empty.
     */
    public static String requireNotEmptyParameter(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return value;
    }
}
