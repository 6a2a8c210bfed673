/*
 * Turns the numeric values of sharding-field filters into one sharding table index by summing them
 * as longs and reducing any sum above 999999 with HashCodeUtil.getHashMod. With several sharding
 * fields, or when the context asks for an index to be generated, that index is returned as it is;
 * otherwise it is matched against the table's existing sharding tables by the first filter type.
 */
package kd.bos.xdb.sharding.strategy.value;

import java.sql.SQLException;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * 简单转换分表对应索引
 */
@Deprecated
public class LongValueStrategy extends AbstractShardingStrategy {
	private static final int MAX_SHARDING_INDEX = 999999;

	@Override
    protected void onInitConfig() {

    }

	@Override
	public boolean notValueExcludeSharding() {
		return singleShardingField;
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		try {
			return XDBConfig.getTableManager().getShardingTable(config.getTable());
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {

		long index = 0;
		for (Object value : values) {
        	// Each value must be a Number; for example, values 3 and 5 give index 8, which is
        	// under the cap and stays unchanged.
        	index += ((Number) value).longValue();
		}

		if (index > MAX_SHARDING_INDEX) {
			index = HashCodeUtil.getHashMod(index, MAX_SHARDING_INDEX);
		}

		if (ShardingContext.get().shouldGenShardingIndex() || !singleShardingField) {
			return new long[] { index };
		}

		return FilterTypeUtil.filterShardingTable(getAllShardingTablesUseHintContext(true), filterTypes[0], index, false);
	}

	@Override
	protected boolean isExplicitFilter(FilterType filterType) {
		if (singleShardingField) {
			return FilterTypeUtil.isRange(filterType);
		}
        return FilterTypeUtil.isExplicit(filterType);
	}
}
