/*
 * Wraps a single child and its expected input type into the one-element arrays that the Expr base
 * stores.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * An expression over one child.
 */
public abstract class UnaryExpr extends Expr {

	protected UnaryExpr(Optional<NodeLocation> location, Expr child, DataType inputType) {
		super(location, new Expr[] { child }, new DataType[] { inputType });
	}

	public Expr getChild() {
		return children[0];
	}
}
