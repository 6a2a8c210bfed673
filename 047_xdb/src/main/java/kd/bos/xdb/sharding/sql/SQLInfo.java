/*
 * Holds one SQL statement ready to run, along with its parameter array and a flag set at
 * construction. The SQL text and hint context can be replaced later, but the parameter array
 * reference and the flag are fixed.
 */
package kd.bos.xdb.sharding.sql;

import java.util.Arrays;

import kd.bos.xdb.hint.ShardingHintContext;

/**
 * One physical SQL with its parameters; shardingSQL tells it was rewritten for sharding tables.
 */
public class SQLInfo {
	private String sql;
	private final Object[] params;
	private final boolean shardingSQL;
	/**
	 * Stays null until setShardingHintContext is called.
	 */
	private ShardingHintContext shardingHintContext;

	public SQLInfo(String sql, Object[] params, boolean shardingSQL) {
		this.sql = sql;
		this.params = params;
		this.shardingSQL = shardingSQL;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object[] getParams() {
		return params;
	}

	public boolean isShardingSQL() {
		return shardingSQL;
	}

	public ShardingHintContext getShardingHintContext() {
		return shardingHintContext;
	}

	public void setShardingHintContext(ShardingHintContext shardingHintContext) {
		this.shardingHintContext = shardingHintContext;
	}

	@Override
	public String toString() {
		// Nested parameter arrays are printed element by element. Null or empty parameters leave
		// only the SQL.
		return sql + (params == null || params.length == 0 ? "" : " " + Arrays.deepToString(params));
	}
}
