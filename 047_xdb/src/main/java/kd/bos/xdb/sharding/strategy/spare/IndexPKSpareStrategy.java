/*
 * Spare strategy keyed on the primary key field. It resolves shard indexes for all the given
 * values in one call to the index-PK store taken from the main strategy, using the original table
 * name and ignoring the filter types.
 */
package kd.bos.xdb.sharding.strategy.spare;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class IndexPKSpareStrategy extends SpareStrategy
{
	public IndexPKSpareStrategy(String pkField, AbstractShardingStrategy mainStrategy)
	{
		super(new String[]{pkField}, mainStrategy);
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values)
	{
		return indexPKStore.getOrQueryPKShardingIndex(MetricsCollector.getCurrent().actionMetric(),
                tableName.getOriginalName(), values);
	}

	@Override
	public boolean isSupportBatchShardingIndex()
	{
		return true;
	}

	@Override
	protected boolean isExplicitFilter(FilterType filterType)
	{
		return FilterTypeUtil.isExplicit(filterType);
	}
}
