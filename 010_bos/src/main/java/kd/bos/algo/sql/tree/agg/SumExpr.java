/*
 * SUM expects a numeric child and widens its result type according to the child's type.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * SUM(x): long for integer input, double for double, else BigDecimal.
 */
public class SumExpr extends AggExpr {

	public SumExpr(Optional<NodeLocation> location, Expr child) {
		super(location, child, NumericType.instance, "SUM");
	}

	@Override
	public DataType getDataType() {
		DataType t = getChild().getDataType();
		// Integer and long both sum as long, so an IntegerType child reports LongType; any other
		// non-double child, such as BigDecimal, gives BigDecimal.
		if (t == DataType.IntegerType || t == DataType.LongType) {
			return DataType.LongType;
		}
		return t == DataType.DoubleType ? DataType.DoubleType : DataType.BigDecimalType;
	}
}
