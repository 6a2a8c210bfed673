package kd.bos.cache.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;

/**
 * Spares the Redis server of one url an EXPIRE per write: a key's first write sends EXPIRE and is
 * recorded in touchTimestampMap; later writes only note their timeout in cacheKeyExpried. Once a
 * second this timer sends each noted key's latest timeout and forgets the key, so its next write
 * sends EXPIRE at once again.
 */
public class RedisSessionlessTimerExpire {

	private static final Log log = LogFactory.getLog(RedisSessionlessTimerExpire.class);

	final Map<String, Long> touchTimestampMap = new ConcurrentHashMap<>();

	final Map<String, Integer> cacheKeyExpried = new ConcurrentHashMap<>();

	private final AbstractRedisSessionCache cache;

	public RedisSessionlessTimerExpire(String url, AbstractRedisSessionCache cache) {
		this.cache = cache;
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "redis-expire-" + (url == null ? "" : url.split("/")[0]));
			thread.setDaemon(true);
			return thread;
		});
		timer.scheduleWithFixedDelay(this::expireNoted, 1, 1, TimeUnit.SECONDS);
	}

	void expireNoted() {
		if (cacheKeyExpried.isEmpty()) {
			return;
		}
		JedisClient jedis = null;
		try {
			jedis = cache.getJedis();
			for (Map.Entry<String, Integer> entry : cacheKeyExpried.entrySet()) {
				String key = entry.getKey();
				if (cacheKeyExpried.remove(key, entry.getValue())) {
					jedis.expire(key, entry.getValue());
				}
				touchTimestampMap.remove(key);
			}
		} catch (Exception e) {
			log.warn("redis expire timer failed", e);
		} finally {
			cache.release(jedis, false);
		}
	}
}
