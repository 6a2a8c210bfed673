/*
 * Declares a group-by builder. Each aggregate call returns a GroupbyDataSet, so calls chain. The
 * chain ends in finish, which gives the grouped DataSet, or in reduceGroup, which passes each
 * group's rows to a function. AbstractDataSet.distinct calls finish over all fields with no
 * aggregate added.
 */
package kd.bos.algo;

/**
 * Collects the aggregates of a group-by; finish() gives the grouped DataSet, reduceGroup hands
 * each group's rows to a function instead.
 */
public interface GroupbyDataSet {

	/**
	 * Each aggregate has one overload that takes an alias for its result column and one that does
	 * not.
	 */
	GroupbyDataSet sum(String field, String alias);

	GroupbyDataSet sum(String field);

	GroupbyDataSet avg(String field, String alias);

	GroupbyDataSet avg(String field);

	GroupbyDataSet max(String field, String alias);

	GroupbyDataSet max(String field);

	GroupbyDataSet min(String field, String alias);

	GroupbyDataSet min(String field);

	GroupbyDataSet maxP(String field, String propertyField, String alias);

	GroupbyDataSet maxP(String field, String propertyField);

	GroupbyDataSet minP(String field, String propertyField, String alias);

	GroupbyDataSet minP(String field, String propertyField);

	GroupbyDataSet count(String alias);

	GroupbyDataSet count();

	GroupbyDataSet groupConcat(String field);

	GroupbyDataSet groupConcat(String field, String alias);

	GroupbyDataSet groupConcat(String field, String alias, String separator);

	GroupbyDataSet agg(CustomAggFunction<?> aggFunc, String field, String alias);

	DataSet finish();

	DataSet reduceGroup(ReduceGroupFunction fun);

	DataSet reduceGroup(ReduceGroupFunctionWithCollector fun);
}
