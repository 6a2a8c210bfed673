package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

/**
 * A table a statement names, with its alias.
 */
public final class TableInfo {
	private final SQLExprTableSource source;
	private final String table;
	private final String alias;

	public TableInfo(SQLExprTableSource source) {
		this.source = source;
		this.table = SQLUtil.unWrapSQLTableName(source.getExpr().toString()).toLowerCase();
		this.alias = source.getAlias() == null ? null : SQLUtil.unWrapSQLTableName(source.getAlias()).toLowerCase();
	}

	public SQLExprTableSource getTableSource() {
		return source;
	}

	public String getTable() {
		return table;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Whether a column's owner (null for none) names this table.
	 */
	public boolean isOwner(String owner) {
		return owner == null || owner.equals(alias) || owner.equals(table);
	}

	@Override
	public String toString() {
		return table;
	}
}
