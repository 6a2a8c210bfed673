package kd.bos.session;

import java.util.Map;

import kd.bos.cache.redis.RedisSessionableCache;

/**
 * One session in the session store (Redis, redis.serversForSession): its attributes and its
 * expiry. A session that has expired or was removed takes no more attribute writes.
 */
public class SessionDAO {

	private static final int DEFAULT_TIMEOUT = 1800;

	private static final RedisSessionableCache cache = new RedisSessionableCache();

	private final String globalSessionId;

	SessionDAO(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}

	/**
	 * Seconds a session of the tenant lives unused: TENANTsession.timeout or session.timeout,
	 * default 1800.
	 */
	public static int getSessionTimeout(String tenantId) {
		String timeout = SystemPropertyUtils.getProptyByTenant("session.timeout", tenantId);
		return timeout == null || timeout.trim().isEmpty() ? DEFAULT_TIMEOUT : Integer.parseInt(timeout.trim());
	}

	/**
	 * Starts the session in the store and the online list, owned by owner ("tenant@@@account").
	 */
	public void initSessionId(String owner) {
		cache.initSession(globalSessionId, owner);
	}

	public void setAttributes(Map<String, String> attributes) {
		cache.put(globalSessionId, attributes);
	}

	public Map<String, String> getAttributesAsMap(String[] keys) {
		return cache.get(globalSessionId, keys);
	}

	/**
	 * The session goes timeoutSeconds after now, unless touched again.
	 */
	public void expireAfter(int timeoutSeconds) {
		cache.expireAfter(globalSessionId, timeoutSeconds);
	}

	/**
	 * Restarts the session's time with the timeout it was last given.
	 */
	public void touchSession() {
		cache.touch(globalSessionId);
	}

	public void remove() {
		cache.remove(globalSessionId);
	}
}
