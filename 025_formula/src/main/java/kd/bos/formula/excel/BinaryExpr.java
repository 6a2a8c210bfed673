/*
 * Holds an operator and its two operand subtrees. Execution passes both operands unevaluated to
 * the Operator, so the operator decides how and when to evaluate them.
 */
package kd.bos.formula.excel;

public class BinaryExpr extends ExprBase {
	Expr left;
	Expr right;
	Operator oper;

	BinaryExpr(Operator oper, Expr left, Expr right) {
		this.left = left;
		this.right = right;
		this.oper = oper;
	}

	/**
	 * 获得此二元表达式的表达式内容。
	 * 
	 * @return 表达式内容
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(left.toString()).append(" ").append(oper.toString()).append(" ").append(right.toString());

		return sb.toString();
	}

	public Object execute(ExecuteContext context) {
		return oper.execute(context, new Expr[] { left, right });
	}

	public Expr getLeft() {
		return left;
	}

	public Expr getRight() {
		return right;
	}

	public Operator getOperator() {
		return oper;
	}

	@Override
	public void accept(Visitor visitor) {
		// Traversal is pre-order: this node first, then the whole left subtree, then the right.
		visitor.visit(this);
		left.accept(visitor);
		right.accept(visitor);
	}

}
