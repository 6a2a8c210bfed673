/*
 * Lets callers of the old API use a new-version table. Name, insert and clear pass straight
 * through. Release closes the table once and then notifies the registered listeners. Timeout state
 * combines the wrapped table's own timeout with a millisecond budget counted from the table's
 * borrow time.
 */
package kd.bos.db.pktemptable.adapter;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.PKTempTableReleaseListener;

/**
 * A new-version PK temp table behind the old API (kd.bos.db.temptable.pk.PKTempTable): release
 * closes it; its timeout is the new version's use timeout.
 */
public class PKTempTableAdapter implements kd.bos.db.temptable.pk.PKTempTable {
    private final PKTempTable table;
    private final List<PKTempTableReleaseListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as the configured use timeout in minutes, turned into milliseconds: 30 minutes gives
     * 1,800,000. setTimeout may replace it later.
     */
    private volatile long timeout = PKTempTableConfig.getTableUseTimeoutMinute() * 60_000L;

    public PKTempTableAdapter(PKTempTable table) {
        this.table = table;
    }

    @Override
    public String getTable() {
        return table.getName();
    }

    @Override
    public void insert(Collection<? extends Object> keys) {
        table.insert(keys);
    }

    @Override
    public void clear() {
        table.clear();
    }

    @Override
    public void release() {
        // Checking isClosed first means a second release neither closes again nor notifies the
        // listeners twice.
        if (!table.isClosed()) {
            table.close();
            for (PKTempTableReleaseListener l : listeners) {
                l.onReleased();
            }
        }
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public long getTimeoutRemaining() {
        // Example: with a timeout of 60,000 on a table borrowed 75 seconds ago, used is 75,000 and
        // the remainder clamps to 0 instead of going negative.
        long used = Duration.between(table.getBorrowTime(), LocalDateTime.now()).toMillis();
        return Math.max(0, timeout - used);
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean isTimeout() {
        // A remainder of zero counts as timed out even when the wrapped table does not report a
        // timeout.
        return table.isTimeout() || getTimeoutRemaining() == 0;
    }

    @Override
    public boolean isReleased() {
        return table.isClosed();
    }

    @Override
    public void addReleaseListener(PKTempTableReleaseListener releaseListener) {
        listeners.add(releaseListener);
    }

    @Override
    public String toString() {
        return table.toString();
    }
}
