package kd.bos.xdb.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * Array helpers for sharding indexes and parameter segments.
 */
public final class ArrayUtil {
	public static final long[] EMPTY_INDEXIES = new long[0];

	private ArrayUtil() {
	}

	public static long[] toArray(Collection<Long> c) {
		long[] ret = new long[c.size()];
		int i = 0;
		for (Long v : c) {
			ret[i++] = v;
		}
		return ret;
	}

	/**
	 * Cuts the array into pieces of at most size elements; each element of the result is an
	 * Object[].
	 */
	public static Object[] split(Object[] array, int size) {
		int n = (array.length + size - 1) / size;
		Object[] ret = new Object[n];
		for (int i = 0; i < n; i++) {
			ret[i] = Arrays.copyOfRange(array, i * size, Math.min(array.length, (i + 1) * size));
		}
		return ret;
	}
}
