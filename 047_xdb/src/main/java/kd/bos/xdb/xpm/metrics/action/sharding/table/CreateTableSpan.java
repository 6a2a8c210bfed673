/*
 * Records one table created from another table's structure, printed as create table t like src.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.table;

/**
 * A table created like another.
 */
public class CreateTableSpan {
	private final String table;
	private final String likeTable;

	public CreateTableSpan(String table, String likeTable) {
		this.table = table;
		this.likeTable = likeTable;
	}

	@Override
	public String toString() {
		return "create table " + table + " like " + likeTable;
	}
}
