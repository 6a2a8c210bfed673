/*
 * Keeps explicit parentheses in the tree. Execution returns the inner value unchanged, toString
 * restores the brackets, and accept visits the Paren before its inner expression.
 */
package kd.bos.formula.excel;

public class Paren extends ExprBase {
    Expr expr;

    Paren(Expr expr) {
        this.expr = expr;
    }

    public Object execute(ExecuteContext context) {
        return expr.execute(context);
    }

    public String toString() {
        return '(' + expr.toString() + ')';
    }

    public Expr getExpr() {
        return expr;
    }

    public void accept(Visitor visitor) {
        visitor.visit(this);
        expr.accept(visitor);
    }
}
