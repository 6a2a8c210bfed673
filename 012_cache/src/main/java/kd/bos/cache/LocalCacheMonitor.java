/*
 * Reports and clears the local memory caches held in the map that CacheFactoryImpl registers while
 * loading. getCaches walks each region and each wrapper inside it, keeping those whose region or
 * key contains the filter text, ignoring case. clearCache finds one wrapper by the composite key
 * "region-type" and clears it. Both methods throw NullPointerException if registryCacheMap has not
 * run.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ehcache.EhcacheSessionlessCacheWrapper;
import kd.bos.cache.ehcache.LocalSessionCacheRegionManger;

/**
 * 内存缓存监控类
 * @see LocalMemoryCache
 */
public class LocalCacheMonitor {

    /**
     * sessionless本地缓存
     */
    private static Map<String, LocalMemoryCache> localSessionlessCaches;

    /**
     * Keeps the caller's map reference, so later changes to it stay visible.
     */
    protected static void registryCacheMap(Map<String, LocalMemoryCache> caches) {
        localSessionlessCaches = caches;
    }

    /**
     * 检索当前缓存信息
     * @return
     */
    public static List<LocalCacheMonitorInfo> getCaches(String cacheFilterkey) {
        List<LocalCacheMonitorInfo> monitorInfo = new ArrayList<>();
        // A null, empty or blank filter turns filtering off and every entry is reported.
        boolean isFilter = cacheFilterkey != null && cacheFilterkey.trim().length() > 0;
        localSessionlessCaches.forEach((region, regionCache) -> {
            boolean isRegionMatch = isFilter
                    ? region.toLowerCase().contains(cacheFilterkey.toLowerCase())
                    : true;
            LocalSessionCacheRegionManger cache = (LocalSessionCacheRegionManger) regionCache;
            Map<String, EhcacheSessionlessCacheWrapper> caches=cache.getCaches();
            caches.forEach((type, cacheWraper)->{
                boolean isTypeMatch = isFilter
                        ? type.toLowerCase().contains(cacheFilterkey.toLowerCase())
                        : true;
                // A match on either side is enough; e.g. filter "form" with region "bos" and key
                // "bos-formmeta" matches on the key.
                if (isRegionMatch || isTypeMatch) {
                    LocalCacheMonitorInfo cmonitor  = new LocalCacheMonitorInfo();
                    monitorInfo.add(cmonitor);
                    cmonitor.setRegion(region);
                    // Assumes the key is the region plus one separator character; "bos-formmeta"
                    // gives the type "formmeta".
                    cmonitor.setType(type.substring(region.length()+1));
                    cacheWraper.setStatics(cmonitor);
                }
            });

        });
        return monitorInfo;
    }

    public static void clearCache(String clearRegion, String clearType) {
        if (clearRegion == null || clearType == null) {
            return;
        }
        LocalSessionCacheRegionManger cache = (LocalSessionCacheRegionManger) localSessionlessCaches.get(clearRegion);
        if(cache == null) {
            return;
        }
        // Builds the same "region-type" key that getCaches strips back to the type.
        EhcacheSessionlessCacheWrapper cacheWraper = cache.getCaches().get(clearRegion+'-'+clearType);
        if(cacheWraper == null) {
            return;
        }
        cacheWraper.clear();
    }

}
