/*
 * GROUP_CONCAT accepts any child type, is always typed as a string, and carries its separator for
 * rendering.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * GROUP_CONCAT(x, separator): the values as text joined by the separator.
 */
public class GroupConcatExpr extends AggExpr {

	private final String separator;

	public GroupConcatExpr(Optional<NodeLocation> location, Expr child, String separator) {
		super(location, child, DataType.AnyType, "GROUP_CONCAT");
		// A null separator defaults to a comma.
		this.separator = separator == null ? "," : separator;
	}

	public String getSeparator() {
		return separator;
	}

	@Override
	public DataType getDataType() {
		return DataType.StringType;
	}

	@Override
	public String sql() {
		// Single quotes are doubled so the separator stays a valid literal: a separator of '
		// prints as ''''.
		return "GROUP_CONCAT(" + getChild().sql() + ",'" + separator.replace("'", "''") + "')";
	}
}
