package kd.bos.login;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Login data kept beside the sessions, each value under a type and a key (usually a session id),
 * in the distributed cache's region "login" (key "login:TYPE:KEY"); timeouts are in seconds.
 */
public class CacheLoginData {

	private CacheLoginData() {
	}

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("login");
	}

	private static String cacheKey(String type, String key) {
		return "login:" + type + ":" + key;
	}

	public static String getAttribute(String type, String key) {
		return cache().get(cacheKey(type, key));
	}

	public static void setAttribute(String type, String key, String value, int timeout) {
		cache().put(cacheKey(type, key), value, timeout, TimeUnit.SECONDS);
	}

	public static void expire(String type, String key, int timeout) {
		cache().expireAfterImmediateEffect(cacheKey(type, key), timeout, TimeUnit.SECONDS);
	}

	public static void remove(String type, String key) {
		cache().remove(cacheKey(type, key));
	}
}
