package kd.bos.cache;

/**
 * One in-memory cache of this node (a region's cache), bounded and expiring as its
 * CacheConfigInfo says.
 */
public interface LocalMemoryCache {

	void put(String key, Object value);

	Object get(String key);

	boolean contains(String key);

	void remove(String key);

	void clear();
}
