/*
 * Wraps a mutable Number and does arithmetic and comparison across mixed numeric types, with
 * static sum, avg, max and min over Object arrays. Each operation picks a type from both operands:
 * BigDecimal if either one is a BigDecimal, converted via toDecimal; else long if either is a Long
 * or BigInteger; else int if the argument is an Integer; anything else throws. Instance operations
 * change the held value in place and return this, so calls can be chained.
 */
package kd.bos.dataentity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

public class KDNumber {

	private static final String DESCRIPTION = "nums 至少有一个数值";

	private static final String KD_NUMBER_0 = "KDNumber_0";

	private static final String BOS_DATAENTITY = "bos-dataentity";

	private static final String NULL_ARGUMENT_MESSAGE = "num cann't be null";

	private static final String NOT_SUPPORTED = "not supported";

	private static final String NULL_VALUE_MESSAGE = "number cann't be null";

	/**
	 * Null until set: add adopts the argument, subtract starts from 0, and multiply, divide and
	 * compareTo throw.
	 */
	private Number number;

	public KDNumber() {
	}

	public KDNumber(Number num) {
	
		number = num;
	}

	/**
	 * NullValue用null
	 * 
	 * @return
	 */
	public Number getValue() {
		return number;
	}

	/**
	 * Elements must be Numbers, and the result type follows the widest operand met. For example,
	 * {1, 2L} gives Long 3, and {1, BigDecimal 1.5} gives BigDecimal 2.5.
	 */
	public static Number sum(Object[] nums) {

		if (nums.length < 1)
			throw new RuntimeException(ResManager.loadKDString(DESCRIPTION, KD_NUMBER_0, BOS_DATAENTITY));

		KDNumber num = new KDNumber((Number)(nums[0]));

		for (int i = 1; i < nums.length; i++) {
			num.add((Number)(nums[i]));
		}

		return num.number;
	}

	public static Number avg(Object[] nums) {
		if (nums.length < 1)
			throw new RuntimeException(ResManager.loadKDString(DESCRIPTION, KD_NUMBER_0, BOS_DATAENTITY));

		// The count is passed as an Integer, so an integral sum is divided with truncation: {1, 2}
		// averages to 1, not 1.5. A BigDecimal sum keeps 10 decimal places.
		return new KDNumber(sum(nums)).divide(nums.length).number;
	}

	public static Number max(Object[] nums) {
		if (nums.length < 1)
			throw new RuntimeException(ResManager.loadKDString(DESCRIPTION, KD_NUMBER_0, BOS_DATAENTITY));

		KDNumber max_num = new KDNumber((Number)(nums[0]));

		for (int i = 1; i < nums.length; i++) {
			KDNumber num = new KDNumber((Number) nums[i]);

			// The comparison is strict, so the earliest of equal values is kept: {1, 1L} returns
			// the Integer 1.
			if (max_num.compareTo(num) < 0)
				max_num = num;
		}

		return max_num.getValue();
	}

	public static Number min(Object[] nums) {
		if (nums.length < 1)
			throw new RuntimeException(ResManager.loadKDString(DESCRIPTION, KD_NUMBER_0, BOS_DATAENTITY));

		KDNumber min_num = new KDNumber((Number) (nums[0]));

		for (int i = 1; i < nums.length; i++) {
			KDNumber num = new KDNumber((Number) nums[i]);

			if (min_num.compareTo(num) > 0)
				min_num = num;
		}

		return min_num.getValue();
	}

	public KDNumber add(Number num) {
		if (num == null)
			throw new RuntimeException(NULL_ARGUMENT_MESSAGE);

		if (number == null) {
			number = num;
		} else if (num instanceof BigDecimal || number instanceof BigDecimal) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(number);
			number = a.add(b);
		} else if (num instanceof Long || num instanceof BigInteger || number instanceof Long || number instanceof BigInteger) {
			// BigInteger is narrowed with longValue, and long results wrap on overflow.
			number = number.longValue() + num.longValue();
		} else if (num instanceof Integer) {
			number = number.intValue() + num.intValue();
		} else {
			throw new RuntimeException(NOT_SUPPORTED);
		}

