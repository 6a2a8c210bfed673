package kd.bos.cache.ehcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;

/**
 * A region of local caches: the caches of its types, each named "region-type". Used as a
 * LocalMemoryCache itself, the region reads and writes its "default" type.
 */
public abstract class LocalSessionCacheRegionManger implements LocalMemoryCache {

	private static final String DEFAULT_TYPE = "default";

	protected final String region;

	private final Map<String, EhcacheSessionlessCacheWrapper> caches = new ConcurrentHashMap<>();

	protected LocalSessionCacheRegionManger(String region) {
		this.region = region;
	}

	/**
	 * Makes the cache of a name under the given settings.
	 */
	protected abstract EhcacheSessionlessCacheWrapper createCache(String name, CacheConfigInfo config);

	/**
	 * Drops the cache of a name.
	 */
	protected abstract void destroyCache(String name);

	private String name(String type) {
		return region + '-' + type;
	}

	public LocalMemoryCache getOrCreateCache(String type) {
		return getOrCreateCache(type, new CacheConfigInfo());
	}

	/**
	 * The settings count only when the cache is made; an existing cache keeps its own.
	 */
	public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo config) {
		return caches.computeIfAbsent(name(type), name -> createCache(name, config));
	}

	/**
	 * A new, empty cache under the settings, in place of the existing one.
	 */
	public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo config) {
		return caches.compute(name(type), (name, old) -> {
			if (old != null) {
				destroyCache(name);
			}
			return createCache(name, config);
		});
	}

	public LocalMemoryCache getCache(String type) {
		return caches.get(name(type));
	}

	public Map<String, EhcacheSessionlessCacheWrapper> getCaches() {
		return caches;
	}

	@Override
	public void put(String key, Object value) {
		getOrCreateCache(DEFAULT_TYPE).put(key, value);
	}

	@Override
	public Object get(String key) {
		return getOrCreateCache(DEFAULT_TYPE).get(key);
	}

	@Override
	public boolean contains(String key) {
		return getOrCreateCache(DEFAULT_TYPE).contains(key);
	}

	@Override
	public void remove(String key) {
		getOrCreateCache(DEFAULT_TYPE).remove(key);
	}

	@Override
	public void clear() {
		caches.values().forEach(EhcacheSessionlessCacheWrapper::clear);
	}
}
