package kd.bos.xdb.xpm.metrics.action.sharding.index;

import java.util.Arrays;

/**
 * A lookup of sharding indexes by an index field in the PK table.
 */
public class QueryByIndexSpan {
	private final String pkTable;
	private final String indexField;
	private final Object[] values;
	private final long[] indexies;

	public QueryByIndexSpan(String pkTable, String indexField, Object[] values, long[] indexies) {
		this.pkTable = pkTable;
		this.indexField = indexField;
		this.values = values;
		this.indexies = indexies;
	}

	@Override
	public String toString() {
		return "query index " + pkTable + '.' + indexField + Arrays.toString(values) + " -> " + Arrays.toString(indexies);
	}
}
