/*
 * Evaluates + - * / and remainder on two numeric operands, predicting the result type in
 * getDataType and producing the value in compute. Both use the same widening ladder: BigDecimal
 * when either side is BigDecimal or the operator is division, then double, then long, then int.
 * The compiled Calc evaluates both children for each row and hands their values to compute, which
 * yields null when either is null.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.util.AlgoUtil;

/**
 * Arithmetic on two numbers (+ - * / %); null if either is null. The result is of the wider
 * operand type (integer, long, double, BigDecimal); division gives BigDecimal.
 */
public class Arithmetic extends BinaryExpr {

	private final char op;

	/**
	 * The public constructor expects numeric children; the protected one lets subclasses such as
	 * Add accept AnyType operands.
	 */
	public Arithmetic(Optional<NodeLocation> location, Expr left, Expr right, char op) {
		this(location, left, right, op, NumericType.instance);
	}

	protected Arithmetic(Optional<NodeLocation> location, Expr left, Expr right, char op, DataType inputType) {
		super(location, left, right, inputType, inputType);
		this.op = op;
	}

	@Override
	public DataType getDataType() {
		DataType l = getLeft().getDataType();
		DataType r = getRight().getDataType();
		// A side typed NullType borrows the other side's type, so an integer plus a NULL literal
		// is still typed IntegerType rather than AnyType.
		if (l == DataType.NullType) {
			l = r;
		} else if (r == DataType.NullType) {
			r = l;
		}
		if (!(l instanceof NumericType) || !(r instanceof NumericType)) {
			return DataType.AnyType;
		}
		if (op == '/' || l == DataType.BigDecimalType || r == DataType.BigDecimalType) {
			return DataType.BigDecimalType;
		}
		if (l == DataType.DoubleType || r == DataType.DoubleType) {
			return DataType.DoubleType;
		}
		return l == DataType.LongType || r == DataType.LongType ? DataType.LongType : DataType.IntegerType;
	}

	@Override
	public String sql() {
		return "(" + getLeft().sql() + " " + op + " " + getRight().sql() + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc left = compileChild(context, 0);
		Calc right = compileChild(context, 1);
		return (row, row2) -> compute(op, left.execute(row, row2), right.execute(row, row2));
	}

	public static Object compute(char op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (!(a instanceof Number) || !(b instanceof Number)) {
			throw AlgoException.create("Can't compute %s %s %s, not numbers.", a, op, b);
		}
		Number x = (Number) a;
		Number y = (Number) b;
		// Division always goes through BigDecimal, so 7 / 2 gives 3.5 rather than 3; DECIMAL64
		// rounding to 16 digits keeps 1 / 3 from throwing on its non-terminating expansion.
		if (op == '/' || x instanceof BigDecimal || y instanceof BigDecimal) {
			BigDecimal p = AlgoUtil.toBigDecimal(x);
			BigDecimal q = AlgoUtil.toBigDecimal(y);
			switch (op) {
			case '+':
				return p.add(q);
			case '-':
				return p.subtract(q);
			case '*':
				return p.multiply(q);
			case '/':
				return p.divide(q, MathContext.DECIMAL64);
			default:
				// Any operator other than the four above is treated as remainder.
				return p.remainder(q);
			}
		}
		if (x instanceof Double || y instanceof Double || x instanceof Float || y instanceof Float) {
			double p = x.doubleValue();
			double q = y.doubleValue();
			return op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p % q;
		}
		// Integral operands are computed in long and the result is cast back to int unless a side
		// was a Long, so a Short or Byte operand also yields an Integer and a sum beyond int range
		// is truncated by the cast.
		long p = x.longValue();
		long q = y.longValue();
		long r = op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p % q;
		if (x instanceof Long || y instanceof Long) {
			return r;
		}
		return (int) r;
	}
}
