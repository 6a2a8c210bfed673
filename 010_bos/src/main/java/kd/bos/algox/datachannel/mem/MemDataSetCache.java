/*
 * Keeps one process-wide static map from cache id to closeable dataset or store, where each entry
 * expires 30 minutes after it was written.
 */
package kd.bos.algox.datachannel.mem;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MemDataSetCache {
	private static Logger log = Logger.getLogger(MemDataSetCache.class);
	private static Cache<String, AutoCloseable> dataSetCache = CacheBuilder.newBuilder()
			.expireAfterWrite(30, TimeUnit.MINUTES)
			.removalListener(new RemovalListener<String, AutoCloseable>() {
				public void onRemoval(RemovalNotification<String, AutoCloseable> notification) {
					// Only entries dropped by the cache itself, such as expired ones, are closed
					// here; a value taken out with remove, or replaced by a put, is not closed, so
					// whoever takes it must close it.
					if(notification.wasEvicted()) {
						try {
							notification.getValue().close();
						} catch (Throwable t) {
							log.error(t.getMessage(), t);
						}
					}
				}
			}).build();

	/**
	 * This map view reads and writes the same entries as the cache, so the expiry rule still
	 * applies.
	 */
	private static ConcurrentMap<String, AutoCloseable> cache = dataSetCache.asMap();

	public static <T> T remove(String cacheId) {
		return (T)cache.remove(cacheId);
	}

	public static void put(String cacheId,AutoCloseable value) {
		cache.put(cacheId, value);
	}
	/**
	 * With remove true the entry leaves the cache, so a second call with the same id returns null.
	 */
	public static <T> T get(String cacheId,boolean remove) {
		if(remove) {
			return (T)cache.remove(cacheId);
		}else {
			return (T)cache.get(cacheId);
		}
	}

}
