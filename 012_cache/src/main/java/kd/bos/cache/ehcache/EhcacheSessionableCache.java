/*
 * Keeps per-session values in one Ehcache cache keyed by session id, with each entry a
 * ConcurrentHashMap from key to value. put makes a session's map on first use, get reads through
 * it, and remove drops the whole session at once.
 */
package kd.bos.cache.ehcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalSessionableCache;

import org.ehcache.Cache;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * The local per-session values, in one Ehcache cache of at most 10000 sessions, each session's
 * values in a map of their own.
 */
public class EhcacheSessionableCache implements LocalSessionableCache {

	private static final String NAME = "localSessionableCache";

	private final Cache<String, Map> cache;

	public EhcacheSessionableCache() {
		// Reuses the cache if another instance already made it, because createCache refuses an
		// alias that is already taken.
		Cache<String, Map> existing = EhcacheFactory.getCacheManager().getCache(NAME, String.class, Map.class);
		cache = existing != null ? existing : EhcacheFactory.getCacheManager().createCache(NAME,
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Map.class, ResourcePoolsBuilder.heap(10000)));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void put(String sessionId, String key, Object value) {
		Map<String, Object> values = cache.get(sessionId);
		if (values == null) {
			Map<String, Object> fresh = new ConcurrentHashMap<>();
			// putIfAbsent settles two first puts for the same session: the loser adopts the
			// winner's map, so neither value is lost.
			values = cache.putIfAbsent(sessionId, fresh);
			values = values == null ? fresh : values;
		}
		values.put(key, value);
	}

	@Override
	public Object get(String sessionId, String key) {
		Map<?, ?> values = cache.get(sessionId);
		// A session with no map, either never written or evicted beyond the 10000 limit, reads as
		// null for every key.
		return values == null ? null : values.get(key);
	}

	@Override
	public void remove(String sessionId) {
		cache.remove(sessionId);
	}
}
