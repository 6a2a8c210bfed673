/*
 * Holds a constant whose type is supplied by the caller rather than derived from the value; its
 * Calc returns the same object for every row.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A constant value of a given type.
 */
public class Literal extends LeafExpr {

	private final Object value;
	private final DataType dataType;

	public Literal(Optional<NodeLocation> location, Object value, DataType dataType) {
		super(location);
		this.value = value;
		this.dataType = dataType;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String sql() {
		if (value == null) {
			return "NULL";
		} else if (value instanceof String) {
			// Single quotes are doubled so the text parses back, e.g. it's becomes 'it''s'.
			return "'" + ((String) value).replace("'", "''") + "'";
		} else if (value instanceof Boolean) {
			return ((Boolean) value) ? "TRUE" : "FALSE";
		} else if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so a BigDecimal of 1E+3 prints as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	@Override
	public Calc compile(CompileContext context) {
		return (row, row2) -> value;
	}
}
