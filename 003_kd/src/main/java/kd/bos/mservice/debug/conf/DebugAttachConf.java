package kd.bos.mservice.debug.conf;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Which server a script debug session is attached to, so that every node routes the session's
 * calls to that server: kept in the distributed cache (region {@code debug}) under
 * {@code debug_attach_<debugId>}, for as long as a debug lock is held at most (ten minutes).
 */
public class DebugAttachConf {
    private static final DebugAttachConf instance = new DebugAttachConf();
    private static final String KEY_PREFIX = "debug_attach_";
    private static final int TIMEOUT_SECONDS = 600;

    public static DebugAttachConf get() {
        return instance;
    }

    private DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("debug");
    }

    /**
     * The server id the session is attached to, or null.
     */
    public String getRouteKey(String debugId) {
        return cache().get(KEY_PREFIX + debugId);
    }

    public void attach(String debugId, String routeKey) {
        cache().put(KEY_PREFIX + debugId, routeKey, TIMEOUT_SECONDS);
    }

    public void detachByDebugId(String debugId) {
        cache().remove(KEY_PREFIX + debugId);
    }
}
