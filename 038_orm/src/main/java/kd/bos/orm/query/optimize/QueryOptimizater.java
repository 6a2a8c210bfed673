/*
 * Runs the SQLs of a split query and returns one DataSet. A single SingleQuery is rebuilt through
 * QueryUtils and run directly. Otherwise the first query becomes the root of a QueryTreeNode tree,
 * with every other query as its direct child. QueryOptimizeMate then calls moveUpField, the nodes
 * are rebuilt, withRoleOnPK is tried with withRoleOnCost as the fallback, and queryWithRoleDown
 * runs with the role-down threshold. Finally one DataSet per node is collected and handed to
 * QueryOptimizeMate.joinAll. queryRootWithTop is recomputed on each call from the root SQL.
 */
package kd.bos.orm.query.optimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Runs the SQLs of a query: one SQL directly; several as a tree (the first the root, the others
 * its children), where filtered nodes run first and restrict the others by key (QueryOptimizeMate),
 * and the rows are joined in memory.
 */
public class QueryOptimizater {

    final ORMOptimization opt;
    final QContext allCtx;
    final int roleOnCostThreshold;
    private final PropertyField[] selectFields;
    private boolean queryRootWithTop;

    public QueryOptimizater(ORMOptimization opt, PropertyField[] selectFields, QContext allCtx) {
        // A null optimization falls back to a default instance, so the threshold below can always
        // be read.
        this.opt = opt == null ? new ORMOptimization() : opt;
        this.selectFields = selectFields;
        this.allCtx = allCtx;
        this.roleOnCostThreshold = this.opt.getRoleOnCostThreshold();
    }

    public boolean isQueryRootWithTop() {
        return queryRootWithTop;
    }

    public QueryTreeNode getOptimalQueryTreeNode(SingleQuery[] queries) {
        QueryTreeNode root = new QueryTreeNode(queries[0]);
        for (int i = 1; i < queries.length; i++) {
            root.addChild(new QueryTreeNode(queries[i]));
        }
        QueryOptimizeMate mate = new QueryOptimizeMate(this);
        mate.moveUpField(root, new AtomicBoolean());
        return root;
    }

    public DataSet query(String algoKey, SingleQuery[] queries) {
        // Upper-casing first makes the test case-insensitive. The pattern accepts exactly the
        // "SELECT TOP" and "SELECT DISTINCT TOP" prefixes that SingleQuery writes.
        queryRootWithTop = queries[0].getQueryParameter().getSql().toUpperCase().matches("SELECT (DISTINCT )?TOP .*");
        if (queries.length == 1) {
            return QueryUtils.rebuildQuery(algoKey, queries[0]).query(algoKey, false);
        }
        QueryTreeNode root = getOptimalQueryTreeNode(queries);
        QueryUtils.rebuildRecursion(algoKey, root);
        QueryOptimizeMate mate = new QueryOptimizeMate(this);
        // Cost-based leading is tried only when withRoleOnPK returns false.
        if (!mate.withRoleOnPK(root)) {
            mate.withRoleOnCost(root);
        }
        mate.queryWithRoleDown(algoKey, root, opt.getRoleDownThreshold());
        Map<QueryTreeNode, DataSet> dsMap = new HashMap<>();
        collect(algoKey, root, dsMap);
        return mate.joinAll(root, dsMap);
    }

    private void collect(String algoKey, QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
        PeekingDataSet pds = node.getPeekingDataSet();
        DataSet ds;
        // Nodes without rows read ahead run now, with their row range. Nodes that were peeked get
        // their buffered rows put in front of the unread remainder, so no row read ahead is lost.
        if (pds == null) {
            ds = node.getQuery().query(algoKey, false);
        } else {
            DataSet remaining = pds.getRemaining();
            ds = Algo.create(algoKey).createDataSet(pds.getPeekingRows().iterator(), remaining.getRowMeta()).union(remaining);
        }
        dsMap.put(node, ds);
        // Pre-order recursion, so every node of the tree ends up in dsMap.
        for (QueryTreeNode child : node.getChildren()) {
            collect(algoKey, child, dsMap);
        }
    }
}
