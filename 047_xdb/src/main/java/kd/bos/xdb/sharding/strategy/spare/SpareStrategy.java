/*
 * Base for strategies that shard on a non-key field while sharing a main strategy's tables and
 * index-PK store. The constructor copies the main strategy's index-PK flag, derives a config from
 * the main config and initializes with it. Physical tables are delegated to the main strategy, and
 * the cache, data-move and nested-spare hooks do nothing.
 */
package kd.bos.xdb.sharding.strategy.spare;

import java.util.Collections;
import java.util.List;

import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

/**
 * 用于普通（非分表键）字段分表
 */
public abstract class SpareStrategy extends AbstractShardingStrategy
{
	protected final AbstractShardingStrategy mainStrategy;

	private final String[] shardingFields;

	public SpareStrategy(String[] shardingFields, AbstractShardingStrategy mainStrategy)
	{
		this.shardingFields = shardingFields;
		this.mainStrategy = mainStrategy;
		// copyMainConfig below reads both fields, so they are assigned first.
		setIndexPK(mainStrategy.isIndexPK());

		// copy cfg
		initConfig(copyMainConfig());
	}

	@Override
	protected void initConfigAssignIndexPKStore()
	{
		indexPKStore = mainStrategy.getIndexPKStore();
		indexPKStore.initCacheSize(config.getTable());
	}

	private ShardingConfig copyMainConfig()
	{
		ShardingConfig oldConfig = mainStrategy.getConfig();
		ShardingConfig config;
		if (oldConfig instanceof MainTableConfig)
		{
			final FieldDefine[] shardingFieldDefines = new FieldDefine[shardingFields.length];
			int i = 0;
			for (String shardingField : shardingFields)
			{
				// A field with no define in the main config defaults to LONG on the same table.
				FieldDefine def = oldConfig.getOptions().getShardingFieldDefines(shardingField);
				if (def == null)
				{
					def = new FieldDefine(oldConfig.getTable(), shardingField, FieldType.LONG);
				}
				shardingFieldDefines[i++] = def;
			}
			// The copy is built with this strategy passed in, keeping the main config's data-row
			// range and index defines.
			config = ShardingConfig.table(oldConfig.getName(), oldConfig.getTable(),
                    shardingFieldDefines, this, oldConfig.getOptions().getDataRowsRange(),
                    oldConfig.getOptions().getIndexDefines());
		}
		else
		{
			// Any config that is not a MainTableConfig is cast here, so a type other than
			// ChildrenTableConfig throws ClassCastException; child configs keep their join field,
			// parent field and parent.
			ChildrenTableConfig oldChildrenConfig = (ChildrenTableConfig) oldConfig;
			config = ShardingConfig.childrenTable(oldConfig.getName(), oldConfig.getTable(),
                    oldChildrenConfig.getJoinField(), oldChildrenConfig.getParentField(), oldChildrenConfig.getParent());
		}

		config.setIndexPK(mainStrategy.isIndexPK());
		return config;
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists)
	{
		return mainStrategy.getAllShardingTables(onlyExists);
	}

	@Override
	protected void onInitConfig()
	{
	}

	@Override
	public void clearCache()
	{
	}

	@Override
	protected List<SpareStrategy> createSpareStrategies()
	{
		// A spare strategy never owns further spares.
		return Collections.emptyList();
	}

	@Override
	protected boolean isUseEqCache()
	{
		return false;
	}

	@Override
	public void onShardingDataMoved(List<ShardingDataMoveMeta> dmList)
	{
	}

	@Override
	public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> dmList, boolean receivedEventCall)
	{
	}
}
