/*
 * Keeps rows in insertion order in a list, storing each one in persisted form. Both iterators read
 * that list unchanged, and toStore exposes the same list through a ListStore. close releases the
 * HeapStore state once and then drops the list, so getRowCount afterwards throws
 * NullPointerException.
 */
package kd.bos.algo.dataset.store.heap;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.ListStore;
import kd.bos.algo.dataset.store.Store;

public class HeapSequenceStore extends HeapStore {

    private ArrayList<Row> list = new ArrayList<>();

    public HeapSequenceStore(HeapLimitPolicy limitPolicy) {
        super(limitPolicy);
    }

    @Override
    public void addRow(Row row) {
        list.add(((AbstractRow)row).persist());
    }

    @Override
    public Iterator<Row> getResultIterator() {
        return list.iterator();
    }

    @Override
    public Iterator<Row> getOriginalIterator() {
        return list.iterator();
    }

    @Override
    public void close() {
        if (list != null) {
            super.close();
            list = null;
        }
    }

    @Override
    public int getRowCount() {
        return list.size();
    }

    @Override
    public Store toStore(RowMeta rowMeta) {
        return new ListStore(rowMeta, list);
    }

}
