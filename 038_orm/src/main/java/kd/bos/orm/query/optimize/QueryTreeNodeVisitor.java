package kd.bos.orm.query.optimize;

/**
 * Visits the nodes of a query tree.
 */
public interface QueryTreeNodeVisitor {

    void visit(QueryTreeNode node);
}
