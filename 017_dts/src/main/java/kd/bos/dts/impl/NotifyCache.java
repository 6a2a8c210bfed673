package kd.bos.dts.impl;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * Flags shared by the cluster's nodes through the distributed cache (region dts), per account: a
 * node that changes a mapping removes the flag, and every node reloads when it finds it gone.
 */
public class NotifyCache {
    private static final NotifyCache instance = new NotifyCache();

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("dts");

    public static NotifyCache get() {
        return instance;
    }

    private String key(String key) {
        return "dts_notify_" + RequestContext.get().getAccountId() + "_" + key;
    }

    public void put(String key, String value) {
        cache.put(key(key), value);
    }

    public boolean contains(String key) {
        return cache.contains(key(key));
    }

    public void remove(String key) {
        cache.remove(key(key));
    }
}
