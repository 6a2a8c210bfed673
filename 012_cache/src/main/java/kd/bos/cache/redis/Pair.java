/*
 * An immutable holder of two values; buildJedisExceptionInfo uses it to return an error code with
 * its message.
 */
package kd.bos.cache.redis;

/**
 * Two values handed back together.
 */
public class Pair<K, V> {

	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
