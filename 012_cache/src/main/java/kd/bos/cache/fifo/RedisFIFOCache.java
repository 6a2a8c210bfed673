/*
 * Each call opens a Redis client through getJedis and closes it when it finishes, so no connection
 * is held between calls. The queue name is the Redis list key. Values join at the tail and leave
 * from the head, which gives first-in first-out order to every node on the same server.
 */
package kd.bos.cache.fifo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.FIFOCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * FIFO queues as Redis lists (RPUSH to add, LPOP to take), on redis.serversForCache.fifo or else
 * redis.serversForCache.
 */
public class RedisFIFOCache implements FIFOCache {

	private JedisClient getJedis() {
		// A fifo-specific server setting takes precedence over the general sessionless one.
		String url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey("fifo"));
		if (url == null) {
			url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null));
		}
		if (url == null) {
			// When neither property is set, every operation fails here before reaching Redis.
			throw new KDException(BosErrorCode.configNotFound,
					"the config is not exist (configKey=" + CacheConfigKeys.getSessionlessConfigKey(null) + ")");
		}
		return RedisFactory.getJedisClient(url);
	}

	@Override
	public void add(String queue, String... values) {
		try (JedisClient jedis = getJedis()) {
			jedis.rpush(queue, values);
		}
	}

	@Override
	public String poll(String queue) {
		try (JedisClient jedis = getJedis()) {
			return jedis.lpop(queue);
		}
	}

	@Override
	public List<String> poll(String queue, int count) {
		List<String> values = new ArrayList<>(count);
		try (JedisClient jedis = getJedis()) {
			// Pops one value at a time, not as an atomic batch, so other nodes can take values
			// between pops. The loop stops early when the list empties: count 5 on a 3-value queue
			// returns 3.
			for (int i = 0; i < count; i++) {
				String value = jedis.lpop(queue);
				if (value == null) {
					break;
				}
				values.add(value);
			}
		}
		return values;
	}

	@Override
	public long size(String queue) {
		try (JedisClient jedis = getJedis()) {
			return jedis.llen(queue);
		}
	}
}
