package kd.bos.algo.sql.tree;

/**
 * Visits tree nodes; every visit method falls back to visitExpr and then visitNode, which return
 * null.
 */
public abstract class AstVisitor<R, C> {

	public R visitNode(Node node, C context) {
		return null;
	}

	public R visitExpr(Expr node, C context) {
		return visitNode(node, context);
	}

	public R visitCaseWhenSearch(CaseWhenSearch node, C context) {
		return visitExpr(node, context);
	}

	public R visitCaseWhenSimple(CaseWhenSimple node, C context) {
		return visitExpr(node, context);
	}

	public R visitCast(Cast node, C context) {
		return visitExpr(node, context);
	}

	public R visitIn(In node, C context) {
		return visitExpr(node, context);
	}
}
