package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.dataset.hashjoin.HashJoinDataSetBuilder;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;

/**
 * A stream of rows of one RowMeta. Its operations build new DataSets lazily; the rows flow when
 * the last one is iterated, once. Expressions are the engine's SQL expressions over the fields.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	RowMeta getRowMeta();

	DataSet filter(String expr);

	/**
	 * Names in the expression that are no field are looked up in params.
	 */
	DataSet filter(String expr, Map<String, Object> params);

	/**
	 * Each field is an expression, optionally followed by [AS] alias.
	 */
	DataSet select(String... fields);

	DataSet select(boolean distinct, String... fields);

	/**
	 * Each item is a field, optionally followed by ASC or DESC.
	 */
	DataSet orderBy(String... fields);

	GroupbyDataSet groupBy(String... fields);

	DataSet limit(int start, int length);

	/**
	 * The same as limit: length rows from start.
	 */
	default DataSet range(int start, int length) {
		return limit(start, length);
	}

	DataSet top(int n);

	DataSet distinct();

	DataSet union(DataSet other);

	JoinDataSetBuilder join(DataSet other);

	JoinDataSetBuilder join(DataSet other, JoinType joinType);

	HashJoinDataSetBuilder hashJoin();

	DataSet reduceGroup(ReduceGroupFunction fun);

	DataSet reduceGroup(ReduceGroupFunctionWithCollector fun);

	CachedDataSet cache(CacheHint hint);

	/**
	 * A query over this DataSet (its FROM names it, whatever the name): select, where, group by,
	 * having, order by, limit.
	 */
	DataSet executeSql(String sql);

	/**
	 * As executeSql(sql), with the hint's custom aggregate functions.
	 */
	DataSet executeSql(String sql, SqlHint hint);

	@Override
	void close();

	/**
	 * The listener hears when this DataSet is closed (once, after its resources are released).
	 */
	void addListener(Listener listener);

	/**
	 * Hears the close of a DataSet, e.g. to release the connection its rows came from.
	 */
	interface Listener {
		void afterClosed();
	}
}
