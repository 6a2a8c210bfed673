package kd.bos.db.archive;

import kd.bos.util.ThreadLocals;

/**
 * While open, the current thread may write to the archive database its route (or the archive
 * route itself) is mapped to. Contexts nest; close them in reverse order.
 */
public final class WriteArchiveContext implements AutoCloseable {
    private static final ThreadLocal<WriteArchiveContext> th = ThreadLocals.create();
    private final WriteArchiveContext parent;
    private final String routeKey;

    private WriteArchiveContext(String routeKey) {
        this.routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase();
        this.parent = th.get();
        th.set(this);
    }

    public static WriteArchiveContext create(String routeKey) {
        return new WriteArchiveContext(routeKey);
    }

    public static WriteArchiveContext get() {
        return th.get();
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
