/*
 * Performs a sort-merge inner join over two row iterators. On the first _hasNext, init copies each
 * input into an order store sorted by its order items and reads back from those stores; if either
 * input is empty the result is empty and nothing is stored. move then advances whichever side has
 * the smaller key until both keys compare equal, collects the run of equal-key rows from each side
 * into sequence stores, and wraps them in a Box, which yields every outer-inner pair of that run.
 * _hasNext drains each Box, closes it, and calls move for the next run. The row read just past
 * each run stays in outterRow or innerRow to start the next comparison.
 */
package kd.bos.algo.dataset.join;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.util.AlgoUtil;

/**
 * 归并join的基本要素：
 * 1.两个组排序数组
 * 2.两个group指针，指向当前比较的元素
 * 3.左右两个指针的比较逻辑
 * 4.指针前移逻辑
 * 5.结果构造逻辑
 */
public class InnerMergeJoinResult extends InnerRowIterator {
    private Iterator<Row> outterIter;
    private Iterator<Row> innerIter;
    private Store outterOrderStore;
    private Store innerOrderStore;
    private RowMeta innerRowMeta;
    private int[] innerJoinOnColumns;
    private RowMakeFunc makeFunc;
    private int[] outterJoinOnColumns;
    private RowMeta outterRowMeta;
    private String spanTag;
    private OrderItem[] outterOrderItems;
    private OrderItem[] innerOrderItems;
    private boolean inited;
    private boolean eof;
    /**
     * The current run of matching rows being emitted; null between runs and after the end.
     */
    private Box box = null;

    public InnerMergeJoinResult(Iterator<Row> outterIter, RowMeta outterRowMeta, OrderItem[] outterOrderItems,
            int[] outterJoinOnColumns, Iterator<Row> innerIter, RowMeta innerRowMeta, OrderItem[] innerOrderItems,
            int[] innerJoinOnColumns, RowMakeFunc makeFunc, String spanTag) {
        this.outterIter = outterIter;
        this.innerIter = innerIter;
        this.outterRowMeta = outterRowMeta;
        this.outterOrderItems = outterOrderItems;
        this.outterJoinOnColumns = outterJoinOnColumns;
        this.innerRowMeta = innerRowMeta;
        this.innerOrderItems = innerOrderItems;
        this.innerJoinOnColumns = innerJoinOnColumns;
        this.makeFunc = makeFunc;
        this.spanTag = spanTag;

        // compare walks both column arrays with one index, so they must pair up one to one.
        assert outterJoinOnColumns.length == innerJoinOnColumns.length;
    }

    private void init() {
        inited = true;
        // Either input empty means no inner-join rows, so sorting and stores are skipped.
        eof = !outterIter.hasNext() || !innerIter.hasNext();
        if (eof) {
            return;
        }
        // Each whole input is read and sorted here, before the first row is produced.
        outterOrderStore = StoreFactory.createOrderStore(outterRowMeta, outterOrderItems);
        outterOrderStore.write(outterIter);
        outterIter = outterOrderStore.getRowIterator();

        innerOrderStore = StoreFactory.createOrderStore(innerRowMeta, innerOrderItems);
        innerOrderStore.write(innerIter);
        innerIter = innerOrderStore.getRowIterator();
    }

    /**
     * Yields the cross product of one run: outer rows a1,a2 and inner rows b1,b2,b3 give a1b1,
     * a1b2, a1b3, a2b1, a2b2, a2b3.
     */
    class Box implements Iterator<Row> {
        private Iterator<Row> outterIter;
        private Iterator<Row> innerIter;

        private Row outterRow;
        private Row innerRow;

        private Store innerBoxStore;
        private Store outterBoxStore;

        private boolean closed;

        public Box(Store outterBoxStore, Store innerBoxStore) {
            this.outterBoxStore = outterBoxStore;
            this.innerBoxStore = innerBoxStore;
            this.outterIter = outterBoxStore.getRowIterator();
            this.innerIter = innerBoxStore.getRowIterator();
        }

        @Override
        public boolean hasNext() {
            // More pairs remain while the current outer row has inner rows left, or while another
            // outer row follows.
            return outterIter.hasNext() || innerIter.hasNext();
        }

        @Override
        public Row next() {
            // Inner rows used up for this outer row: restart the inner store and move to the next
            // outer row. Each store holds at least its begin row, so the fresh iterator has a row.
            if (!innerIter.hasNext()) {
                innerIter = innerBoxStore.getRowIterator();
                innerRow = innerIter.next();
                outterRow = outterIter.next();
            } else {
                // Only on the first call is outterRow still null.
                if (outterRow == null) {
                    outterRow = outterIter.next();
                }
                innerRow = innerIter.next();
            }
            return makeFunc.make(outterRow, innerRow);
        }

