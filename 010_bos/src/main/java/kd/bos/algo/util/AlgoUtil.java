/*
 * Orders and matches values for sorting, grouping and joining. compareValue puts null first and
 * hands two numbers to compareNumber. For other values it calls compareTo only when one value's
 * class is an instance of the other's, and throws AlgoException for any other pair.
 */
package kd.bos.algo.util;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;

/**
 * Value comparison shared by sorting, grouping and joining: numbers by value whatever their class,
 * null before every other value.
 */
public class AlgoUtil {

	private AlgoUtil() {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int compareValue(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null ? 0 : -1;
		}
		if (o2 == null) {
			return 1;
		}
		if (o1 instanceof Number && o2 instanceof Number) {
			return compareNumber((Number) o1, (Number) o2);
		}
		if (o1 instanceof Comparable && (o1.getClass().isInstance(o2) || o2.getClass().isInstance(o1))) {
			return ((Comparable) o1).compareTo(o2);
		}
		throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "(" + o2.getClass() + ")");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int compareNumber(Number n1, Number n2) {
		if (n1.getClass() == n2.getClass() && n1 instanceof Comparable) {
			return ((Comparable) n1).compareTo(n2);
		}
		// Integral classes that differ compare as longs, so Integer 3 against Long 3 gives 0. Any
		// other mix goes through BigDecimal, so Integer 2 against Double 2.5 gives -1.
		if (isIntegral(n1) && isIntegral(n2)) {
			return Long.compare(n1.longValue(), n2.longValue());
		}
		return toBigDecimal(n1).compareTo(toBigDecimal(n2));
	}

	public static boolean equal(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		if (o1 instanceof Number && o2 instanceof Number) {
			return compareNumber((Number) o1, (Number) o2) == 0;
		}
		// Non-numbers fall back to equals, so two unlike classes are simply unequal here, where
		// compareValue would throw.
		return o1.equals(o2);
	}

	public static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (isIntegral(n)) {
			return BigDecimal.valueOf(n.longValue());
		}
		return BigDecimal.valueOf(n.doubleValue());
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}
}
