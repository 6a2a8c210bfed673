/*
 * Lazily builds and starts one Ehcache CacheManager that every local cache in the JVM shares.
 */
package kd.bos.cache.ehcache;

import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheManagerBuilder;

/**
 * The JVM's one Ehcache CacheManager, which holds every local cache.
 */
public class EhcacheFactory {

	private static volatile CacheManager cacheManager;

	private EhcacheFactory() {
	}

	public static CacheManager getCacheManager() {
		if (cacheManager == null) {
			synchronized (EhcacheFactory.class) {
				// Rechecked under the lock so that racing threads build just one manager.
				if (cacheManager == null) {
					cacheManager = CacheManagerBuilder.newCacheManagerBuilder().build(true);
				}
			}
		}
		return cacheManager;
	}
}
