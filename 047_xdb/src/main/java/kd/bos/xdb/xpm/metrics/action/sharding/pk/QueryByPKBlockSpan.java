package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Arrays;

/**
 * A lookup of the distinct sharding indexes of a block of PKs.
 */
public class QueryByPKBlockSpan {
	private final String tableName;
	private final int pkCount;
	private final long[] indexies;

	public QueryByPKBlockSpan(String tableName, Object[] pks, long[] indexies) {
		this.tableName = tableName;
		this.pkCount = pks.length;
		this.indexies = indexies;
	}

	@Override
	public String toString() {
		return "query pk block " + tableName + " (" + pkCount + ") -> " + Arrays.toString(indexies);
	}
}
