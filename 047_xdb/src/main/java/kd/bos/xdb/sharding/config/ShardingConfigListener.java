package kd.bos.xdb.sharding.config;

/**
 * Told when sharding configs are added to or removed from a provider.
 */
public interface ShardingConfigListener {
	void onAdded(ShardingConfig... configs);

	void onRemoved(ShardingConfig... configs);
}
