package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * a + b; with a string operand RuleTraverResolver makes it a StringAdd.
 */
public class Add extends Arithmetic {

	public Add(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, '+', DataType.AnyType);
	}
}
