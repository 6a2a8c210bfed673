package kd.bos.nosql.operate;

/**
 * A parsed where condition: either two filters joined by AND/OR, or a field compared with a value
 * (an Object[] for IN and NIN).
 */
public class Filter<T> {
	private final CompareType compareType;
	private final String field;
	private final Object value;
	private final Filter<T> left;
	private final Filter<T> right;

	private Filter(CompareType compareType, String field, Object value, Filter<T> left, Filter<T> right) {
		this.compareType = compareType;
		this.field = field;
		this.value = value;
		this.left = left;
		this.right = right;
	}

	public static <T> Filter<T> single(CompareType compareType, String field, Object value) {
		return new Filter<>(compareType, field, value, null, null);
	}

	public static <T> Filter<T> compose(CompareType compareType, Filter<T> left, Filter<T> right) {
		return new Filter<>(compareType, null, null, left, right);
	}

	@SuppressWarnings("unchecked")
	public <R> R build(FilterBulider<R> builder) {
		if (left != null) {
			return builder.composeBulid(compareType, (Filter<R>) left, (Filter<R>) right);
		}
		return builder.singleBulid(compareType, field, value);
	}
}
