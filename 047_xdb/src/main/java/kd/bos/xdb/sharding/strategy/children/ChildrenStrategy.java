package kd.bos.xdb.sharding.strategy.children;

import java.sql.SQLException;
import java.util.Arrays;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * A child table (entries, languages, links) lives at the index of its main row: its join field
 * holds the main table's PK, which gives the index through the main strategy (when the PK is the
 * sharding field) or the PK index.
 */
public class ChildrenStrategy extends AbstractShardingStrategy {

	@Override
	protected void onInitConfig() {
	}

	@Override
	protected void initConfigAssignIndexPKStore() {
		// children share the PK index of their main table
	}

	private AbstractShardingStrategy root() {
		return (AbstractShardingStrategy) rootConfig(config).getShardingStrategy();
	}

	private boolean routesByMainPK() {
		MainTableConfig root = rootConfig(config);
		if (config.getLevel() != 2) {
			return false;
		}
		AbstractShardingStrategy rs = root();
		return rs.isIndexPK() || Arrays.asList(root.getShardingFields()).equals(Arrays.asList(rs.getPKField()));
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		AbstractShardingStrategy rs = root();
		MainTableConfig root = rootConfig(config);
		if (Arrays.asList(root.getShardingFields()).equals(Arrays.asList(rs.getPKField()))) {
			return rs.shardingIndex(filterTypes, values);
		}
		return rs.getIndexPKStore().getOrQueryPKShardingIndex(MetricsCollector.getCurrent().actionMetric(),
				root.getTable(), values);
	}

	@Override
	protected boolean isExplicitFilter(FilterType filterType) {
		return routesByMainPK() && FilterTypeUtil.isExplicit(filterType);
	}

	@Override
	protected boolean isUseEqCache() {
		return false;
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		if (onlyExists) {
			try {
				return XDBConfig.getTableManager().getShardingTable(config.getTable());
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		String[] rootTables = root().getAllShardingTables(false);
		String[] ret = new String[rootTables.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = tableName.getShardingTable(TableName.of(rootTables[i]).getShardingIndex());
		}
		return ret;
	}
}
