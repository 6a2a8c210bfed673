package kd.bos.dts.retry;

/**
 * Marks the current thread as running a retry (and from where) until closed; rows a retry fails to
 * write are not sent to the retry queue again.
 */
public final class DtsRetryContext implements AutoCloseable {
    private static final ThreadLocal<DtsRetryContext> current = new ThreadLocal<>();

    private final RetrySourceType sourceType;
    private final DtsRetryContext previous;

    private DtsRetryContext(RetrySourceType sourceType, DtsRetryContext previous) {
        this.sourceType = sourceType;
        this.previous = previous;
    }

    public static DtsRetryContext create(RetrySourceType sourceType) {
        DtsRetryContext ctx = new DtsRetryContext(sourceType, current.get());
        current.set(ctx);
        return ctx;
    }

    public static DtsRetryContext get() {
        return current.get();
    }

    @Override
    public void close() {
        if (previous == null) {
            current.remove();
        } else {
            current.set(previous);
        }
    }
}
