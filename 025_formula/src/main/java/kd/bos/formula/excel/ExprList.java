package kd.bos.formula.excel;

/**
 * A list of expressions, such as the values of IN (...); it evaluates to the array of their values.
 */
public class ExprList extends ExprBase {

	private final Expr[] exprs;

	private final boolean paren;

	/**
	 * @param paren whether the list is written in parentheses
	 */
	public ExprList(Expr[] exprs, boolean paren) {
		this.exprs = exprs;
		this.paren = paren;
	}

	public Object execute(ExecuteContext context) {
		Object[] values = new Object[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			values[i] = exprs[i].execute(context);
		}
		return values;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < exprs.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(exprs[i].toString());
		}
		return paren ? "(" + sb + ")" : sb.toString();
	}

	public void accept(Visitor visitor) {
		visitor.visit(this);
		for (Expr expr : exprs) {
			expr.accept(visitor);
		}
	}
}
