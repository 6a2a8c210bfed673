/*
 * Base for PK temp table handles: subclasses call checkReleasedOrTimeout before using the table,
 * flip the shared released flag, call fireReleased to notify listeners, and implement
 * destoryOnTimeout. setTimeout fixes an absolute wall-clock deadline, which getTimeoutRemaining
 * and isTimeout then compare against the current time.
 */
package kd.bos.db.temptable.pk.table;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.PKTempTableReleaseListener;

/**
 * What the PK temp tables share: the released flag, the use timeout counted from when it is set,
 * and the release listeners.
 */
abstract class AbstractPKTempTable implements PKTempTable {
    protected final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Copy-on-write, so listeners added while fireReleased is iterating do not disturb the loop;
     * such late listeners are not called in that pass.
     */
    private final List<PKTempTableReleaseListener> listeners = new CopyOnWriteArrayList<>();
    private volatile long timeout;
    /**
     * Stays 0 until setTimeout is called, so isTimeout is true for a table whose timeout was never
     * set.
     */
    private volatile long deadline;

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
        // Timeout 5000 set at time T gives deadline T+5000; calling it again restarts the count
        // from now.
        this.deadline = System.currentTimeMillis() + timeout;
    }

    @Override
    public long getTimeoutRemaining() {
        // Clamped, so it reads 0 once the deadline has passed instead of going negative.
        return Math.max(0, deadline - System.currentTimeMillis());
    }

    @Override
    public boolean isTimeout() {
        return System.currentTimeMillis() >= deadline;
    }

    @Override
    public boolean isReleased() {
        return released.get();
    }

    @Override
    public void addReleaseListener(PKTempTableReleaseListener releaseListener) {
        listeners.add(releaseListener);
    }

    protected void fireReleased() {
        for (PKTempTableReleaseListener l : listeners) {
            l.onReleased();
        }
    }

    protected void checkReleasedOrTimeout() {
        // Released is checked first, so a table that is both released and past its deadline
        // reports released.
        if (released.get()) {
            throw new IllegalStateException("PKTempTable " + getTable() + " has been released.");
        }
        if (isTimeout()) {
            throw new IllegalStateException("PKTempTable " + getTable() + " has timed out (" + timeout + "ms).");
        }
    }

    /**
     * Drops the table its user did not release in time.
     */
    protected abstract void destoryOnTimeout();
}
