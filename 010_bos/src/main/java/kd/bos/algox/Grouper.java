package kd.bos.algox;

/**
 * A DataSetX grouped by fields; each operation gives the DataSetX of the groups' results, the
 * aggregates after the group fields.
 */
public interface Grouper {

	DataSetX reduceGroup(GroupReduceFunction groupReduceFunction);

	DataSetX combineGroup(GroupCombineFunction groupCombineFunction);

	DataSetX combineReduceGroup(GroupCombineReduceFunction groupCombineReduceFunction);

	DataSetX sum(String field, String alias);

	DataSetX max(String field, String alias);

	DataSetX min(String field, String alias);

	DataSetX count(String field, String alias);
}
