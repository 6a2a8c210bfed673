/*
 * Gives XDB one parsed-SQL cache per tenant#account of the current request, creating each on first
 * request; entries stay in the map for the factory's life.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;

/**
 * One cache of parsed sharding SQL per tenant and account.
 */
public class TentantAccountShardingSQLCacheFactory implements TentantAccountAble, ShardingSQLCacheFactory {
    private final Map<String, ShardingSQLCache> map = new ConcurrentHashMap<>();

    @Override
    public ShardingSQLCache getShardingSQLCache() {
        // The key comes from the thread's RequestContextInfo, so the caller's context decides
        // which account's cache it gets.
        return map.computeIfAbsent(getTentantAccountKey(), k -> new ShardingSQLCache());
    }
}
