package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Map;

/**
 * A lookup of sharding indexes by PK in the PK table.
 */
public class QueryByPKSpan {
	private final String tableName;
	private final Object found;

	public QueryByPKSpan(String tableName, Map<Object, Long> pkIndexMap) {
		this.tableName = tableName;
		this.found = pkIndexMap;
	}

	public QueryByPKSpan(String tableName, Object pk, long index) {
		this.tableName = tableName;
		this.found = pk + "=" + index;
	}

	@Override
	public String toString() {
		return "query pk " + tableName + ' ' + found;
	}
}
