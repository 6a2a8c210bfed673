package kd.bos.db.sharding.tablerw;

import kd.bos.util.ThreadLocals;

/**
 * While open, the current thread reads and writes tables whatever their limits (the work that set
 * the limits: loading configs, moving data). Contexts nest; close them in reverse order.
 */
public class DBAnyRWContext implements AutoCloseable {
    private static final ThreadLocal<DBAnyRWContext> th = ThreadLocals.create();
    private final DBAnyRWContext parent;

    private DBAnyRWContext() {
        parent = th.get();
        th.set(this);
    }

    public static DBAnyRWContext create() {
        return new DBAnyRWContext();
    }

    public static boolean isAnyRW() {
        return th.get() != null;
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
