/*
 * Records the tables whose cached PK indexes were cleared; their names print as a list.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Arrays;

/**
 * Clearing of cached PK indexes.
 */
public class ClearPKCacheSpan {
	private final String[] tableNames;

	public ClearPKCacheSpan(String[] tableNames) {
		this.tableNames = tableNames;
	}

	@Override
	public String toString() {
		return "clear pk cache " + Arrays.toString(tableNames);
	}
}
