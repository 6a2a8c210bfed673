/*
 * Sorts rows by the given order items. It starts with an in-memory heap order store and switches
 * to a TashaSortMerger the first time the heap refuses a row. At the switch, the heap's rows, the
 * refused row and the rest of the input are all fed to the merger. Reads come from the heap's
 * sorted iterator or, after the switch, from the merger once end of input has been signalled,
 * wrapped in an AutoCloseIterator tied to this store. It is reference-counted. copy returns this
 * instance, while isCopyable reports true only before the switch. Single-row writes are
 * unsupported.
 */
package kd.bos.algo.dataset.store.impl;

import com.google.common.collect.Iterators;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AutoCloseIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.CopyFeature;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.heap.HeapStore;
import kd.bos.algo.dataset.store.heap.HeapStoreFactory;
import kd.bos.algo.dataset.store.sort.TashaSortMerger;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.util.resource.Resource;

public class TashaOrderStore extends Resource implements Store, CopyFeature {

    private static final long serialVersionUID = 5437528116901485019L;

    private final RowMeta rowMeta;

    private HeapStore heapStore;

    private TashaSortMerger merger;

    private boolean closed;

    private int orderIndexes[];

    private boolean descs[];

    /**
     * Field names are resolved to indexes, and the asc flags are inverted into descs. For example,
     * items (b asc, a desc) over fields [a, b] give orderIndexes [1, 0] and descs [false, true].
     */
    public TashaOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
        ThreadContext.getCurrent().addStore(this);
        this.rowMeta = rowMeta;
        orderIndexes = new int[orderItems.length];
        boolean ascs[] = new boolean[orderItems.length];
        descs = new boolean[orderItems.length];
        for (int i = 0; i < orderItems.length; i++) {
            orderIndexes[i] = rowMeta.getFieldIndex(orderItems[i].expr);
            ascs[i] = orderItems[i].asc;
            descs[i] = !ascs[i];
        }

        heapStore = HeapStoreFactory.createHeapOrderStore(orderIndexes, descs);
        refer();
    }

    @Override
    public Iterator<Row> getRowIterator() {
        checkClosed();
        // With no merger, every row fits in the heap, which sorts itself when this iterator is
        // requested.
        if (merger == null) {
            return heapStore.getResultIterator();
        }
        try {
            // End of input must be signalled before the merged output can be read.
            merger.writeEof();

            return new AutoCloseIterator(this, merger.getIterator());
        } catch (InterruptedException e) {
            throw new AlgoException(e);
        }
    }

    @Override
    public void write(Iterator<Row> iter) {
        // After the switch, input goes straight into the merger.
        if (merger != null) {
            merger.writeInput(iter);
            return;
        }

        Row failedRow = heapStore.writeIterator(iter);
        if (failedRow != null) {
            // heap is full: move heap rows and the remaining input into the sort merger
            if (heapStore.getRowCount() > 0) {
                Iterator<Row> originIter = heapStore.getOriginalIterator();
                iter = Iterators.concat(originIter, Iterators.singletonIterator(failedRow), iter);
                heapStore.close();
            } else {
                // With an empty heap, only the refused row and the rest of the input go to the
                // merger.
                iter = Iterators.concat(Iterators.singletonIterator(failedRow), iter);
            }

            writeX(rowMeta, iter);
        }
    }

    private void writeX(RowMeta rowMeta, Iterator<Row> iter) {
        try {
            // Buffer count and buffer size come from configuration. Any failure in building the
            // merger or writing to it is rethrown as AlgoException.
            merger = new TashaSortMerger(rowMeta, orderIndexes, descs,
                AlgoConfiguration.SORTMERGE_BUFFER_NUMBER.getInt(),
                AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt());
            merger.writeInput(iter);
        } catch (Exception e) {
            throw new AlgoException(e);
        }

    }

    @Override
    public Store copy() {
        // Checking first means a closed store cannot gain a new reference through copy.
        checkClosed();
        refer();
        return this;
    }

    @Override
    public void checkClosed() {
        if (closed) {
            throw new AlgoException("OrderStore has been closed.");
        }
    }

    @Override
    public void realClose() {
        // The guard means a repeated realClose does nothing.
        if (!closed) {
            ThreadContext.getCurrent().removeStore(this);
            closed = true;
            if (heapStore != null) {
                heapStore.close();
            }
            if (merger != null) {
                merger.close();
            }
        }
    }

    @Override
    public boolean isCopyable() {
        // After the switch, StoreWrapper.copy drains this store through getRowIterator into a
        // sequence store instead of sharing it.
        return merger == null;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public void write(Row row) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        checkClosed();
        // The count comes from the heap before the switch and from the merger after it.
        if (merger == null) {
            return heapStore.getRowCount();
        }
        return merger.getRowCount();
    }

}