		return this;
	}

	public BigDecimal toDecimal() {
		return toDecimal(number);
	}

	/**
	 * Integer, Long and BigInteger become exact decimals through longValue. Double uses
	 * BigDecimal.valueOf, so 0.1 stays 0.1 rather than its binary expansion. Other types throw
	 * KDException naming the class.
	 */
	BigDecimal toDecimal(Number n) {
		if (n instanceof BigDecimal)
			return (BigDecimal) n;
		if ((n instanceof Integer) || (n instanceof BigInteger) || (n instanceof Long)) {
			return new BigDecimal((n).longValue());
		} else if (n instanceof Double) {
			return BigDecimal.valueOf((n).doubleValue());
		} else {
			throw new KDException(ResManager.loadKDString("不支持的数据类型", "KDNumber_1", BOS_DATAENTITY) + n.getClass());// 当前数据不支持
		}
	}

	public KDNumber subtract(Number num) {
		if (num == null)
			throw new RuntimeException(NULL_ARGUMENT_MESSAGE);

		if (number == null) {
			// An empty holder counts as Integer 0, so subtract(5) on it gives -5.
			number = 0;
		}
		if (num instanceof BigDecimal || number instanceof BigDecimal) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(number);
			number = b.subtract(a);
		} else if (num instanceof Long || num instanceof BigInteger || number instanceof Long || number instanceof BigInteger) {
			number = number.longValue() - num.longValue();
		} else if (num instanceof Integer) {
			number = number.intValue() - num.intValue();
		} else {
			throw new RuntimeException(NOT_SUPPORTED);
		}

		return this;

	}

	public KDNumber multiply(Number num) {

		if (num == null)
			throw new RuntimeException(NULL_ARGUMENT_MESSAGE);

		if (number == null)
			throw new RuntimeException(NULL_VALUE_MESSAGE);

		if (num instanceof BigDecimal || number instanceof BigDecimal) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(number);
			number = b.multiply(a);
		} else if (num instanceof Long || num instanceof BigInteger || number instanceof Long || number instanceof BigInteger) {
			number = number.longValue() * num.longValue();
		} else if (num instanceof Integer) {
			number = number.intValue() * num.intValue();
		} else {
			throw new RuntimeException(NOT_SUPPORTED);
		}

		return this;
	}

	public KDNumber divide(Number num) {

		if (num == null)
			throw new RuntimeException(NULL_ARGUMENT_MESSAGE);

		if (number == null)
			throw new RuntimeException(NULL_VALUE_MESSAGE);

		if (num instanceof BigDecimal || number instanceof BigDecimal) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(number);
			// Keeps ten fractional digits with HALF_UP, so 1 / 3 gives 0.3333333333. BigDecimal
			// division without a scale would throw on such non-terminating quotients.
			number = b.divide(a, 10, RoundingMode.HALF_UP);
		} else if (num instanceof Long || num instanceof BigInteger || number instanceof Long || number instanceof BigInteger) {
			// Integral division truncates toward zero, and a zero divisor throws
			// ArithmeticException.
			number = number.longValue() / num.longValue();
		} else if (num instanceof Integer) {
			number = number.intValue() / num.intValue();
		} else {
			throw new RuntimeException(NOT_SUPPORTED);
		}

		return this;
	}

	public int compareTo(KDNumber num) {
		return this.compareTo(num.getValue());
	}
			
	/**
	 * Gives the sign of the held value against the argument under the same type rules. Integer 2
	 * and BigDecimal 2.00 compare equal because BigDecimal.compareTo ignores scale.
	 */
	public int compareTo(Number num) {
		
		if (num == null)
			throw new RuntimeException(NULL_ARGUMENT_MESSAGE);

		if (number == null)
			throw new RuntimeException(NULL_VALUE_MESSAGE);

		if (num instanceof BigDecimal || number instanceof BigDecimal) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(number);
			return b.compareTo(a);
		} else if (num instanceof Long || num instanceof BigInteger || number instanceof Long || number instanceof BigInteger) {
			return Long.compare(number.longValue(), num.longValue());
		} else if (num instanceof Integer) {
			return Integer.compare(number.intValue(), num.intValue());
		} else {
			throw new RuntimeException(NOT_SUPPORTED);
		}
	}

	public static void main(String[] args) {

		Object[] items = new Object[] {1, new BigDecimal("1.23"), 1232, new BigDecimal("0.1111") , new BigDecimal("0.0000001")};
		
		Object[] paras= new Object[] {
				items
				
	 };

	}
}
