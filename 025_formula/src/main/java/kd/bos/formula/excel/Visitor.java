/*
 * Callback that expression nodes' accept methods invoke while walking a tree.
 */
package kd.bos.formula.excel;

public interface Visitor {
    public void visit(Expr expr);
}
