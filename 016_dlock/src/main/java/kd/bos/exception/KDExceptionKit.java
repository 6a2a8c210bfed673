package kd.bos.exception;

/**
 * Turns any failure into an unchecked one for code that may throw only RuntimeException.
 */
public class KDExceptionKit {

    private KDExceptionKit() {
    }

    /**
     * A RuntimeException as it is; anything else wrapped as KDException (BosErrorCode.bOS) with its
     * message and cause.
     */
    public static RuntimeException wrapRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new KDException(e, BosErrorCode.bOS, e.getMessage());
    }
}
