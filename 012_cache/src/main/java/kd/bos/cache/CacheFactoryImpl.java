/*
 * Builds and hands out the cache objects behind the CacheFactory contract. Each instance makes its
 * own shared Redis sessionless cache, Redis sessionable cache and Ehcache sessionable cache, while
 * the per-region local memory caches, the named Redis caches and the temp file cache sit in static
 * fields shared by all instances. Local memory calls first fetch or lazily create a region entry,
 * then cast it to LocalSessionCacheRegionManger to reach the cache for a key. The temp file cache
 * type comes from a system property and is loaded by reflection.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import kd.bos.cache.ehcache.EhcacheSessionableCache;
import kd.bos.cache.ehcache.EhcacheSessionlessCache;
import kd.bos.cache.ehcache.LocalSessionCacheRegionManger;
import kd.bos.cache.fifo.RedisFIFOCache;
import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.cache.redis.RedisSessionlessNoTraceCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.log4j.Logger;

/**
 * 缓存工厂实现
 */
public class CacheFactoryImpl extends CacheFactory {

    private Logger logger = Logger.getLogger(CacheFactoryImpl.class);
    private LocalSessionableCache localSessionableCache;
    private DistributeSessionlessCache distributeSessionlessCache;
    private DistributeSessionableCache distributeSessionableCache;
    /**
     * 按region存放的本地缓存
     */
    private static Map<String, LocalMemoryCache> localSessionlessCaches;
    /**
     * Named Redis caches keyed by region name, filled lazily by
     * getDistributeSessionlessCache(String) and kept for the life of the class.
     */
    private static Map<String, RedisSessionlessCache> distributeSessionlessCaches;
    /**
     * Records the property value used for the last successful temp file cache build;
     * getTempFileCache compares against it to decide whether to rebuild.
     */
    private static String preTempFileCacheName;
    private static TempFileCache tempFileCacheInstance;

    static {
        localSessionlessCaches = new ConcurrentHashMap<>();
        // Passes the map object itself, so LocalCacheMonitor also sees regions added later.
        LocalCacheMonitor.registryCacheMap(localSessionlessCaches);

        distributeSessionlessCaches = new ConcurrentHashMap<>();
        preTempFileCacheName = "";
        // Runs at class load, so a failed build here surfaces as a class initialization error.
        tempFileCacheInstance = createTempFileCache();
    }

    /**
     * Caches made here belong to this instance, unlike the static region maps shared across
     * instances.
     */
    public CacheFactoryImpl() {
        localSessionableCache = createLocalSessionableCache();
        distributeSessionlessCache = createDistributeSessionlessCache();
        distributeSessionableCache = createDistributeSessionableCache();
    }

    private DistributeSessionlessCache createDistributeSessionlessCache() {
        RedisSessionlessCache cache = new RedisSessionlessCache(null);
        return cache;
    }

    private DistributeSessionableCache createDistributeSessionableCache() {
        RedisSessionableCache cache = new RedisSessionableCache();
        return cache;
    }

    private LocalMemoryCache createLocalSessionlessCache(String region) {
        EhcacheSessionlessCache cache = new EhcacheSessionlessCache(region);
        return cache;
    }

    private LocalSessionableCache createLocalSessionableCache() {
        EhcacheSessionableCache cache = new EhcacheSessionableCache();
        return cache;
    }

