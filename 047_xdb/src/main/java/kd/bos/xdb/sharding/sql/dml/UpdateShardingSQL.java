package kd.bos.xdb.sharding.sql.dml;

import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * An UPDATE on a sharded table: its SQL with parameters and its parsed statement.
 */
public final class UpdateShardingSQL {
	private final SQLInfo sqlInfo;
	private final StatementInfo statementInfo;

	public UpdateShardingSQL(SQLInfo sqlInfo, StatementInfo statementInfo) {
		this.sqlInfo = sqlInfo;
		this.statementInfo = statementInfo;
	}

	public SQLInfo getSQLInfo() {
		return sqlInfo;
	}

	public StatementInfo getStatementInfo() {
		return statementInfo;
	}
}
