/*
 * Holds a bounded in-memory list of rows and sorts it with the given comparator when it is read.
 * iterator hands the whole list to the caller and leaves the buffer empty, so a filled buffer can
 * be read once and then refilled.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.ListStore;
import kd.bos.algo.dataset.store.Store;

public class TashaSortBuffer implements Iterable<Row> {
    private ArrayList<Row> list = new ArrayList<>();
    private boolean sorted;
    private int maxSize;
    private Comparator<Row> comparator;

    public TashaSortBuffer(Comparator<Row> comparator, int maxSize) {
        this.comparator = comparator;
        this.maxSize = maxSize;
    }

    /**
     * Once maxSize rows are held, the row is refused with false and not stored, so the caller must
     * keep it for another buffer.
     */
    public boolean addRow(Row row) {
        if (list.size() < maxSize) {
            list.add(((AbstractRow)row).persist());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Iterator<Row> iterator() {
        if (!sorted) {
            doSort();
            sorted = true;
        }
        ArrayList<Row> sortedRows = list;
        // The sorted rows are detached here, so a second iterator call without new rows returns an
        // empty iterator.
        list = new ArrayList<Row>();
        sorted = false;
        return sortedRows.iterator();
    }

    public void doSort() {
        list.sort(comparator);
    }
    
    public int getRowCount() {
        return list.size();
    }
    
    /**
     * Unlike iterator, this leaves the rows in the buffer after sorting them.
     */
    public Store toStore(RowMeta rowMeta) {
        if(!sorted) {
            doSort();
        }
        return new ListStore(rowMeta, list);
    }

    public void reset() {
        list = new ArrayList<>();
        sorted = false;
    }
}
