package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

/**
 * Rewrites an expression: returns it, changed in place or replaced.
 */
public interface Resolver {

	Expr resolve(Expr expr);
}
