package kd.bos.nosql.operate;

/**
 * Turns a Filter tree into a store's own query of type T, one node at a time.
 */
public interface FilterBulider<T> {

	T composeBulid(CompareType compareType, Filter<T> left, Filter<T> right);

	T singleBulid(CompareType compareType, String filed, Object value);
}
