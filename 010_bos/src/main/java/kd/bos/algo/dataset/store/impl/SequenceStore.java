/*
 * Append-only row store that keeps rows in a heap store until the heap refuses one. From then on,
 * that row and every later row go to a spill writer. Because of this, reading returns heap rows
 * first and spilled rows after, which is write order. The store registers with the thread's
 * context and is reference-counted through Resource: the constructor takes one reference, and copy
 * takes another and returns this same instance. realClose unregisters the store and closes the
 * heap and spill parts.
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
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.util.resource.Resource;

public class SequenceStore extends Resource implements Store, CopyFeature {

    private static final long serialVersionUID = -566664619098919394L;

    private RowMeta rowMeta;

    private HeapStore heapStore;

    private SpillWriter spill;

    public SequenceStore(RowMeta rowMeta) {
        ThreadContext.getCurrent().addStore(this);
        this.rowMeta = rowMeta;
        this.heapStore = HeapStoreFactory.createHeapSequenceStore();
        // This is the creator's reference; each copy adds one more.
        refer();
    }

    @Override
    public Iterator<Row> getRowIterator() {
        // There are three cases. With no spill, rows come from the heap only. With a spill and
        // rows in the heap, heap rows come first, then spilled rows. With a spill and an empty
        // heap, rows come from the spill only.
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
        // Once a spill exists, all input bypasses the heap even if it has room, so that write
        // order stays intact.
        if (spill != null) {
            spill.writeRowIter(iter);
        } else {
            // A non-null result is treated as the first row the heap did not accept, and null as
            // every row fitting.
            Row failedRow = heapStore.writeIterator(iter);
            if (failedRow != null) {
                // rows already in heap stay there; the rest goes to spill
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
     * Creates the spill on demand and writes straight to it, never to the heap.
     */
    public void writeX(Iterator<Row> iter) {
        createSpill();
        spill.writeRowIter(iter);
    }

    @Override
    public Store copy() {
        // No rows are copied. The copy and the original are the same object, so writes through
        // either are seen by both.
        refer();
        return this;
    }

    @Override
    public void checkClosed() {
        if (closed) {
            throw new AlgoException("SequenceStore has been closed.");
        }
    }

    @Override
    public void realClose() {
        ThreadContext.getCurrent().removeStore(this);
        closed = true;
        if (heapStore != null) {
            heapStore.close();
        }
        if (spill != null) {
            spill.close();
        }
    }

    @Override
    public boolean isCopyable() {
        return true;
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
            // The first refusal creates the spill, and every later single-row write goes there.
            if (!heapStore.write(row)) {
                createSpill();
                spill.writeRow(row);
            }
        }
    }

    @Override
    public int size() {
        // With a spill present, the count is heap rows plus spilled rows.
        if (spill == null) {
            return heapStore.getRowCount();
        } else {
            return heapStore.getRowCount() + spill.size();
        }
    }

}
