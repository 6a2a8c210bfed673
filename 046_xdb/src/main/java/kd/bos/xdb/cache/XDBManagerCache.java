/*
 * Thin wrapper over a Redis store for XDB manager data: `set` and `inc` delegate straight to an
 * `AccountRedisStore` whose keys carry the fixed prefix `"XDBManager#"`. `get()` builds a new
 * instance, and so a new store, on every call, so callers share nothing but Redis itself.
 */
package kd.bos.xdb.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.xdb.eventbus.redis.AccountRedisStore;
import kd.bos.xdb.eventbus.redis.RedisStore;

/** 
 * XDB Manager Cache Redis 数据
 * */
public class XDBManagerCache {
    /**
     * The default lifetime is two days in seconds (2 × 86400 = 172800), narrowed to `int`. The
     * overloads that take `expire` or `timeout` pass their own value instead.
     */
    private final RedisStore store = new AccountRedisStore("XDBManager#", (int) TimeUnit.DAYS.toSeconds(2));
    
    public static XDBManagerCache get() {
        return new XDBManagerCache();
    }
    
    private XDBManagerCache() {
    }
    
    public <T> void set(String key, T value) {
        store.set(key, value);
    }
    
    public <T> void set(String key, T value, int expire) {
        store.set(key, value, expire);
    }
    
    public long inc(String key, long inc) {
        return store.inc(key, inc);
    }
    
    public long inc(String key, long inc, int timeout) {
        return store.inc(key, inc, timeout);
    }
}
