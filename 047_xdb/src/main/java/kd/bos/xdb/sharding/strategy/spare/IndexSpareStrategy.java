/*
 * Spare strategy that finds shard indexes for an indexed non-key field by querying the PK table
 * for the distinct findex values of rows that match the filter. shardingIndex builds parameterized
 * SQL from the first filter type and the number of values, and runs it inside a manage context. It
 * records a metrics span when metrics are enabled.
 */
package kd.bos.xdb.sharding.strategy.spare;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.SupportBatchLikeSharding;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.index.QueryByIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class IndexSpareStrategy extends SpareStrategy implements SupportBatchLikeSharding
{
	private final String indexField;

	public IndexSpareStrategy(String indexField, AbstractShardingStrategy mainStrategy)
	{
		super(new String[]{indexField}, mainStrategy);
		this.indexField = indexField;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values)
	{
		// Only the first filter type is read, and it applies to all the values.
		FilterType ft = filterTypes[0];

		StringBuilder sql = new StringBuilder(256)
				.append("SELECT DISTINCT(findex) FINDEX FROM ")
				.append(tableName.getPKTable()).append(" WHERE ").append(indexField).append(' ');
		if (values.length == 1)
		{
			// With a single value, range filters turn into their scalar forms, so in_range with
			// one value becomes eq.
			if (ft == FilterType.in_range)
			{
				ft = FilterType.eq;
			}
			else if (ft == FilterType.not_in_range)
			{
				ft = FilterType.not_eq;
			}
			sql.append(ft.getCP()).append(' ').append('?');
		}
		else
		{
			// With several values, eq turns into in_range, which puts (?,?) after the operator for
			// two values; any type other than a range or like is rejected.
			if (ft == FilterType.eq)
			{
				ft = FilterType.in_range;
			}
			else if (ft == FilterType.not_eq)
			{
				ft = FilterType.not_in_range;
			}
			if (ft != FilterType.in_range && ft != FilterType.not_in_range && ft != FilterType.like)
			{
				throw new IllegalArgumentException("Filter type can't use to multi-values: " + filterTypes[0]);
			}
			if (ft == FilterType.like)
			{
				// like is expanded into ORed clauses, e.g. three values give LIKE ? OR field LIKE
				// ? OR field LIKE ?.
				for (int i = 0; i < values.length; i++)
				{
					if (i > 0)
					{
						sql.append(" OR ").append(indexField).append(' ');
					}
					sql.append("LIKE ?");
				}
			}
			else
			{
				sql.append(ft.getCP()).append('(');
				for (int i = 0; i < values.length; i++)
				{
					if (i > 0)
					{
						sql.append(',');
					}
					sql.append('?');
				}
				sql.append(')');
			}
		}
		long[] indexies;
		try (XDBManageContext xm = XDB.get().withManageContext())
		{
			try (ResultSet rs = XDB.get().query(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), values))
			{
				List<Long> ret = new ArrayList<>(8);
				// Because of DISTINCT each index appears once, in whatever order the database
				// returns it.
				while (rs.next())
				{
					ret.add(rs.getLong(1));
				}
				indexies = ArrayUtil.toArray(ret);
			}
		}
		catch (SQLException e)
		{
			throw ExceptionUtil.wrap(e);
		}

		MetricsCollector mc = MetricsCollector.getCurrent();
        // The span is built only when action metrics are enabled.
        if (mc.isActionMetricEnabled())
        {
            mc.actionMetric().stat(new QueryByIndexSpan(tableName.getPKTable(), indexField, values, indexies));
        }

		return indexies;
	}

	@Override
	public boolean isSupportBatchShardingIndex()
	{
		return true;
	}

	@Override
	protected boolean isExplicitFilter(FilterType filterType)
	{
		// Every filter type except other counts as explicit here.
		return filterType != FilterType.other;
	}
}
