package kd.bos.algo.util;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * String to int, with -1 for a missing key; safe to fill while other threads read.
 */
public class StringIntMap implements Serializable {

	private static final long serialVersionUID = 2993063046412557207L;

	private final ConcurrentHashMap<String, Integer> map;

	public StringIntMap(int capacity) {
		this.map = new ConcurrentHashMap<>(Math.max(capacity, 1));
	}

	public void put(String key, int value) {
		map.put(key, value);
	}

	public int get(String key) {
		Integer v = map.get(key);
		return v == null ? -1 : v;
	}
}
