package kd.bos.cache.ehcache;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalCacheMonitorInfo;
import kd.bos.cache.LocalMemoryCache;

import org.ehcache.Cache;

/**
 * One local cache of a region (Ehcache alias "region-type"), counting its hits and misses for the
 * monitor. A null value removes the key.
 */
public class EhcacheSessionlessCacheWrapper implements LocalMemoryCache {

	private final Cache<String, Object> cache;
	private final CacheConfigInfo config;
	private final AtomicLong hits = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();

	public EhcacheSessionlessCacheWrapper(Cache<String, Object> cache, CacheConfigInfo config) {
		this.cache = cache;
		this.config = config;
	}

	@Override
	public void put(String key, Object value) {
		if (value == null) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}

	@Override
	public Object get(String key) {
		Object value = cache.get(key);
		(value == null ? misses : hits).incrementAndGet();
		return value;
	}

	@Override
	public boolean contains(String key) {
		return cache.containsKey(key);
	}

	@Override
	public void remove(String key) {
		cache.remove(key);
	}

	@Override
	public void clear() {
		cache.clear();
	}

	/**
	 * Fills the monitor's figures of this cache.
	 */
	public void setStatics(LocalCacheMonitorInfo info) {
		long size = 0;
		for (Cache.Entry<String, Object> ignored : cache) {
			size++;
		}
		info.setSize(size);
		info.setHits(hits.get());
		info.setMisses(misses.get());
		info.setMaxItemSize(config.getMaxItemSize());
		info.setTimeout(config.getTimeout());
	}
}
