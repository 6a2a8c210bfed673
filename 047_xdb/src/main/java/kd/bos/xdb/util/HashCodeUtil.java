/*
 * Turns sharding values into non-negative ints. A single value is hashed alone, and several values
 * are combined the way List.hashCode combines them.
 */
package kd.bos.xdb.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.xdb.ext.SelfSetParameter;

/**
 * Stable non-negative hash codes of sharding values: numbers hash by their long value, so 5, 5L and
 * BigDecimal 5 land on the same table.
 */
public final class HashCodeUtil {
	private HashCodeUtil() {
	}

	public static int getHashCode(Object[] values) {
		// A single value uses the single-value hash directly, so [x] and x route alike. For [1, 2]
		// the loop gives 31*(31*1+1)+2 = 994.
		if (values.length == 1) {
			return getHashCodeSingle(values[0]);
		}
		int h = 1;
		for (Object v : values) {
			h = 31 * h + getHashCodeSingle(v);
		}
		return h & Integer.MAX_VALUE;
	}

	public static int getHashCodeSingle(Object value) {
		if (value instanceof SelfSetParameter) {
			value = ((SelfSetParameter) value).getValue();
		}
		if (value == null) {
			return 0;
		}
		long v;
		if (value instanceof BigDecimal) {
			BigDecimal bd = (BigDecimal) value;
			// A BigDecimal with no real fraction, such as 5.00 whose stripped scale is 0, hashes
			// as its long value 5. A value like 5.5 uses BigDecimal.hashCode instead.
			v = bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0 ? bd.longValue() : bd.hashCode();
		} else if (value instanceof Number) {
			v = ((Number) value).longValue();
		} else if (value instanceof Date) {
			v = ((Date) value).getTime();
		} else {
			v = value.toString().hashCode();
		}
		// Folds the high 32 bits into the low ones and clears the sign bit, so 5 gives 5.
		return (int) ((v ^ (v >>> 32)) & Integer.MAX_VALUE);
	}

	public static long getHashMod(long value, int mod) {
		// Math.abs keeps the remainder non-negative for a negative value: -7 % 3 is -1, which
		// gives 1.
		return Math.abs(value % mod);
	}
}
