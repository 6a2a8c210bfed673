package kd.bos.cache;

/**
 * The system properties that name the Redis servers of the caches: the sessionless (distributed)
 * caches read redis.serversForCache, or redis.serversForCache.REGION for a region of their own;
 * the session caches read redis.serversForSession.
 */
public class CacheConfigKeys {

	private static final String SESSIONLESS = "redis.serversForCache";
	private static final String SESSIONABLE = "redis.serversForSession";

	private CacheConfigKeys() {
	}

	/**
	 * A null or empty region gives the default key.
	 */
	public static String getSessionlessConfigKey(String region) {
		if (region == null || region.isEmpty()) {
			return SESSIONLESS;
		}
		return SESSIONLESS + "." + region;
	}

	public static String getSessionableConfigKey() {
		return SESSIONABLE;
	}
}
