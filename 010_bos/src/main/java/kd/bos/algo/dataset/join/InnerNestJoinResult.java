/*
 * Runs a nested-loop inner join through an index on the inner store. On the first _hasNext, init
 * builds a NestInnerIndex over the inner join columns, unless the outer iterator or the store is
 * empty. getInnerIter takes outer rows until one finds matches in the index, and _next pairs that
 * outer row with each match through makeFunc.
 */
package kd.bos.algo.dataset.join;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

public class InnerNestJoinResult extends InnerRowIterator {
    private Iterator<Row> outterIter;
    private Store innerStore;
    private RowMakeFunc makeFunc;
    private boolean inited;
    /**
     * One buffer reused for every outer row, so each lookup overwrites the previous key.
     */
    private final Object[] keys;
    private final int keyLen;
    private boolean empty = false;

    private Iterator<Row> innerIter;
    private NestInnerIndex innerIndex;
    private Row outterRow;
    private int[] outterJoinOnColumns;
    private int[] innerJoinOnColumns;

    public InnerNestJoinResult(Iterator<Row> outterIter, int[] outterJoinOnColumns, Store innerStore,
            RowMeta innerRowMeta, int[] innerJoinOnColumns, RowMakeFunc makeFunc) {
        this.outterIter = outterIter;
        this.outterJoinOnColumns = outterJoinOnColumns;
        this.innerStore = innerStore;
        this.innerJoinOnColumns = innerJoinOnColumns;
        this.makeFunc = makeFunc;
        this.keyLen = outterJoinOnColumns.length;
        this.keys = new Object[keyLen];
    }

    private void init() {
        inited = true;
        // An empty outer input or an empty inner store yields no rows, and the index is never
        // built.
        if (!outterIter.hasNext() || innerStore.size() <= 0) {
            this.empty = true;
        } else {
            buildIndex();
        }
    }

    private void buildIndex() {
        innerIndex = new NestInnerIndex(innerJoinOnColumns);
        innerIndex.build(innerStore);
    }

    @Override
    public boolean _hasNext() {
        if (!inited) {
            init();
        }

        if (this.empty) {
            return false;
        }
        // Keeps emitting matches for the current outer row before moving to the next outer row.
        if (innerIter != null) {
            if (innerIter.hasNext()) {
                return true;
            }
        }
        
        innerIter = getInnerIter();

        return innerIter != null;
    }

    private Iterator<Row> getInnerIter() {
        while (outterIter.hasNext()) {
            outterRow = outterIter.next();
            // TODO 可以优化为不用重新构建新的key
            for (int i = 0; i < outterJoinOnColumns.length; i++) {
                keys[i] = outterRow.get(outterJoinOnColumns[i]);
            }
            // A single join column is looked up by its bare value, several by the shared keys
            // array.
            Iterator<Row> ret = innerIndex.get(keyLen == 1 ? keys[0] : keys);
            // Null means no inner match; an inner join drops that outer row and tries the next.
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    @Override
    public Row _next() {
        Row row = innerIter.next();

        // outterRow is the row whose matches innerIter walks, set by the last getInnerIter call.
        return makeFunc.make(outterRow, row);
    }
}
