package kd.bos.xdb.sharding.sql.dml.update;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

/**
 * Moves a row whose sharding fields change, with its child rows, to the index of the new values:
 * copies parents first, then deletes children first from the old index.
 */
public final class ShardingDataMover {
	private final MainTableConfig config;
	private final AbstractShardingStrategy strategy;
	private final List<ShardingConfig> group;
	private final List<ShardingDataMoveMeta> moved = new ArrayList<>();

	public ShardingDataMover(MainTableConfig config) {
		this.config = config;
		this.strategy = (AbstractShardingStrategy) config.getShardingStrategy();
		this.group = XDBConfig.getShardingConfigProvider().getConfigs(config.getTable());
	}

	/**
	 * Moves the row when the new values lead to another index; tells whether it moved.
	 */
	public boolean moveRow(Object pk, Object[] oldValues, Object[] newValues) {
		FilterType[] fts = FilterTypeUtil.getEqFilterTypes(oldValues.length);
		long from;
		long to;
		try (ShardingContext ctx = ShardingContext.create()) {
			ctx.setStatementType(StatementType.insert);
			from = strategy.shardingIndex(fts, oldValues.clone())[0];
			to = strategy.shardingIndex(fts, newValues.clone())[0];
		}
		if (from == to) {
			return false;
		}
		try (Cache cc = CacheContext.get().createMoveShardingDataTempCache();
				XDBManageContext xm = XDB.get().withManageContext()) {
			TableManager tm = XDBConfig.getTableManager();
			for (ShardingConfig c : group) {
				c.getShardingStrategy().ensureTableInited();
				TableName tn = TableName.of(c.getTable());
				if (!tm.existTable(tn.getShardingTable(to))) {
					tm.createShardingTable(c.getTable(), to);
				}
				XDB.get().update(NoShardingHint.genNoShardingSQL("insert into " + tn.getShardingTable(to) + " select * from "
						+ tn.getShardingTable(from) + " where " + rowsOf(c, from)), pk);
			}
			for (int i = group.size() - 1; i >= 0; i--) {
				ShardingConfig c = group.get(i);
				XDB.get().update(NoShardingHint.genNoShardingSQL("delete from " + TableName.of(c.getTable()).getShardingTable(from)
						+ " where " + rowsOf(c, from)), pk);
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
		moved.add(new ShardingDataMoveMeta(pk, from, to));
		return true;
	}

	/**
	 * The condition selecting the moved row's rows of a group table at the index (one parameter:
	 * the main PK).
	 */
	private String rowsOf(ShardingConfig c, long index) {
		if (c instanceof ChildrenTableConfig) {
			ChildrenTableConfig cc = (ChildrenTableConfig) c;
			ShardingConfig p = cc.getParent();
			return cc.getJoinField() + " in (select " + cc.getParentField() + " from "
					+ TableName.of(p.getTable()).getShardingTable(index) + " where " + rowsOf(p, index) + ')';
		}
		return strategy.getPKField() + "=?";
	}

	/**
	 * Points the moved PKs at their new index here and tells the other nodes.
	 */
	public void onShardingDataMoved() {
		if (!moved.isEmpty()) {
			strategy.onShardingDataMoved(moved);
			strategy.onShardingDataMoveCommitted(moved, false);
		}
	}

	public MainTableConfig getConfig() {
		return config;
	}
}
