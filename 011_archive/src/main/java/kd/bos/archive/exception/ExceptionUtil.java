package kd.bos.archive.exception;

import java.lang.reflect.InvocationTargetException;

/**
 * Turns checked exceptions of the archive service into unchecked ones.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * A RuntimeException is returned as it is (the target of an InvocationTargetException first),
     * anything else wrapped.
     */
    public static RuntimeException wrap(Throwable t) {
        if (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.getMessage(), t);
    }

    public static RuntimeException asRuntimeException(String message, Throwable t) {
        return new RuntimeException(message, t);
    }
}
