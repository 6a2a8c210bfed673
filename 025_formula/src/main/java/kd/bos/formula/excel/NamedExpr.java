/*
 * Wraps an expression with an alias. Execution and visiting go straight to the inner expression
 * without visiting the wrapper itself. toString prints the alias after " AS " when hasAs is set
 * and after a plain space otherwise, for example "a+b AS total".
 */
package kd.bos.formula.excel;

public class NamedExpr extends ExprBase {
    private String name;

    private Expr expr;

    private boolean hasAs;

    public NamedExpr(Expr expr, String name) {
        this(expr, name, false);
    }

    public NamedExpr(Expr expr, String name, boolean hasAs) {
        this.name = name;
        this.expr = expr;
        this.hasAs = hasAs;
    }

    public Object execute(ExecuteContext context) {
        return expr.execute(context);
    }

    public void accept(Visitor visitor) {
        expr.accept(visitor);
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return expr.toString() + (hasAs ? " AS " : " ") + name;
    }

    public Expr getExpr() {
        return expr;
    }
}