        /**
         * Safe to call twice; a failure closing the outer store does not stop the inner one from
         * being closed.
         */
        public void close() {
            if (!closed) {
                closed = true;
                try {
                    outterBoxStore.close();
                } catch (Throwable e) {
                    // ignore
                }
                try {
                    innerBoxStore.close();
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public boolean _hasNext() {
        if (eof) {
            return false;
        }
        if (!inited) {
            init();
        }

        if (box != null) {
            if (box.hasNext()) {
                return true;
            }

            // An exhausted box is closed before moving on, so its stores are released one run at a
            // time.
            box.close();
        }
        box = null;

        move();

        // move leaves box null when a side has no more rows or no further keys match.
        return box != null;
    }

    @Override
    public Row _next() {
        // Relies on _hasNext having just returned true.
        return box.next();
    }

    /**
     * Lookahead rows of the merge itself, separate from the ones held inside Box.
     */
    private boolean firstMove = true;
    private Row outterRow;
    private Row innerRow;

    private void move() {
        // Primes one row from each side on the first call only.
        if (firstMove) {
            if (!outterIter.hasNext()) {
                eof = true;
                return;
            }
            outterRow = outterIter.next();
            
            if (!innerIter.hasNext()) {
                eof = true;
                return;
            }
            innerRow = innerIter.next();
            firstMove = false;
        }

        // A null here means the previous run reached the end of that side, so no more matches can
        // follow.
        if (outterRow == null || innerRow == null) {
            return;
        }

        // Advances the side with the smaller key: outer keys 1,3 and inner keys 2,3 go 1<2
        // (advance outer to 3), 3>2 (advance inner to 3), then equal.
        while (true) {
            int c = compare(outterRow, innerRow);
            if (c < 0) {
                if (outterIter.hasNext()) {
                    outterRow = outterIter.next();
                } else {
                    eof = true;
                    return;
                }
            } else if (c > 0) {
                if (innerIter.hasNext()) {
                    innerRow = innerIter.next();
                } else {
                    eof = true;
                    return;
                }
            } else {
                break;
            }
        }

        Row outterBeginRow = outterRow;
        Row innerBeginRow = innerRow;

        // 分别构造外表和内表的相等key的box
        outterRow = null;
        innerRow = null;

        // 流水线读取成box,流水线处理
        Store outterBoxStore = StoreFactory.createSequenceStore(outterRowMeta);
        Store innerBoxStore = StoreFactory.createSequenceStore(innerRowMeta);
        outterBoxStore.write(outterBeginRow);
        innerBoxStore.write(innerBeginRow);

        while (true) {
            // Collects consecutive outer rows equal to the begin row's key; the first unequal row
            // stays in outterRow for the next move.
            if (!outterIter.hasNext()) {
                outterRow = null;
                break;
            }
            outterRow = outterIter.next();

            if (equalsOutter(outterBeginRow, outterRow)) {
                outterBoxStore.write(outterRow);
            } else {
                break;
            }
        }
        // Same for the inner side; its first unequal row stays in innerRow.
        while (true) {
            if (!innerIter.hasNext()) {
                innerRow = null;
                break;
            }
            innerRow = innerIter.next();
            
            if (equalsInner(innerBeginRow, innerRow)) {
                innerBoxStore.write(innerRow);
            } else {
                break;
            }
        }

        box = new Box(outterBoxStore, innerBoxStore);
    }

    /**
     * Compares two rows from the inner side on the inner join columns, with AlgoUtil.equal per
     * column.
     */
    private boolean equalsInner(Row innerBeginRow, Row row2) {
        for (int i = 0; i < innerJoinOnColumns.length; i++) {
            int column = innerJoinOnColumns[i];
            Object o1 = innerBeginRow.get(column);
            Object o2 = row2.get(column);

            if (!AlgoUtil.equal(o1, o2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two rows from the outer side on the outer join columns.
     */
    private boolean equalsOutter(Row outterBeginRow, Row row2) {
        for (int i = 0; i < outterJoinOnColumns.length; i++) {
            int column = outterJoinOnColumns[i];
            Object o1 = outterBeginRow.get(column);
            Object o2 = row2.get(column);

            if (!AlgoUtil.equal(o1, o2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares one outer and one inner key column by column; the first nonzero result decides, and
     * 0 means all join columns match.
     */
    private int compare(Row outterRow, Row innerRow) {
        for (int i = 0; i < outterJoinOnColumns.length; i++) {
            Object o1 = outterRow.get(outterJoinOnColumns[i]);
            Object o2 = innerRow.get(innerJoinOnColumns[i]);
            int r = AlgoUtil.compareValue(o1, o2);
            if (r != 0) {
                return r;
            }
        }

        return 0;
    }

    /**
     * The order stores are still null if init never ran or stopped early on an empty input.
     */
    public void close() {
        if (box != null) {
            box.close();
        }
        if (outterOrderStore != null) {
            outterOrderStore.close();
        }
        if (innerOrderStore != null) {
            innerOrderStore.close();
        }
    }
}
