/*
 * Forwards every Store call to an inner store, which copy may replace. When the inner store
 * implements CopyFeature and reports itself copyable, copy is delegated to it. Otherwise its rows
 * are drained into a fresh raw sequence store, the old store is closed, and the new store becomes
 * the inner one before being copied.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class StoreWrapper implements Store {

    private Store inner;

    public StoreWrapper(Store inner) {
        this.inner = inner;
    }

    @Override
    public Iterator<Row> getRowIterator() {
        return inner.getRowIterator();
    }

    @Override
    public void write(Iterator<Row> iter) {
        inner.write(iter);
    }

    @Override
    public Store copy() {
        if (inner instanceof CopyFeature && ((CopyFeature)inner).isCopyable()) { //can be copied
            return inner.copy();
        }else{  //need spill to do copy
            // The drain happens at most once per wrapper. The replacement is a SequenceStore,
            // whose isCopyable is true, so later copies take the first branch.
            Store newStore = StoreFactory.createRawSequenceStore(inner.getRowMeta());
            newStore.write(inner.getRowIterator());
            // Closing happens only after writing finishes, because the iterator must read the old
            // store's rows first.
            inner.close();
            inner = newStore;
            return newStore.copy();
        }
    }

    @Override
    public void close() {
        inner.close();
    }

    @Override
    public RowMeta getRowMeta() {
        return inner.getRowMeta();
    }

    @Override
    public void write(Row row) {
        inner.write(row);
    }

    @Override
    public int size() {
        return inner.size();
    }

}
