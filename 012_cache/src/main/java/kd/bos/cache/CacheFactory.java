package kd.bos.cache;

/**
 * 缓存工厂, 用于创建各种缓存对象
 * @see LocalMemoryCache
 * @see TempFileCache
 * @see DistributeSessionlessCache
 * @see FIFOCache
 */
public abstract class CacheFactory {

    /**
     * volatile is required by the double-checked locking below. Without it, a thread could see a
     * factory whose construction is not yet finished.
     */
    private static volatile CacheFactory commonCacheFactory = null;

    /**
     * 非SessionId的分布式缓存
     * 没特殊说明，只需要此类方法即可,此类获取的方法默认追踪（trace）
     * @return
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache();


    /**
     * 可设置是否开启trace的缓存对象
     *
     * @param trace 是否开启追踪
     * @return
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(boolean trace);

    /**
     * 按regionCacheName获取缓存实例，与其它业务类的进行隔离存储
     *
     * @param regionCacheName region名称
     * @return
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String regionCacheName);

    /**
     * 按regionCacheName获取缓存实例，与其它业务类的进行隔离存储
     * 可通过trace设置是否开启追踪
     *
     * @param regionCacheName region名称
     * @param trace           是否开启追踪
     * @return
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String regionCacheName, boolean trace);

    /**
     * 如果没有则createCache
     * @param region 必填 缓存实例命名空间
     * @param regionKey 缓存名字
     * @return
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String regionKey);

    /**
     * @param region
     * @param regionKey
     * @param cacheConfigInfo 对应缓存配置
     * @return
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String regionKey, CacheConfigInfo cacheConfigInfo);

    /**
     * 重新建立
     * @param region
     * @param regionKey
     * @param cacheConfigInfo
     * @return
     */
    public abstract LocalMemoryCache $createOrReplaceLocalMemoryCache(String region, String regionKey, CacheConfigInfo cacheConfigInfo);

    /**
     * 获取local memory cache
     * @param region
     * @param regionKey
     * @return
     */
    public abstract LocalMemoryCache $getLocalMemoryCache(String region, String regionKey);

    /**
     * 获取文件缓存
     *
     * @return
     */
    public abstract TempFileCache getTempFileCache();

    /**
     * 获取FIFO队列。队列实现Redis
     *
     * @return
     */
    public abstract FIFOCache getFIFOCache();

    /**
     * Built lazily, once per JVM, by CacheFactoryBuilder. The first caller pays the construction
     * cost, and every caller after that gets the same instance.
     */
    public static CacheFactory getCommonCacheFactory() {
        if (null == commonCacheFactory) {
            synchronized (CacheFactory.class) {
                // The second check inside the lock stops two threads that both passed the first
                // null check from each building a factory.
                if(null == commonCacheFactory) {
                    commonCacheFactory = new CacheFactoryBuilder().build();
                }
            }
        }
        return commonCacheFactory;
    }
}