    public LocalSessionableCache getLocalSessionableCache() {
        return localSessionableCache;
    }

    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeSessionlessCache;
    }


    public DistributeSessionableCache getDistributeSessionableCache() {
        return distributeSessionableCache;
    }

    /**
     * 作用于session失效,清理sessionid关联缓存，但不作用于分布式缓存
     *
     * @param session
     */
    public void sessionDestroyed(HttpSession session) {
        try {
            getLocalSessionableCache().remove(session.getId());
            logger.info("remove local session cache:" + session.getId());
        } catch (Exception t) {
            logger.error(t.getMessage(), t);
        }

    }

    @Override
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String regionKey) {
        // Relies on every region entry being a LocalSessionCacheRegionManger; another type would
        // throw ClassCastException here.
        LocalMemoryCache cache = _$getLocalSessionlessCache(region);
        return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(regionKey);
    }

    @Override
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String regionKey, CacheConfigInfo cacheConfigInfo) {
        LocalMemoryCache cache = _$getLocalSessionlessCache(region);
        return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(regionKey, cacheConfigInfo);
    }

    @Override
    public LocalMemoryCache $createOrReplaceLocalMemoryCache(String region, String regionKey, CacheConfigInfo cacheConfigInfo) {
        LocalMemoryCache cache = _$getLocalSessionlessCache(region);
        // Unlike getOrCreateCache, this asks the region manager to build a new cache for the key
        // even if one exists.
        return ((LocalSessionCacheRegionManger) cache).createOrReplaceCache(regionKey, cacheConfigInfo);
    }

    /**
     * 内部获取local memory map
     *
     * @param region
     * @return
     */
    private LocalMemoryCache _$getLocalSessionlessCache(String region) {
        // Rejected up front because ConcurrentHashMap would throw NullPointerException on a null
        // key.
        if (null == region) {
            throw new KDException(BosErrorCode.nullError, new Object[]{"local memory cache`s region cann`t been null"});
        }
        // computeIfAbsent is atomic per key, so concurrent callers for the same region get one
        // shared instance.
        LocalMemoryCache cache = localSessionlessCaches.computeIfAbsent(region, k -> createLocalSessionlessCache(region));
        return cache;
    }


    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String regionCacheName) {
        // A null name cannot be a map key, so it falls back to the instance built in the
        // constructor.
        if (regionCacheName == null) {
            return distributeSessionlessCache;
        }

        // Lock-free read first; on a miss the check repeats under the lock so two threads asking
        // for "order" at once create a single RedisSessionlessCache.
        RedisSessionlessCache cache = distributeSessionlessCaches.get(regionCacheName);
        if (cache == null) {
            synchronized (distributeSessionlessCaches) {
                cache = distributeSessionlessCaches.get(regionCacheName);
                if (cache == null) {
                    cache = new RedisSessionlessCache(regionCacheName);
                    distributeSessionlessCaches.put(regionCacheName, cache);
                }
            }
        }
        return cache;
    }

    @Override
    public TempFileCache getTempFileCache() {
        String tempCacheType = System.getProperty("tempfile.cachetype", "redis");
        // When the property equals the type last built, the instance last built is returned.
        // Otherwise a new instance is built on this call and kept for later calls.
        if (preTempFileCacheName.equals(tempCacheType)) {
            return tempFileCacheInstance;
        }
        // createTempFileCache rereads the property and updates preTempFileCacheName; e.g.
        // switching from "redis" to "disk" builds a disk cache once, and later calls reuse it.
        tempFileCacheInstance = createTempFileCache();
        return tempFileCacheInstance;
    }

    private static TempFileCache createTempFileCache() {
        // Matching is case-insensitive and any other value falls back to Redis; e.g. "foo" yields
        // the Redis class while "foo" is stored as the last name.
        String className = "kd.bos.cache.tempfile.RedisTempFileCache";
        String tempCacheType = System.getProperty("tempfile.cachetype", "redis");
        if ("disk".equalsIgnoreCase(tempCacheType)) {
            className = "kd.bos.cache.tempfile.DiskTempFileCache";
        } else if ("splitRedis".equalsIgnoreCase(tempCacheType)) {
            className = "kd.bos.cache.tempfile.SplitRedisTempFileCache";
        }
        try {
            // The name is recorded only after the instance is created, so a failed load leaves the
            // previous name and the next call tries again.
            TempFileCache tempFileCache = (TempFileCache) Class.forName(className).newInstance();
            preTempFileCacheName = tempCacheType;
            return tempFileCache;
        } catch (Exception t) {
            throw new KDException(BosErrorCode.bOSNotImplemented, className, t);
        }
    }

    @Override
    public FIFOCache getFIFOCache() {
        // A new object is returned on every call; nothing is kept.
        return new RedisFIFOCache();
    }


    /**
     * 可通过参数,设置是否启用trace追踪
     *
     * @param trace
     * @return
     */
    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(boolean trace) {
        // With trace the shared default instance is returned; without it a new no-trace object is
        // made per call.
        if (trace) {
            return getDistributeSessionlessCache();
        } else {
            return new RedisSessionlessNoTraceCache(null);
        }
    }

    /**
     * 可通过trace设置是否开启追踪
     *
     * @param regionCacheName
     * @param trace
     * @return
     */
    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String regionCacheName, boolean trace) {
        // The trace path maps a null name to the default instance, while the no-trace path passes
        // null straight to the constructor.
        if (trace) {
            return getDistributeSessionlessCache(regionCacheName);
        } else {
            return new RedisSessionlessNoTraceCache(regionCacheName);
        }
    }


    /**
     * 局部内存缓存，可通过region进行隔离
     * @param region
     * @param regionKey
     * @return
     */
    @Override
    public LocalMemoryCache $getLocalMemoryCache(String region, String regionKey) {
        // The region entry is still created if absent; only the key lookup is left to the region
        // manager's getCache.
        LocalMemoryCache cache = _$getLocalSessionlessCache(region);
        return ((LocalSessionCacheRegionManger) cache).getCache(regionKey);
    }
}
