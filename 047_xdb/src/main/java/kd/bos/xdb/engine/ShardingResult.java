/*
 * Carries the outcome of sharding one statement: the SQLInfo array of statements to run, the
 * parsed StatementInfo and the select feature. UNION queries form a singly linked chain through
 * unionNext, where each node holds its union type and the enclosing select statement. The three
 * factories pick the shape: noShardingResult leaves statement info and feature null,
 * shardingResult omits the union data, and shardingResultWithUnion fills everything.
 */
package kd.bos.xdb.engine;

import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

public class ShardingResult {
	private SQLInfo[] si;
	private StatementInfo stmtInfo;
	private final SelectFeature selectFeature;
	private final SQLSelectStatement parentStmt;
	private final UnionType unionType;
	private final ShardingResult unionNext;

	public static ShardingResult noShardingResult(SQLInfo[] si) {
		return new ShardingResult(si, null, null);
	}

	public static ShardingResult shardingResult(SQLInfo[] si, StatementInfo stmtInfo,
			SelectFeature selectFeature) {
		return new ShardingResult(si, stmtInfo, selectFeature);
	}

	public static ShardingResult shardingResultWithUnion(SQLInfo[] si, StatementInfo stmtInfo,
			UnionType unionType, ShardingResult unionNext, SQLSelectStatement parentStmt,
			SelectFeature selectFeature) {
		return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
	}

	private ShardingResult(SQLInfo[] si, StatementInfo stmtInfo, SelectFeature selectFeature) {
		this(si, stmtInfo, null, null, null, selectFeature);
	}

	private ShardingResult(SQLInfo[] si, StatementInfo stmtInfo, UnionType type, ShardingResult next,
			SQLSelectStatement parentStmt, SelectFeature selectFeature) {
		this.si = si;
		this.stmtInfo = stmtInfo;
		this.unionType = type;
		this.unionNext = next;
		this.parentStmt = parentStmt;
		this.selectFeature = selectFeature;
	}
	/**
	 * Builds a copy whose SQLInfo entries reuse each SQL text bound to params. The statement info,
	 * feature, parent statement and union link are shared, so the next node in the chain is not
	 * rebound.
	 */
	ShardingResult shareShardingResult(Object[] params) {
		SQLInfo[] si = new SQLInfo[this.si.length];
		for (int i=0; i<si.length; i++) {
			si[i] = new SQLInfo(this.si[i].getSql(), params, true);
		}
		return new ShardingResult(si, this.stmtInfo, this.unionType, this.unionNext, this.parentStmt, this.selectFeature);
	}

	public SQLInfo[] getSQLInfos() {
		return this.si;
	}

	public StatementInfo getStatementInfo() {
		return this.stmtInfo;
	}

	/**
	 * Only the next link decides this; the union type is not checked.
	 */
	public boolean withUnion() {
		return unionNext != null;
	}

	public UnionType getUnionType() {
		return this.unionType;
	}

	public ShardingResult getUnionShardingResult() {
		return this.unionNext;
	}

	public SQLSelectStatement getParentStmt() {
		return this.parentStmt;
	}

	public SelectFeature getSelectFeature() {
		return this.selectFeature;
	}
}
