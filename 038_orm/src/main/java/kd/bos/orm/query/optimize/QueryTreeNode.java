/*
 * Holds one SingleQuery of a query tree, with parent and child links plus the marks and read-ahead
 * rows that the optimizer sets. addChild and removeFromParent keep both link directions in step.
 * withOriginFilter is fixed at construction from whether the query had a where filter, so it keeps
 * that value after setQuery installs a rebuilt query. isWithInnerJoin, by contrast, always asks
 * the current query. queryPeeking runs the query and buffers its first rows; once stored with
 * setPeekingDataSet, QueryOptimizater.collect replays them before the rest.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * A SQL of a split query in the query tree (children hang by their parent's key), with the
 * optimizer's marks and the rows it read ahead.
 */
public class QueryTreeNode {

    private SingleQuery query;
    private QueryTreeNode parent;
    private final List<QueryTreeNode> children = new ArrayList<>();
    private PeekingDataSet peekingDataSet;
    private boolean pkRoleOn;
    private boolean costRoleOn;
    private boolean beenPushed;
    private boolean pushUp;
    private final boolean withOriginFilter;

    public QueryTreeNode(SingleQuery query) {
        this.query = query;
        this.withOriginFilter = query.withWhereFilter();
    }

    public void addChild(QueryTreeNode child) {
        // The child is not detached from an earlier parent; call removeFromParent first when
        // moving a node.
        child.parent = this;
        children.add(child);
    }

    public void accept(QueryTreeNodeVisitor visitor) {
        visitor.visit(this);
    }

    public SingleQuery getQuery() {
        return query;
    }

    public void setQuery(SingleQuery query) {
        this.query = query;
    }

    public QueryTreeNode getParent() {
        return parent;
    }

    public List<QueryTreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.children.remove(this);
            // Clearing parent makes a second call do nothing.
            parent = null;
        }
    }

    /**
     * The root may lead by cost only when no child is inner joined (its rows do not depend on them).
     */
    public boolean canRoleOnCostIfRoot() {
        // A node without children may always lead by cost.
        for (QueryTreeNode child : children) {
            if (child.getQuery().isInnerJoin()) {
                return false;
            }
        }
        return true;
    }

    public boolean isWithOriginFilter() {
        return withOriginFilter;
    }

    public boolean isWithInnerJoin() {
        return query.isInnerJoin();
    }

    public PeekingDataSet getPeekingDataSet() {
        return peekingDataSet;
    }

    public void setPeekingDataSet(PeekingDataSet peekingDataSet) {
        this.peekingDataSet = peekingDataSet;
    }

    /**
     * Runs the query and reads up to peekingSize rows ahead.
     */
    public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
        DataSet ds = query.query(algoKey, false);
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        // Each row is copied into its own array of fieldCount values. The loop stops at
        // peekingSize or at the end of the data, so peekingSize 100 over 30 rows buffers all 30,
        // and peekingSize 0 or less buffers none.
        while (rows.size() < peekingSize && ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        // Given the buffered rows and the partly read ds, whose unread rows form the remainder.
        return new PeekingDataSet(algoKey, rows, ds);
    }

    public void setPkRoleOn(boolean pkRoleOn) {
        this.pkRoleOn = pkRoleOn;
    }

    public boolean isCostRoleOn() {
        return costRoleOn;
    }

    public void setCostRoleOn(boolean costRoleOn) {
        this.costRoleOn = costRoleOn;
    }

    public void setBeenPushed() {
        this.beenPushed = true;
    }

    public void setPushUp() {
        this.pushUp = true;
    }
}
