package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A cache whose entries live on their own, not with a session: plain keys, and "types" (hashes)
 * holding keys. A timeout of 0 means no expiry; a negative one means the cache's default.
 */
public interface SessionlessCache<V> {

	void put(String key, V value);

	default void put(String key, V value, int timeoutSeconds) {
		put(key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	void put(String key, V value, int timeout, TimeUnit timeUnit);

	V get(String key);

	void remove(String key);

	void remove(String[] keys);

	boolean contains(String key);

	void put(String type, Map<String, V> keyValues);

	default void put(String type, Map<String, V> keyValues, int timeoutSeconds) {
		put(type, keyValues, timeoutSeconds, TimeUnit.SECONDS);
	}

	void put(String type, Map<String, V> keyValues, int timeout, TimeUnit timeUnit);

	void put(String type, String key, V value);

	default void put(String type, String key, V value, int timeoutSeconds) {
		put(type, key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	void put(String type, String key, V value, int timeout, TimeUnit timeUnit);

	V get(String type, String key);

	/**
	 * The values of the keys, in their order; null where a key is absent.
	 */
	List<V> get(String type, String[] keys);

	Map<String, V> getAll(String type);

	void remove(String type, String key);

	void remove(String type, String[] keys);

	boolean contains(String type, String key);

	void removeType(String type);

	List<String> getKeys(String type);

	List<String> getKeysWithPrefix(String type, String prefix);

	List<String> getKeysWithPrefix(String prefix);

	void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit);

	void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit);

	long inc(String key);

	default long inc(String key, int timeoutSeconds) {
		return inc(key, timeoutSeconds, TimeUnit.SECONDS);
	}

	long inc(String key, int timeout, TimeUnit timeUnit);

	long incrBy(String key, int amount);

	long decr(String key);

	long decr(String key, int timeout, TimeUnit timeUnit);
}
