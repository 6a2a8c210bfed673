/*
 * Holds rows in a list and sorts it lazily by field indexes, with one descending flag per index.
 * Each added row is stored in persisted form. getResultIterator sorts the list in place on its
 * first call, and getOriginalIterator reads the list in its current order. toStore sorts if needed
 * and hands the same list to a ListStore.
 */
package kd.bos.algo.dataset.store.heap;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.ListStore;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

public class HeapOrderStore extends HeapStore {

    private ArrayList<Row> list = new ArrayList<>();
    private int[] orderIndexes;
    private boolean descs[];
    private boolean sorted;

    public HeapOrderStore(HeapLimitPolicy limitPolicy, int[] orderIndexes, boolean[] descs) {
        super(limitPolicy);
        this.orderIndexes = orderIndexes;
        this.descs = descs;
    }

    @Override
    public void addRow(Row row) {
        // The cast requires an AbstractRow. The list keeps the result of persist(), not the object
        // passed in.
        list.add(((AbstractRow)row).persist());
    }

    @Override
    public Iterator<Row> getResultIterator() {
        // The flag limits sorting to the first call, so rows added after that are appended
        // unsorted.
        if (!sorted) {
            doSort();
            sorted = true;
        }
        return list.iterator();
    }

    private void doSort() {
        list.sort(new RowOrderComparator(orderIndexes, descs));
    }

    /**
     * Before any sort this is insertion order. After one, the list is already sorted in place.
     */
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
        // The sorted flag is not set here, so a later getResultIterator call sorts the same list
        // again.
        if (!sorted) {
            doSort();
        }
        // The ListStore uses this very list. Rows added here later show up in it.
        return new ListStore(rowMeta, list);
    }

}
