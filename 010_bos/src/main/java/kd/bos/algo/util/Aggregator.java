package kd.bos.algo.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * One aggregate function, kept stateless: a group's value (its accumulator, null at the start)
 * takes each input value by add(), takes another partial accumulator by merge(), and gives the
 * aggregate by result(). Accumulators are serializable, so partial groups can spill to disk.
 */
public abstract class Aggregator {

	private static final Set<String> NAMES = new HashSet<>(
			Arrays.asList("sum", "avg", "max", "min", "count", "group_concat", "maxp", "minp"));

	public static boolean isAggregator(String funcName) {
		return NAMES.contains(funcName.toLowerCase());
	}

	public abstract Object add(Object acc, Object value);

	public abstract Object merge(Object acc, Object partial);

	public Object result(Object acc) {
		return acc;
	}

	/** Sum in the type of the aggregate: long, double or BigDecimal. */
	public static class Sum extends Aggregator {
		private final DataType type;

		public Sum(DataType type) {
			this.type = type;
		}

		@Override
		public Object add(Object acc, Object value) {
			if (value == null) {
				return acc;
			}
			Number v = (Number) value;
			if (acc == null) {
				return type.convert(v);
			}
			if (type == DataType.LongType) {
				return (Long) acc + v.longValue();
			} else if (type == DataType.DoubleType) {
				return (Double) acc + v.doubleValue();
			}
			return ((BigDecimal) acc).add(AlgoUtil.toBigDecimal(v));
		}

		@Override
		public Object merge(Object acc, Object partial) {
			return add(acc, partial);
		}
	}

	/** Counts the non-null values. */
	public static class Count extends Aggregator {
		@Override
		public Object add(Object acc, Object value) {
			long n = acc == null ? 0L : (Long) acc;
			return value == null ? n : n + 1;
		}

		@Override
		public Object merge(Object acc, Object partial) {
			return (acc == null ? 0L : (Long) acc) + (partial == null ? 0L : (Long) partial);
		}

		@Override
		public Object result(Object acc) {
			return acc == null ? 0L : acc;
		}
	}

	/** The greatest (max) or least value. */
	public static class Extreme extends Aggregator {
		private final boolean max;

		public Extreme(boolean max) {
			this.max = max;
		}

		@Override
		public Object add(Object acc, Object value) {
			if (value == null) {
				return acc;
			}
			if (acc == null) {
				return value;
			}
			int c = AlgoUtil.compareValue(value, acc);
			return (max ? c > 0 : c < 0) ? value : acc;
		}

		@Override
		public Object merge(Object acc, Object partial) {
			return add(acc, partial);
		}
	}

	/** Average as BigDecimal; the accumulator is {sum, count}. */
	public static class Avg extends Aggregator {
		@Override
		public Object add(Object acc, Object value) {
			if (value == null) {
				return acc;
			}
			return merge(acc, new Object[] { AlgoUtil.toBigDecimal((Number) value), 1L });
		}

		@Override
		public Object merge(Object acc, Object partial) {
			if (partial == null) {
				return acc;
			}
			if (acc == null) {
				return partial;
			}
			Object[] a = (Object[]) acc;
			Object[] p = (Object[]) partial;
			return new Object[] { ((BigDecimal) a[0]).add((BigDecimal) p[0]), (Long) a[1] + (Long) p[1] };
		}

		@Override
		public Object result(Object acc) {
			if (acc == null) {
				return null;
			}
			Object[] a = (Object[]) acc;
			return ((BigDecimal) a[0]).divide(BigDecimal.valueOf((Long) a[1]), MathContext.DECIMAL64);
		}
	}

	/** The values as strings joined by a separator, in input order. */
	public static class GroupConcat extends Aggregator {
		private final String separator;

		public GroupConcat(String separator) {
			this.separator = separator;
		}

		@Override
		public Object add(Object acc, Object value) {
			if (value == null) {
				return acc;
			}
			return acc == null ? value.toString() : acc + separator + value;
		}

		@Override
		public Object merge(Object acc, Object partial) {
			return add(acc, partial);
		}
	}

	/**
	 * maxP/minP: the input is {compared value, property}; the result is the property of the row
	 * with the greatest (least) compared value.
	 */
	public static class ExtremeProperty extends Aggregator {
		private final boolean max;

		public ExtremeProperty(boolean max) {
			this.max = max;
		}

		@Override
		public Object add(Object acc, Object value) {
			Object[] v = (Object[]) value;
			if (v == null || v[0] == null) {
				return acc;
			}
			if (acc == null) {
				return v;
			}
			int c = AlgoUtil.compareValue(v[0], ((Object[]) acc)[0]);
			return (max ? c > 0 : c < 0) ? v : acc;
		}

		@Override
		public Object merge(Object acc, Object partial) {
			return add(acc, partial);
		}

		@Override
		public Object result(Object acc) {
			return acc == null ? null : ((Object[]) acc)[1];
		}
	}

	/** A user's CustomAggFunction. */
	public static class Custom extends Aggregator {
		@SuppressWarnings("rawtypes")
		private final CustomAggFunction func;

		public Custom(CustomAggFunction<?> func) {
			this.func = func;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object add(Object acc, Object value) {
			return func.addValue(acc == null ? func.newAggValue() : acc, value);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object merge(Object acc, Object partial) {
			if (partial == null) {
				return acc;
			}
			return acc == null ? partial : func.combineAggValue(acc, partial);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object result(Object acc) {
			return func.getResult(acc == null ? func.newAggValue() : acc);
		}
	}
}
