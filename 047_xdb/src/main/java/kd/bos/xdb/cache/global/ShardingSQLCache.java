/*
 * Keeps parsed results keyed by SQL text in a synchronized LRU map sized by XDBConfig. A text
 * longer than the configured maximum length is never stored, so get returns null for it.
 */
package kd.bos.xdb.cache.global;

import java.util.Collections;
import java.util.Map;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.util.LRUCacheMap;

/**
 * Parsed SQL statements by their text, so repeated SQL is parsed once.
 */
public class ShardingSQLCache {
	private final Map<String, Object> map = Collections.synchronizedMap(new LRUCacheMap<>(XDBConfig.get().getCacheSqlSize()));

	@SuppressWarnings("unchecked")
	public <T> T get(String sql) {
		return (T) map.get(sql);
	}

	public void put(String sql, Object parsed) {
		if (sql.length() <= XDBConfig.get().getCacheSqlMaxLength()) {
			map.put(sql, parsed);
		}
	}

	public void clear() {
		map.clear();
	}
}
