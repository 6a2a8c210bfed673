/*
 * getTypeMap creates a type's map on first use, with the size from initCacheSize or else the
 * config default. initCacheSize therefore affects only maps not yet created: a size set after the
 * type's first get or set is ignored.
 */
package kd.bos.xdb.cache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.util.LRUCacheMap;

/**
 * Keeps the typed maps; each type is an LRU map of its configured size.
 */
public abstract class AbstractCache implements Cache {
	protected final Map<String, Map<Object, Object>> maps = new ConcurrentHashMap<>();
	private final Map<String, Integer> sizes = new ConcurrentHashMap<>();
	/**
	 * Nothing here assigns level, so it stays 0 unless a subclass sets it.
	 */
	protected int level;

	public Map<Object, Object> getTypeMap(String type) {
		// computeIfAbsent on the ConcurrentHashMap creates each type's map once, even when several
		// threads ask for it together.
		return maps.computeIfAbsent(type, t -> Collections.synchronizedMap(
				new LRUCacheMap<>(sizes.getOrDefault(t, XDBConfig.get().getCacheDefaultSize()))));
	}

	@Override
	public void set(String type, Object key, Object value) {
		getTypeMap(type).put(key, value);
	}

	@Override
	public void initCacheSize(String type, int size) {
		sizes.put(type, size);
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public Cache getParent() {
		// A null parent makes this cache the end of any parent chain.
		return null;
	}
}
