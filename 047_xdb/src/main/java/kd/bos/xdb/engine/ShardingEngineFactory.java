/*
 * Keeps one process-wide ShardingEngine, plus a swappable SQL cache factory and config provider in
 * volatile statics that the engine reads through the getters on each call. The static block
 * installs one shared cache and the default provider. Each provider installed through setScp gets
 * a listener that clears the SQL cache when configs are added or removed, so cached 'not sharded'
 * results do not outlive a config change.
 */
package kd.bos.xdb.engine;

import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * Holds the sharding engine with its config provider and SQL cache.
 */
public final class ShardingEngineFactory {
	private static final ShardingEngine engine = new ShardingEngine();
	private static volatile ShardingSQLCacheFactory ssf;
	private static volatile ShardingConfigProvider scp;

	static {
		ShardingSQLCache cache = new ShardingSQLCache();
		ssf = () -> cache;
		setScp(new DefaultShardingConfigProvider());
	}

	private ShardingEngineFactory() {
	}

	public static ShardingEngine get() {
		return engine;
	}

	/**
	 * A null argument keeps the current one.
	 */
	public static void setup(ShardingSQLCacheFactory ssf, ShardingConfigProvider scp) {
		if (ssf != null) {
			ShardingEngineFactory.ssf = ssf;
		}
		if (scp != null) {
			setScp(scp);
		}
	}

	private static void setScp(ShardingConfigProvider p) {
		scp = p;
		// The listener clears whatever cache getShardingSQLCache returns when the event fires, not
		// the cache in force when the listener was added.
		p.addShardingConfigListener(new kd.bos.xdb.sharding.config.ShardingConfigListener() {
			@Override
			public void onAdded(kd.bos.xdb.sharding.config.ShardingConfig... configs) {
				getShardingSQLCache().clear();
			}

			@Override
			public void onRemoved(kd.bos.xdb.sharding.config.ShardingConfig... configs) {
				getShardingSQLCache().clear();
			}
		});
	}

	public static ShardingSQLCache getShardingSQLCache() {
		return ssf.getShardingSQLCache();
	}

	public static ShardingConfigProvider getShardingConfigProvider() {
		return scp;
	}
}
