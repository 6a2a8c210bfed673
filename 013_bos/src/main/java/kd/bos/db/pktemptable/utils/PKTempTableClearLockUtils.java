/*
 * Coordinates temp-table clearing across instances through a distributed cache entry used as a
 * lease. The entry is keyed per tenant, account and route. Its value is the holder's instance id,
 * and it expires after the given timeout unless refreshed. tryLock claims or confirms ownership,
 * and refreshLock extends the lease only for the current owner.
 */
package kd.bos.db.pktemptable.utils;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PKTempTableClearLockUtils {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableClearLockUtils.class);
    private static final String KEY_PREFIX  = "PKTempTableClearLock_";
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("PKTempTableClearLockService");
    private PKTempTableClearLockUtils() {
    }

    /**
     * Returns true when the entry is absent and this instance's putIfAbsent wins, or when the
     * entry already holds this instance's id. Returns false when another instance holds it or the
     * cache call fails.
     */
    public static boolean tryLock(RequestContextInfo rc, DBRoute route, int timeoutMillis) {
        try{
            String key = getKey(rc, route);
            String value = cache.get(key);
            String instanceId = Instance.getInstanceId();
            if (value == null) {
                // Of instances finding the key free at once, only the one whose write takes it holds it.
                return cache.putIfAbsent(key, instanceId, timeoutMillis, TimeUnit.MILLISECONDS);
            }
            // Re-entry by the owner succeeds, but this path does not extend the expiry;
            // refreshLock does that.
            return value.equals(instanceId);
        }catch (Exception ex) {
            // Cache failures are logged and reported as not holding the lock, so callers skip the
            // guarded work.
            log.warn("Contain lock fail,msg: {}", ex.getMessage(), ex);
            return false;
        }
    }


    /**
     * Calls tryLock first, so the expiry is only extended by the current owner, or by an instance
     * that has just taken a free lock.
     */
    public static void refreshLock(RequestContextInfo rc, DBRoute route, int timeoutMillis){
        if (tryLock(rc, route, timeoutMillis)) {
            try {
                cache.expireAfter(getKey(rc, route), timeoutMillis, TimeUnit.MILLISECONDS);
            }catch (Exception ex) {
                log.warn("Refresh lock fail,msg: {}", ex.getMessage(), ex);
            }
        }
    }

    private static String getKey(RequestContextInfo rc ,DBRoute route) {
        // For tenant t1, account a1 and route key r1, the key is "PKTempTableClearLock_t1#a1#r1".
        String key = rc.getTenantId() + '#' + rc.getAccountId() + '#' + route.getRouteKey();
        return KEY_PREFIX + key;
    }
}
