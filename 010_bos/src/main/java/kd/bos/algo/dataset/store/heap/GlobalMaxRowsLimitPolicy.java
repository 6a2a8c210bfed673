/*
 * Limits how many rows may be admitted across every caller sharing this instance, using a
 * lock-free counter checked against a limit that can be changed. canAddRow reserves one slot and
 * releaseRowCount gives slots back.
 */
package kd.bos.algo.dataset.store.heap;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import kd.bos.algo.Row;

public class GlobalMaxRowsLimitPolicy implements HeapLimitPolicy {

    private AtomicInteger count;
    private AtomicInteger limit;

    public GlobalMaxRowsLimitPolicy(int limit) {
        this.count = new AtomicInteger(0);
        this.limit = new AtomicInteger(limit);
    }

    @Override
    public boolean canAddRow(Row row) {
        int current;
        // If another thread changes count between get and compareAndSet, the set fails and the
        // loop re-reads. With limit 100 and count 99, two racing callers see exactly one of them
        // reach 100; the other then fails the loop test and gets false.
        while ((current = count.get()) < limit.get()) {
            if (count.compareAndSet(current, current + 1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void releaseRowCount(final int rowCount) {
        count.updateAndGet(new IntUnaryOperator() {
            @Override
            public int applyAsInt(int operand) {
                return operand - rowCount;
            }

        });
    }

    /**
     * A limit lowered below the current count refuses all rows until releases bring the count back
     * under it.
     */
    public void setMaxRowsLimit(int limit) {
        this.limit.set(limit);
    }

}
