package kd.bos.xdb.cache.global;

/**
 * Gives the SQL cache in force (e.g. one per tenant and account).
 */
public interface ShardingSQLCacheFactory {
	ShardingSQLCache getShardingSQLCache();
}
