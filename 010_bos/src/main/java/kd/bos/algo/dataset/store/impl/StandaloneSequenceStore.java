/*
 * Uses the same heap-then-spill storage as SequenceStore, but it is never registered with the
 * thread context and cannot be copied. Rows stay in the heap store until it first refuses one.
 * After that, the refused row and every later row go to the spill writer, and iteration returns
 * heap rows followed by spilled rows. copy throws and isCopyable is false, so a StoreWrapper
 * around this store drains it into a new sequence store instead.
 */
package kd.bos.algo.dataset.store.impl;

import com.google.common.collect.Iterators;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.CopyFeature;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.heap.HeapStore;
import kd.bos.algo.dataset.store.heap.HeapStoreFactory;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;
import kd.bos.algo.util.resource.Resource;

public class StandaloneSequenceStore extends Resource implements Store, CopyFeature {

    private static final long serialVersionUID = -566664619098919394L;

    private RowMeta rowMeta;

    private HeapStore heapStore;

    private SpillWriter spill;

    public StandaloneSequenceStore(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.heapStore = HeapStoreFactory.createHeapSequenceStore();
        refer();
    }

    @Override
    public Iterator<Row> getRowIterator() {
        // With no spill, rows come from the heap only. With a spill, heap rows come first when
        // there are any, then spilled rows.
        if (spill == null)
            return heapStore.getResultIterator();
        else if (heapStore.getRowCount() > 0) {
            return Iterators.concat(heapStore.getResultIterator(), spill.iterator());
        } else {
            return spill.iterator();
        }
    }

    @Override
    public void write(Iterator<Row> iter) {
        // After the first spill, whole iterators go directly to the spill, which keeps write
        // order.
        if (spill != null) {
            spill.writeRowIter(iter);
        } else {
            // If the heap takes r1 and refuses r2, the spill receives r2 followed by the rest of
            // the input.
            Row failedRow = heapStore.writeIterator(iter);
            if (failedRow != null) {
                iter = Iterators.concat(Iterators.singletonIterator(failedRow), iter);
                writeX(iter);
            }
        }
    }

    private void createSpill() {
        if (spill == null) {
            spill = SpillWriterFactory.createSpill(rowMeta);
        }
    }

    /**
     * The spill is created on first use, and the heap is skipped entirely.
     */
    public void writeX(Iterator<Row> iter) {
        createSpill();
        spill.writeRowIter(iter);
    }

    @Override
    public Store copy() {
        throw new AlgoException("Not supported");
    }

    @Override
    public void checkClosed() {
        if (closed) {
            throw new AlgoException("SequenceStore has been closed.");
        }
    }

    @Override
    public void realClose() {
        // Only the closed flag and the two storage parts are handled, because this store never
        // registered with ThreadContext.
        closed = true;
        if (heapStore != null) {
            heapStore.close();
        }
        if (spill != null) {
            spill.close();
        }
    }

    /**
     * Returning false sends StoreWrapper.copy down its drain-and-replace path.
     */
    @Override
    public boolean isCopyable() {
        return false;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public void write(Row row) {
        if (spill != null) {
            spill.writeRow(row);
        } else {
            // A single refused row switches all later writes to the spill.
            if (!heapStore.write(row)) {
                createSpill();
                spill.writeRow(row);
            }
        }
    }

    @Override
    public int size() {
        // The total is heap rows plus spilled rows once a spill exists.
        if (spill == null) {
            return heapStore.getRowCount();
        } else {
            return heapStore.getRowCount() + spill.size();
        }
    }

}
