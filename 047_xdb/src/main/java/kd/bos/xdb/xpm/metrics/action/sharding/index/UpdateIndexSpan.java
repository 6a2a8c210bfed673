package kd.bos.xdb.xpm.metrics.action.sharding.index;

import java.util.List;

/**
 * An update of index field values in the PK table.
 */
public class UpdateIndexSpan {
	private final String pkTable;
	private final String sql;
	private final List<Object> params;

	public UpdateIndexSpan(String pkTable, String sql, List<Object> params) {
		this.pkTable = pkTable;
		this.sql = sql;
		this.params = params;
	}

	@Override
	public String toString() {
		return "update index " + pkTable + ": " + sql + ' ' + params;
	}
}
