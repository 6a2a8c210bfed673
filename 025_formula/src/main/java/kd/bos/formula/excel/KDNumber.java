/*
 * Mutable wrapper doing arithmetic and comparison over mixed Number types, plus static sum, avg,
 * max and min over Object arrays. Each binary step picks one type for both sides. BigDecimal wins
 * if either side is BigDecimal. Otherwise double is used if either side is Float or Double, then
 * long if either is Long or BigInteger, then int if the argument is Integer. add, subtract,
 * multiply and divide replace the held number with the result and return this, so calls chain.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import kd.bos.util.resource.Resources;

public class KDNumber {

	private static final String DESC = "不支持的运算符";

	private static final String EXCEPTION_MESSAGE = "num can't be null";

	private static final String PROJECT_NAME = "bos-formula";

	enum Operator {
		ADD, DIFF, MUL, DIVIDE
	};

	private Number number;

	public KDNumber() {
		this(0);
	}

	public KDNumber(Number num) {

		this.number = num;

	}

	public Number getValue() {
		return number;
	}

	/**
	 * An empty array returns Integer 0. Null elements are skipped by add, and non-Number elements
	 * throw ClassCastException. Example {1, 2.5}: 0+1 is int 1, then 1+2.5 is Double 3.5.
	 */
	public static Number sum(Object[] nums) {
		if (nums.length < 1) {
			return 0;
		}
		KDNumber num = new KDNumber(0);
		for (int i = 0; i < nums.length; i++) {
			num.add((Number) nums[i]);
		}
		return num.number;
	}

	public static Number avg(Object[] nums) {
		if (nums.length < 1) {
			return 0;
		}
		// Divides by the array length, which counts null elements too. An integral sum uses
		// integer division, so {1, 2} gives 3/2 = 1.
		return new KDNumber(sum(nums)).divide(nums.length).number;
	}

	public static Number max(Object[] nums) {
		if (nums.length < 1) {
			return null;
		}
		// Nulls are skipped, the first non-null seeds the running max, and an all-null array
		// returns null.
		KDNumber max_num = null;
		for (int i = 0; i < nums.length; i++) {
			if (nums[i] != null) {
				if (max_num == null) {
					max_num = new KDNumber((Number) nums[i]);
				} else {
					KDNumber num = new KDNumber((Number) nums[i]);

					// Replaces only on a strictly greater value, so on ties the earlier element's
					// original Number is kept.
					if (max_num.compareTo(num) < 0) {
						max_num = num;
					}
				}
			}

		}
		if (max_num == null) {
			return null;
		}
		return max_num.getValue();
	}

	public static Number min(Object[] nums) {
		if (nums.length < 1) {
			return null;
		}
		KDNumber min_num = null;
		for (int i = 0; i < nums.length; i++) {
			if (nums[i] != null) {

				if (min_num == null) {
					min_num = new KDNumber((Number) nums[i]);
				} else {
					KDNumber num = new KDNumber((Number) nums[i]);

					if (min_num.compareTo(num) > 0) {
						min_num = num;
					}
				}

			}
		}
		if (min_num == null) {
			return null;
		}
		return min_num.getValue();
	}

	/**
	 * A null argument is ignored here and in subtract, while multiply and divide throw instead.
	 */
	public KDNumber add(Number num) {
		if (num != null) {
			this.number = operate(num, Operator.ADD);
		}

		return this;
	}

	public KDNumber subtract(Number num) {
		if (num != null) {
			this.number = operate(num, Operator.DIFF);
		}
		return this;
	}

	public KDNumber multiply(Number num) {
		if (num == null) {
			throw new RuntimeException(EXCEPTION_MESSAGE);
		}
		this.number = operate(num, Operator.MUL);
		return this;

	}

	public KDNumber divide(Number num) {
		if (num == null) {
			throw new RuntimeException(EXCEPTION_MESSAGE);
		}
		this.number = operate(num, Operator.DIVIDE);
		return this;
	}

	Number operate(Number num, Operator op) {
		Number ret = null;
		// A Float paired with a BigDecimal reaches toDecimal and throws FormulaException. A Short
		// or Byte argument with no wider partner falls through to the final branch and throws.
		if (num instanceof BigDecimal || number instanceof BigDecimal) {
			BigDecimal a = toDecimal(this.number);
			BigDecimal b = toDecimal(num);

			ret = operate_decimal(a, b, op);
		} else if (isFloat(num) || isFloat(this.number)) {

			ret = operate_double(this.number.doubleValue(), num.doubleValue(), op);

		} else if (isLong(num) || isLong(this.number)) {

			ret = operate_long(this.number.longValue(), num.longValue(), op);

		} else if (num instanceof Integer) {

			ret = operate_integer(this.number.intValue(), num.intValue(), op);
		} else {
			throw new RuntimeException("not supported");
		}

		return ret;
	}

	/**
	 * Int arithmetic wraps on overflow and division truncates, so 7/2 gives 3. Dividing by int
	 * zero throws ArithmeticException, and the long branch behaves the same way.
	 */
	Integer operate_integer(Integer a, Integer b, Operator op) {
		switch (op) {
		case ADD:
			return a.intValue() + b.intValue();
		case DIFF:
			return a.intValue() - b.intValue();

		case MUL:
			return a.intValue() * b.intValue();
		case DIVIDE:
			return a.intValue() / b.intValue();
		}

		throw new RuntimeException(Resources.getString(DESC, "KDNumber_1", PROJECT_NAME) + op);

	}

	Long operate_long(Long a, Long b, Operator op) {

		switch (op) {
		case ADD:
			return a + b;
		case DIFF:
			return a - b;

		case MUL:
			return a * b;
		case DIVIDE:
			return a / b;
		}
		throw new RuntimeException(Resources.getString(DESC, "KDNumber_1", PROJECT_NAME) + op);

	}

	/**
	 * Double division by zero gives Infinity or NaN rather than throwing.
	 */
	Double operate_double(Double a, Double b, Operator op) {

		switch (op) {
		case ADD:
			return a + b;
		case DIFF:
			return a - b;

		case MUL:
			return a * b;
		case DIVIDE:
			return a / b;
		}
		throw new RuntimeException(Resources.getString(DESC, "KDNumber_1", PROJECT_NAME) + op);

	}

	Number operate_decimal(BigDecimal a, BigDecimal b, Operator op) {

		switch (op) {
		case ADD:
			return a.add(b);
		case DIFF:
			return a.subtract(b);

		case MUL:
			return a.multiply(b);
		case DIVIDE:
			// Rounds the quotient to 10 decimal places half-up, so 1/3 gives 0.3333333333. A zero
			// divisor throws ArithmeticException.
			return a.divide(b, 10, RoundingMode.HALF_UP);
		}
		throw new RuntimeException(Resources.getString(DESC, "KDNumber_1", PROJECT_NAME) + op);

	}

	boolean isFloat(Number num) {
		return num instanceof Float || num instanceof Double;
	}

	boolean isLong(Number num) {
		return num instanceof Long || num instanceof BigInteger;

	}

	BigDecimal toDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (n instanceof BigInteger) {
			return new BigDecimal((BigInteger) n);
		}
		if (n instanceof Integer || n instanceof BigInteger || n instanceof Long) {
			return new BigDecimal(n.longValue());
		}
		// BigDecimal.valueOf goes through the double's string form, so 0.1 becomes exactly 0.1.
		// Float and other types reach the throw below.
		if (n instanceof Double) {
			return BigDecimal.valueOf(n.doubleValue());
		}

		throw new FormulaException(Resources.getString("不支持的数据类型", "KDNumber_2", PROJECT_NAME) + n.getClass());
	}

	public int compareTo(KDNumber num) {
		return compareTo(num.getValue());
	}

	public int compareTo(Number num) {
		if (num == null || number == null) {
			throw new RuntimeException(EXCEPTION_MESSAGE);
		}
		int ret = 0;
		if (num instanceof BigDecimal || number instanceof BigDecimal) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(number);
			// Arguments are swapped here (a is the argument, b the held value), so b.compareTo(a)
			// still yields held-minus-argument sign, like the other branches.
			ret = b.compareTo(a);
		} else if (isFloat(num) || isFloat(number)) {
			ret = Double.compare(number.doubleValue(), num.doubleValue());

		} else if ((num instanceof Long) || (num instanceof BigInteger) || (number instanceof Long)
				|| (number instanceof BigInteger)) {

			ret = Long.compare(number.longValue(), num.longValue());

		} else if (num instanceof Integer) {
			ret = Integer.compare(number.intValue(), num.intValue());

		} else {

			throw new RuntimeException("not supported");
		}

		return ret;
	}

	public static void main(String[] args) {
		Object[] items = new Object[] { 1, new BigDecimal("1.23"), 1232, new BigDecimal("0.1111"),
				new BigDecimal("0.0000001") };

		Object[] paras = new Object[] { items };

	}

}
