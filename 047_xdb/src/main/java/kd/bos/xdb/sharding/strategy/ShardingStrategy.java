package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;
import java.util.List;

import com.alibaba.druid.sql.ast.SQLExpr;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.sql.parser.TableInfo;

/**
 * Maps sharding field values of a configured table to sharding indexes (its physical tables).
 */
public interface ShardingStrategy {

	void initConfig(ShardingConfig config);

	ShardingConfig getConfig();

	/**
	 * All sharding tables: by the rule, or with onlyExists those in the database.
	 */
	String[] getAllShardingTables(boolean onlyExists);

	/**
	 * The indexes the values of the sharding fields (in field order) lead to under the filters.
	 */
	long[] shardingIndex(FilterType[] filterTypes, Object[] values);

	/**
	 * The sharding indexes (as table groups) a WHERE clause on the table can touch.
	 */
	ShardingGroupTable[] shardingGroups(TableInfo table, SQLExpr where, Object[] params) throws SQLException;

	boolean isSupportBatchShardingIndex();

	void clearCache();

	/**
	 * Makes sure the tables sharding needs (prototype, PK table) exist.
	 */
	void ensureTableInited();

	void onShardingDataMoved(List<ShardingDataMoveMeta> dmList);

	void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> dmList, boolean receivedEventCall);
}
