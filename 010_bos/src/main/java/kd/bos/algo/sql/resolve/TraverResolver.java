package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

/**
 * Resolves a tree bottom up: each child first (a replaced child is set in place), then the node
 * itself by resolveSelf.
 */
public abstract class TraverResolver implements Resolver {

	@Override
	public Expr resolve(Expr expr) {
		for (int i = 0; i < expr.getChildrenCount(); i++) {
			Expr child = expr.getChild(i);
			Expr resolved = resolve(child);
			if (resolved != child) {
				expr.replaceChild(i, resolved);
			}
		}
		return resolveSelf(expr);
	}

	public abstract Expr resolveSelf(Expr expr);
}
