/*
 * Exposes an already built list of rows as a read-only Store: iteration and size come straight
 * from that list, and both write methods throw. The constructor registers the store with
 * ThreadContext.getCurrent() and close removes it from the same context. A copy is a new ListStore
 * over the same list, so it has its own registration and its own close.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.env.ThreadContext;

public class ListStore implements Store {

    private List<Row> list;
    private RowMeta rowMeta;

    public ListStore(RowMeta rowMeta, List<Row> list) {
        ThreadContext.getCurrent().addStore(this);
        this.rowMeta = rowMeta;
        this.list = list;
    }

    @Override
    public Iterator<Row> getRowIterator() {
        return list.iterator();
    }

    @Override
    public void write(Iterator<Row> iter) {
        throw new AlgoException("Not supported");
    }

    @Override
    public void write(Row row) {
        throw new AlgoException("Not supported");
    }

    @Override
    public Store copy() {
        // the copy shares the same backing list
        return new ListStore(rowMeta, list);
    }

    @Override
    public void close() {
        // Dropping the list reference means size and getRowIterator on this instance throw
        // NullPointerException after close.
        list = null;
        ThreadContext.getCurrent().removeStore(this);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public int size() {
        return list.size();
    }

}
