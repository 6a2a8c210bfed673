package kd.bos.orm.datasync;

/**
 * Marks the current thread as running an ORM write whose changes data sync captures itself (so
 * nothing below captures them again); null when the account's writes are not captured.
 */
public final class DtsThreadContext implements AutoCloseable {

    private static final ThreadLocal<DtsThreadContext> current = new ThreadLocal<>();

    private final DtsThreadContext previous;

    private DtsThreadContext(DtsThreadContext previous) {
        this.previous = previous;
    }

    public static DtsThreadContext create() {
        if (!DtsAccountPower.isAccountDtsEnable()) {
            return null;
        }
        DtsThreadContext ctx = new DtsThreadContext(current.get());
        current.set(ctx);
        return ctx;
    }

    public static DtsThreadContext get() {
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
