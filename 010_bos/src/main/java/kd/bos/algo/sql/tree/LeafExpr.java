/*
 * Base for expressions with no children; it passes empty child and type arrays so loops over
 * children do nothing.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * An expression without children.
 */
public abstract class LeafExpr extends Expr {

	protected LeafExpr(Optional<NodeLocation> location) {
		super(location, new Expr[0], new DataType[0]);
	}
}
