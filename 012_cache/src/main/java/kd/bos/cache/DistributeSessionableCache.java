package kd.bos.cache;

import java.util.Map;

/**
 * A distributed cache whose entries live with a session: each session id holds its own
 * key-value map, which goes when the session is removed or expires.
 */
public interface DistributeSessionableCache {

	void put(String sessionId, String key, String value);

	void put(String sessionId, Map<String, String> keyValues);

	String get(String sessionId, String key);

	/**
	 * The keys that have a value, with it.
	 */
	Map<String, String> get(String sessionId, String[] keys);

	Map<String, String> getAll(String sessionId);

	void remove(String sessionId, String key);

	void remove(String sessionId);

	boolean contains(String sessionId);

	void expireAfter(String sessionId, int timeoutSeconds);
}
