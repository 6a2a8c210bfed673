/*
 * Deprecated sharding strategy that assigns each value to the shard given by its hash modulo mod
 * and names one table per index. onInitConfig builds the array of table names from the configured
 * table. getAllShardingTables returns that array, or the tables the table manager reports when
 * onlyExists is set.
 */
package kd.bos.xdb.sharding.strategy.number;

import java.sql.SQLException;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.HashCodeUtil;

@Deprecated
public class PKModStrategy extends AbstractShardingStrategy
{
	private final int mod;

	private String[] shardingTables;

	public PKModStrategy(int mod)
	{
		if (mod <= 1)
		{
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "ModHashStrategy_0", "mod必须>1."));
		}
		this.mod = mod;
	}

	@Override
	protected void onInitConfig()
	{
		String originalTable = config.getTable();
		shardingTables = new String[mod];

		TableName tn = TableName.of(originalTable);
		for (int i = 0; i < mod; i++)
		{
			shardingTables[i] = tn.getShardingTable(i);
		}
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values)
	{
		long[] vs = new long[values.length];
		for (int i = 0; i < values.length; i++)
		{
			// The result holds one index per input value, in input order; e.g. with mod 4, a hash
			// of 10 gives shard 2.
			vs[i] = HashCodeUtil.getHashCodeSingle(values[i]) % mod;
		}
		return vs;
	}

	@Override
	protected boolean isExplicitFilter(FilterType filterType)
	{
		return FilterTypeUtil.isExplicit(filterType);
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists)
	{
		if (onlyExists)
		{
			try
			{
				return XDBConfig.getTableManager().getShardingTable(config.getTable());
			}
			catch (SQLException e)
			{
				throw ExceptionUtil.wrap(e);
			}
		}
		// This stays null until onInitConfig has run.
		return shardingTables;
	}
}
