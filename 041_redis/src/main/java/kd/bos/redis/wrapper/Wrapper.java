/*
 * Wraps a raw Jedis, ShardedJedis or JedisCluster connection in the matching JedisClient adapter
 * and registers every created client with CloseableJedisClientManager before returning it.
 */
package kd.bos.redis.wrapper;

import kd.bos.redis.JedisClient;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ShardedJedis;

public class Wrapper {

	/**
	 * Chooses the adapter by runtime type; any other type throws a RuntimeException naming its
	 * class, and null throws NullPointerException from getClass().
	 */
	public static JedisClient wrap(Object jedis) {

		JedisClient jedisClient = null;
		if (jedis instanceof Jedis) {
			jedisClient = new CommonJedisClient((Jedis) jedis);
		} else if (jedis instanceof ShardedJedis) {
			jedisClient = new ShardedJedisClient((ShardedJedis) jedis);
		} else if (jedis instanceof JedisCluster) {
			jedisClient = new ClusterJedisClient((JedisCluster) jedis);
		} else {
			throw new RuntimeException("Not implements: " + jedis.getClass().getName());
		}
		CloseableJedisClientManager.put(jedisClient);
		return jedisClient;
	}

	/**
	 * The static type already fixes the adapter, so no type check is needed.
	 */
	public static JedisClient wrap(ShardedJedis jedis) {
		JedisClient jedisClient = new ShardedJedisClient(jedis);
		CloseableJedisClientManager.put(jedisClient);
		return jedisClient;
	}

	public static JedisClient wrap(Jedis jedis) {
		JedisClient jedisClient = new CommonJedisClient(jedis);
		CloseableJedisClientManager.put(jedisClient);
		return jedisClient;
	}

}
