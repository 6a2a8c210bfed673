package kd.bos.eye.auth;

import java.io.IOException;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.util.JSONUtils;

/**
 * The eye's login sessions, by token, in the distributed cache (so every node knows them); a
 * session lives 30 minutes after its last use.
 */
public class SessionStore {
    private static final String PREFIX = "monitor_eye_session_";
    private static final int TIMEOUT_SECONDS = 30 * 60;
    private static final SessionStore INSTANCE = new SessionStore();

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    public static SessionStore get() {
        return INSTANCE;
    }

    public DistributeSessionlessCache getCache() {
        return cache;
    }

    public void store(String token, Map<String, String> info) {
        try {
            cache.put(PREFIX + token, JSONUtils.toString(info), TIMEOUT_SECONDS);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The session's data (touched), or null for an unknown or expired token.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> get(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        String json = cache.get(PREFIX + token);
        if (json == null) {
            return null;
        }
        cache.put(PREFIX + token, json, TIMEOUT_SECONDS);
        try {
            return JSONUtils.cast(json, Map.class);
        } catch (IOException e) {
            return null;
        }
    }

    public void remove(String token) {
        if (token != null && !token.isEmpty()) {
            cache.remove(PREFIX + token);
        }
    }
}
