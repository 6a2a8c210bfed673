package kd.bos.cache;

/**
 * This node's in-memory cache of values that live with a session id; dropped with the http
 * session (CacheFactoryImpl.sessionDestroyed).
 */
public interface LocalSessionableCache {

	void put(String sessionId, String key, Object value);

	Object get(String sessionId, String key);

	void remove(String sessionId);
}
