package kd.bos.xdb.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry beyond its capacity (not thread-safe).
 */
public class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = -3452313393542446716L;
	private final int capacity;

	public LRUCacheMap(int capacity) {
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}
}
