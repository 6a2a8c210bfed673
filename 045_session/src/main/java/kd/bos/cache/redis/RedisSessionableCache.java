package kd.bos.cache.redis;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * The sessions in Redis (redis.serversForSession, else redis.serversForCache): a session is the
 * hash "CLUSTER:session:ID", which expires with it, and the cluster's online list is the sorted
 * set "CLUSTER:sessions" of ids scored by when they expire. Fields starting with "$" are the
 * store's own (owner, timeout).
 */
public class RedisSessionableCache extends AbstractRedisSessionCache implements DistributeSessionableCache {

	private static final String OWNER = "$owner";
	private static final String TIMEOUT = "$timeout";

	private static String sessionKey(String sessionId) {
		return Instance.getClusterName() + ":session:" + sessionId;
	}

	private static String onlineKey() {
		return Instance.getClusterName() + ":sessions";
	}

	@Override
	protected JedisClient createJedisClient() {
		String url = System.getProperty(CacheConfigKeys.getSessionableConfigKey());
		if (url == null) {
			url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null));
		}
		if (url == null) {
			throw new KDException(BosErrorCode.configNotFound,
					"the config is not exist (configKey=" + CacheConfigKeys.getSessionableConfigKey() + ")");
		}
		return RedisFactory.getJedisClient(url);
	}

	/**
	 * Runs one operation on a client of its own; a Redis failure comes out as a KDException.
	 */
	private <R> R call(String command, String sessionId, Function<JedisClient, R> operation) {
		JedisClient jedis = getJedis();
		boolean isBroken = false;
		try {
			return operation.apply(jedis);
		} catch (Exception e) {
			isBroken = true;
			Pair<ErrorCode, String> info = buildJedisExceptionInfo(e, command, sessionId);
			throw new KDException(e, info.getKey(), info.getValue());
		} finally {
			release(jedis, isBroken);
		}
	}

	/**
	 * The session exists from here on, expired until expireAfter gives it time.
	 */
	public void initSession(String sessionId, String owner) {
		call("initSession", sessionId, jedis -> {
			jedis.hset(sessionKey(sessionId), OWNER, owner);
			return jedis.zadd(onlineKey(), System.currentTimeMillis(), sessionId);
		});
	}

	@Override
	public void put(String sessionId, String key, String value) {
		call("hset", sessionId, jedis -> jedis.exists(sessionKey(sessionId)) ? jedis.hset(sessionKey(sessionId), key, value) : null);
	}

	@Override
	public void put(String sessionId, Map<String, String> keyValues) {
		call("hmset", sessionId, jedis -> jedis.exists(sessionKey(sessionId)) ? jedis.hmset(sessionKey(sessionId), keyValues) : null);
	}

	@Override
	public String get(String sessionId, String key) {
		return call("hget", sessionId, jedis -> jedis.hget(sessionKey(sessionId), key));
	}

	@Override
	public Map<String, String> get(String sessionId, String[] keys) {
		List<String> values = call("hmget", sessionId, jedis -> jedis.hmget(sessionKey(sessionId), keys));
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < keys.length; i++) {
			if (values.get(i) != null) {
				map.put(keys[i], values.get(i));
			}
		}
		return map;
	}

	@Override
	public Map<String, String> getAll(String sessionId) {
		Map<String, String> map = call("hgetAll", sessionId, jedis -> jedis.hgetAll(sessionKey(sessionId)));
		map.keySet().removeIf(key -> key.startsWith("$"));
		return map;
	}

	@Override
	public void remove(String sessionId, String key) {
		call("hdel", sessionId, jedis -> jedis.hdel(sessionKey(sessionId), key));
	}

	@Override
	public void remove(String sessionId) {
		call("del", sessionId, jedis -> {
			jedis.del(sessionKey(sessionId));
			return jedis.zrem(onlineKey(), sessionId);
		});
	}

	@Override
	public boolean contains(String sessionId) {
		return call("exists", sessionId, jedis -> jedis.exists(sessionKey(sessionId)));
	}

	@Override
	public void expireAfter(String sessionId, int timeoutSeconds) {
		call("expire", sessionId, jedis -> {
			if (!jedis.exists(sessionKey(sessionId))) {
				return null;
			}
			jedis.hset(sessionKey(sessionId), TIMEOUT, String.valueOf(timeoutSeconds));
			jedis.expire(sessionKey(sessionId), timeoutSeconds);
			return jedis.zadd(onlineKey(), System.currentTimeMillis() + timeoutSeconds * 1000L, sessionId);
		});
	}

	/**
	 * Gives a live session its last timeout again; a gone one stays gone.
	 */
	public void touch(String sessionId) {
		String timeout = get(sessionId, TIMEOUT);
		if (timeout != null) {
			expireAfter(sessionId, Integer.parseInt(timeout));
		}
	}

	/**
	 * The ids of the sessions not expired; the expired ones leave the online list here.
	 */
	public Set<String> getSessionIds() {
		return call("zrange", onlineKey(), jedis -> {
			jedis.zremrangeByScore(onlineKey(), 0, System.currentTimeMillis());
			return new LinkedHashSet<>(jedis.zrange(onlineKey(), 0, -1));
		});
	}
}
