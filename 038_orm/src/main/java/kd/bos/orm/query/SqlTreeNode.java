/*
 * Lays out the SQL and parameters of several single queries as a one-level tree. create makes the
 * first query the root and adds each later query as a direct child, in array order.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.SingleQuery;

/**
 * The SQLs of a query as a tree: the first SQL with the others as its children.
 */
public class SqlTreeNode {

    private final String sql;
    private final Object[] params;
    private final List<SqlTreeNode> children = new ArrayList<>();

    public SqlTreeNode(String sql, Object[] params) {
        this.sql = sql;
        this.params = params;
    }

    public static SqlTreeNode create(SingleQuery[] queries) {
        // queries must hold at least one element, because an empty array makes queries[0] throw
        // ArrayIndexOutOfBoundsException.
        SingleQuery.QueryParameter qp = queries[0].getQueryParameter();
        SqlTreeNode root = new SqlTreeNode(qp.getSql(), qp.getParams());
        for (int i = 1; i < queries.length; i++) {
            SingleQuery.QueryParameter cqp = queries[i].getQueryParameter();
            root.children.add(new SqlTreeNode(cqp.getSql(), cqp.getParams()));
        }
        return root;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public List<SqlTreeNode> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return sql;
    }
}
