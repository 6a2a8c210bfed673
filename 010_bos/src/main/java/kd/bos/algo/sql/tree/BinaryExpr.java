/*
 * Base for two-operand expressions: left and right are stored as children 0 and 1 with their
 * expected types, so replacements made by TraverResolver show through getLeft and getRight.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * An expression over a left and a right child.
 */
public abstract class BinaryExpr extends Expr {

	protected BinaryExpr(Optional<NodeLocation> location, Expr left, Expr right, DataType leftType, DataType rightType) {
		super(location, new Expr[] { left, right }, new DataType[] { leftType, rightType });
	}

	public Expr getLeft() {
		return children[0];
	}

	public Expr getRight() {
		return children[1];
	}
}
