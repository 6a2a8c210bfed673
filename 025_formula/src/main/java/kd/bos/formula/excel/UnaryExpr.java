/*
 * Applies a one-operand operator by passing it a one-element array. toString puts the operator
 * name directly before the operand with no space, so "not" applied to x prints "notx".
 */
package kd.bos.formula.excel;

public class UnaryExpr extends ExprBase {
    Expr expr;

    Operator oper;

    UnaryExpr(Operator oper, Expr expr) {
        this.expr = expr;
        this.oper = oper;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(oper.toString()).append(expr.toString());
        return sb.toString();
    }

    public Object execute(ExecuteContext context) {
        return oper.execute(context, new Expr[] {expr});
    }

    public void accept(Visitor visitor) {
        visitor.visit(this);
        expr.accept(visitor);
    }
}
