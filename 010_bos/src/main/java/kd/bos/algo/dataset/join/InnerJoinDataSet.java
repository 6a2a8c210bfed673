/*
 * Chooses how to run an inner join each time an iterator is created. A merge hint always gives a
 * sort-merge join over both data sets' streaming iterators. Otherwise the sizes of the
 * materialized stores decide: when one side is at or below the nest-loop threshold, or the nest
 * hint applies, it becomes the indexed inner side of a nested-loop join and the other side is
 * streamed; otherwise a merge join runs with the larger side first. Stores are built with
 * ensureStore only when a size is needed, so a small stored side lets the other side stream
 * unmaterialized. Whenever the right data set is the outer input, makeTargetRowX is passed instead
 * of makeTargetRow.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.JoinHint;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

public class InnerJoinDataSet extends JoinDataSet {
    /**
     * Taken from the builder; only its merge and nest flags are read here.
     */
    private JoinHint joinHint;

    public InnerJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet,
            JoinDataSetBuilder builder) {
        super("InnerJoin", leftDataSet, rightDataSet, builder);
        
        this.joinHint = builder.getJoinHint();
    }

    @Override
    protected InnerRowIterator createIterator() {
        checkClosed();
        AbstractDataSet leftDataSet = getLeftDataSet();
        AbstractDataSet rightDataSet = getRightDataSet();

        // The merge hint wins over everything else and ignores any stores the data sets already
        // hold.
        if (joinHint.isUseMerge()) {
            return new InnerMergeJoinResult(leftDataSet.innerIterator(), leftDataSet.getRowMeta(),
                    getLeftOrderItems(), getLeftJoinOnColumns(), rightDataSet.innerIterator(),
                    rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(),
                    this::makeTargetRow,getSpanTag());
        }
        
        
        Store leftStore = leftDataSet.getStore();
        Store rightStore = rightDataSet.getStore();
        // Both sides already stored: the larger one becomes the outer input and the smaller one
        // the inner side, which is indexed for a nested-loop join or used as the second input of a
        // merge join.
        if (leftStore != null && rightStore != null) {
            int leftSize = leftStore.size();
            int rightSize = rightStore.size();
            // On a tie the left side is outer; for example left 10000 rows and right 40, with 40
            // at or below the threshold, give a nested-loop join indexing the right store.
            if (leftSize >= rightSize) {
                // The nest hint is consulted only in this branch where both sides were already
                // stored.
                if (joinHint.isUseNest()
                        || rightSize <= JoinPolicy.getNestLoopThreshold()) {
                    return new InnerNestJoinResult(leftStore.getRowIterator(),
                            getLeftJoinOnColumns(), rightStore,
                            rightDataSet.getRowMeta(), getRightJoinOnColumns(),
                            this::makeTargetRow);
                }
                return new InnerMergeJoinResult(leftStore.getRowIterator(),
                        leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
                        rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(),
                        getRightJoinOnColumns(), this::makeTargetRow, getSpanTag());
            } else {
                // Right side larger: roles swap, so the right rows are outer and the X row maker
                // is used.
                if (joinHint.isUseNest()
                        || leftSize <= JoinPolicy.getNestLoopThreshold()) {
                    return new InnerNestJoinResult(rightStore.getRowIterator(),
                            getRightJoinOnColumns(), leftStore,
                            leftDataSet.getRowMeta(), getLeftJoinOnColumns(),
                            this::makeTargetRowX);
                }
                return new InnerMergeJoinResult(rightStore.getRowIterator(),
                        rightDataSet.getRowMeta(), getRightOrderItems(),
                        getRightJoinOnColumns(), leftStore.getRowIterator(),
                        leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
                        this::makeTargetRowX,getSpanTag());
            }
        } else if (leftStore != null){
            int leftSize = leftStore.size();
            // Only the left side stored and small enough: the right data set is streamed straight
            // into the nested-loop join without building its store.
            if (leftSize <= JoinPolicy.getNestLoopThreshold()) {
                return new InnerNestJoinResult(rightDataSet.innerIterator(),
                        getRightJoinOnColumns(), leftStore,
                        leftDataSet.getRowMeta(), getLeftJoinOnColumns(),
                        this::makeTargetRowX);
            }
            // Otherwise the right side must be materialized to learn its size.
            rightDataSet.ensureStore();
            rightStore = rightDataSet.getStore();
            int rightSize = rightStore.size();
            if (rightSize <= JoinPolicy.getNestLoopThreshold()) {
                return new InnerNestJoinResult(leftStore.getRowIterator(),
                        getLeftJoinOnColumns(), rightStore,
                        rightDataSet.getRowMeta(), getRightJoinOnColumns(),
                        this::makeTargetRow);
            }
            // Strictly greater here, so equal sizes put the right side first, unlike the branch
            // where both sides were already stored.
            if (leftSize > rightSize) {
                return new InnerMergeJoinResult(leftStore.getRowIterator(),
                        leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
                        rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(),
                        getRightJoinOnColumns(), this::makeTargetRow, getSpanTag());
            } else {
                return new InnerMergeJoinResult(rightStore.getRowIterator(),
                        rightDataSet.getRowMeta(), getRightOrderItems(),
                        getRightJoinOnColumns(), leftStore.getRowIterator(),
                        leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
                        this::makeTargetRowX,getSpanTag());
            }
        } else {
            if(rightStore == null) {
            	// Left side unstored: the right side is materialized if needed, and a small right
            	// side lets the left side stream.
            	rightDataSet.ensureStore();
            	rightStore = rightDataSet.getStore();
            }
            int rightSize = rightStore.size();
            if (rightSize <= JoinPolicy.getNestLoopThreshold()) {
                return new InnerNestJoinResult(leftDataSet.innerIterator(),
                        getLeftJoinOnColumns(), rightStore,
                        rightDataSet.getRowMeta(), getRightJoinOnColumns(),
                        this::makeTargetRow);
            }
            // Both sides end up materialized only when neither is at or below the threshold.
            leftDataSet.ensureStore();
            leftStore = leftDataSet.getStore();
            int leftSize = leftStore.size();
            if (leftSize <= JoinPolicy.getNestLoopThreshold()) {
                return new InnerNestJoinResult(rightStore.getRowIterator(),
                        getRightJoinOnColumns(), leftStore,
                        leftDataSet.getRowMeta(), getLeftJoinOnColumns(),
                        this::makeTargetRowX);
            }
            if (leftSize > rightSize) {
                return new InnerMergeJoinResult(leftStore.getRowIterator(),
                        leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
                        rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(),
                        getRightJoinOnColumns(), this::makeTargetRow, getSpanTag());
            } else {
                return new InnerMergeJoinResult(rightStore.getRowIterator(),
                        rightDataSet.getRowMeta(), getRightOrderItems(),
                        getRightJoinOnColumns(), leftStore.getRowIterator(),
                        leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
                        this::makeTargetRowX,getSpanTag());
            }
            
        }
    }
}
