/*
 * Applies a ReduceGroupFunction to an input data set, either to all rows at once or separately to
 * each group of rows sharing the same values in the group columns. Without groups the function's
 * output is streamed lazily, each result array placed into one reused row. With groups the input
 * is ordered by the group columns, GroupIterator feeds each run of equal keys to the function, and
 * all outputs are buffered in a DataSetBuilder before iteration begins. GroupIterator reads one
 * row ahead and uses the first row of a new key to end the current group.
 */
package kd.bos.algo.dataset.reduce;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.dataset.groupby.GroupbyInfo;
import kd.bos.algo.util.ArrayKey;

public class ReduceGroupDataSet
        extends AbstractDataSet {
    private ReduceGroupFunction fun;
    private RowMeta rowMeta;
    private String[] groups;
    /**
     * Single row object reused for every ungrouped result; getRow replaces its values on each
     * call, so a caller that keeps a returned Row sees it change.
     */
    private SettableArrayRow sar;

    public ReduceGroupDataSet(AbstractDataSet dataSet, ReduceGroupFunction fun) {
        super("ReduceGroup", new AbstractDataSet[]{dataSet});
        this.fun = fun;
        this.rowMeta = fun.getResultRowMeta();
    }

    public ReduceGroupDataSet(AbstractDataSet dataSet, GroupbyInfo info, ReduceGroupFunction fun) {
        super("ReduceGroup", new AbstractDataSet[]{dataSet});
        this.fun = fun;
        this.groups = info.getGroups();
        this.rowMeta = fun.getResultRowMeta();
    }

    protected RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    public InnerRowIterator createIterator() {
        checkClosed();
        AbstractDataSet inner = getInput(0);
        Iterator<Row> iter = inner.innerIterator();
        // No groups: the whole input is one group, and results are produced only as the caller
        // iterates.
        if (this.groups == null) {
            final Iterator<Object[]> resultIter = this.fun.reduce(iter);
            return new InnerRowIterator() {
                protected boolean _hasNext() {
                    return resultIter.hasNext();
                }

                protected Row _next() {
                    return ReduceGroupDataSet.this.getRow(resultIter.next());
                }
            };
        }
        DataSetBuilder builder = Algo.create("ReduceGroupDataSet").createDataSetBuilder(this.rowMeta);
        // Sorting places rows with equal keys next to each other, which the boundary check in
        // GroupIterator relies on.
        DataSet orderDataSet = inner.orderBy(this.groups);
        ReduceGroupDataSet.GroupIterator groupIterator = new ReduceGroupDataSet.GroupIterator(orderDataSet);
        // The function must read its group until hasNext is false. If it stops early, groupKey stays
        // set, hasNewGroup turns false and the remaining rows are never reduced. An empty input
        // still gives one call, with an empty iterator.
        while (groupIterator.hasNewGroup()) {
            append(this.fun.reduce(groupIterator), builder);
            groupIterator.reset();
        }
        return InnerRowIterator.wrapper(builder.build().iterator());
    }

    private void append(Iterator<Object[]> iter, DataSetBuilder builder) {
        while (iter.hasNext()) {
            builder.append(iter.next());
        }
    }

    public void realClose() {
    }

    private Row getRow(Object[] values) {
        if (this.sar == null) {
            this.sar = new SettableArrayRow(this.rowMeta, values, false);
        } else {
            this.sar.setValues(values);
        }
        return this.sar;
    }

    public String[] getGroups() {
        return this.groups;
    }

    class GroupIterator
            implements Iterator<Row> {
        private Iterator<Row> inner;
        /**
         * Key of the group being read; null at the start, between groups and right after the row
         * that opens a new group was read, which is what hasNewGroup tests.
         */
        private ArrayKey groupKey = null;
        /**
         * True while a row fetched by doNext waits in nextRow, or after eof was found; next clears
         * it so that the following hasNext reads another row.
         */
        boolean hasNexted = false;
        private boolean eof = false;
        private Row nextRow;
        private boolean sameGroup = true;

        public GroupIterator(Iterator<Row> inner) {
            this.inner = inner;
        }

        private void reset() {
            this.sameGroup = true;
            this.groupKey = null;
        }

        private void doNext() {
            this.hasNexted = true;
            if (this.eof) {
                return;
            }
            if (!this.inner.hasNext()) {
                this.eof = true;
                return;
            }
            Row row = this.inner.next();
            ArrayKey key = toKey(row);
            this.nextRow = row;
            // Example with keys A, A, B: rows 1 and 2 keep groupKey at A; row 3 sets sameGroup
            // false and clears groupKey, so hasNext turns false for the current group while row 3
            // waits in nextRow.
            if ((this.groupKey != null) && (!key.equals(this.groupKey))) {
                this.sameGroup = false;
                this.groupKey = null;
            } else {
                this.groupKey = key;
            }
        }

        private ArrayKey toKey(Row row) {
            Object[] keys = new Object[ReduceGroupDataSet.this.groups.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = row.get(ReduceGroupDataSet.this.groups[i]);
            }
            return new ArrayKey(keys);
        }

        public boolean hasNext() {
            if (!this.hasNexted) {
                doNext();
            }
            return (!this.eof) && (this.sameGroup);
        }

        public Row next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            this.hasNexted = false;
            Row ret = this.nextRow;
            // groupKey is null here only for the row that opened a new group: after reset,
            // hasNexted is still true, so hasNext reports that buffered row without reading, and
            // its key becomes the new groupKey.
            if (this.groupKey == null) {
                this.groupKey = toKey(ret);
            }
            this.nextRow = null;
            return ret;
        }

        private boolean hasNewGroup() {
            return (this.groupKey == null) && (!this.eof);
        }
    }
}
