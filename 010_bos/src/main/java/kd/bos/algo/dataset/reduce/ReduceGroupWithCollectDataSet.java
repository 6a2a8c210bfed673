/*
 * Runs a ReduceGroupFunctionWithCollector over an input data set, handing it a collector that
 * appends the function's output to a DataSetBuilder. Without group columns the function sees the
 * whole input in one call. With group columns the input is ordered by them, and GroupIterator
 * hands the function one run of equal keys per call. Either way all output is built before the
 * returned iterator yields its first row.
 */
package kd.bos.algo.dataset.reduce;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.groupby.GroupbyInfo;
import kd.bos.algo.util.ArrayKey;

public class ReduceGroupWithCollectDataSet
        extends AbstractDataSet {
    private ReduceGroupFunctionWithCollector fun;
    private RowMeta rowMeta;
    private String[] groups;

    public ReduceGroupWithCollectDataSet(AbstractDataSet dataSet, ReduceGroupFunctionWithCollector fun) {
        super("ReduceGroupWithCollect", new AbstractDataSet[]{dataSet});
        this.rowMeta = fun.getResultRowMeta();
        this.fun = fun;
    }

    public ReduceGroupWithCollectDataSet(AbstractDataSet dataSet, GroupbyInfo info, ReduceGroupFunctionWithCollector fun) {
        super("ReduceGroupWithCollect", new AbstractDataSet[]{dataSet});
        this.rowMeta = fun.getResultRowMeta();
        this.fun = fun;
        this.groups = info.getGroups();
    }

    public String[] getGroups() {
        return this.groups;
    }

    protected RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    protected InnerRowIterator createIterator() {
        checkClosed();
        AbstractDataSet inner = getInput(0);
        Iterator<Row> iter = inner.innerIterator();
        DataSetBuilder builder = Algo.create("reduceGroupWithCollect").createDataSetBuilder(this.rowMeta);
        // One collector is shared across every group call, so all groups' output accumulates
        // together and is read back through the collector at the end.
        DataSetBuilderCollector collector = new DataSetBuilderCollector(builder);
        if (this.groups == null) {
            // Eager even without groups: the function consumes the whole input before any result
            // can be read.
            this.fun.reduce(iter, collector);
            return InnerRowIterator.wrapper(builder.build().iterator());
        }
        // Sorting on the group columns places equal keys next to each other, which GroupIterator
        // needs to find group boundaries.
        DataSet orderDataSet = inner.orderBy(this.groups);
        ReduceGroupWithCollectDataSet.GroupIterator groupIterator = new ReduceGroupWithCollectDataSet.GroupIterator(orderDataSet.iterator());
        // Each call must drain its group. Otherwise groupKey stays set, hasNewGroup returns false and
        // later groups are skipped. An empty input still produces one call, with an empty
        // iterator.
        while (groupIterator.hasNewGroup()) {
            this.fun.reduce(groupIterator, collector);
            groupIterator.reset();
        }
        return InnerRowIterator.wrapper(collector.getResultDataSet().iterator());
    }

    public void realClose() {
    }

    class GroupIterator
            implements Iterator<Row> {
        private Iterator<Row> inner;
        /**
         * Null marks a group boundary: at the start, after a differing row was read and after
         * reset; together with eof it tells hasNewGroup whether another call is due.
         */
        ArrayKey groupKey = null;
        boolean hasNexted = false;
        private boolean eof = false;
        /**
         * Holds the row read ahead by doNext until next returns it.
         */
        Row nextRow;
        private boolean sameGroup = true;

        public GroupIterator(Iterator<Row> inner) {
            this.inner = inner;
        }

        /**
         * Called between reduce calls. Leaving hasNexted true means the following hasNext does not
         * read ahead again but reports the buffered row.
         */
        public void reset() {
            this.sameGroup = true;
            this.groupKey = null;
        }

        /**
         * Reads one row ahead. A row whose key differs from groupKey ends the group, but it stays
         * buffered in nextRow so that reset() passes it on to the next call.
         */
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
            if ((this.groupKey != null) && (!key.equals(this.groupKey))) {
                this.sameGroup = false;
                this.groupKey = null;
            } else {
                this.groupKey = key;
            }
        }

        /**
         * Reads the group columns by name in the order given, the same array the input was sorted
         * on, so equal keys are adjacent.
         */
        private ArrayKey toKey(Row row) {
            Object[] keys = new Object[ReduceGroupWithCollectDataSet.this.groups.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = row.get(ReduceGroupWithCollectDataSet.this.groups[i]);
            }
            return new ArrayKey(keys);
        }

        public boolean hasNext() {
            if (!this.hasNexted) {
                doNext();
            }
            // False both at end of input and at a group boundary; the function cannot tell which,
            // but hasNewGroup can.
            return (!this.eof) && (this.sameGroup);
        }

        public Row next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            this.hasNexted = false;
            Row ret = this.nextRow;
            // Example with keys A, B: B's row is read while A is current and clears groupKey;
            // after reset it is returned here and its key B becomes the new groupKey.
            if (this.groupKey == null) {
                this.groupKey = toKey(ret);
            }
            this.nextRow = null;
            return ret;
        }

        /**
         * Once the input is exhausted no further call to the function is made, even though
         * groupKey may be null.
         */
        public boolean hasNewGroup() {
            return (this.groupKey == null) && (!this.eof);
        }
    }
}
