/*
 * Each getter builds a new config object on every call and passes it through the one apply step.
 * That way the Jedis-typed config and the plain commons-pool config always carry the same four
 * limits, and neither shares state with the other.
 */
package kd.bos.redis.pool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPoolConfig;

/**
 * The pool settings every Redis pool shares, from the system properties redis.pool.maxTotal
 * (default 200), redis.pool.maxIdle (50), redis.pool.minIdle (0) and redis.pool.maxWaitMillis
 * (5000).
 */
public class JedisPoolConfigGeneral {

	public JedisPoolConfig getPoolConfig() {
		JedisPoolConfig config = new JedisPoolConfig();
		apply(config);
		return config;
	}

	public GenericObjectPoolConfig getGenericObjectPoolConfig() {
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		apply(config);
		return config;
	}

	private void apply(GenericObjectPoolConfig<?> config) {
		// Integer.getInteger falls back to the default when the property is unset or is not a
		// number, e.g. redis.pool.maxTotal=abc gives 200; Long.getLong does the same for the wait
		// time.
		config.setMaxTotal(Integer.getInteger("redis.pool.maxTotal", 200));
		config.setMaxIdle(Integer.getInteger("redis.pool.maxIdle", 50));
		config.setMinIdle(Integer.getInteger("redis.pool.minIdle", 0));
		config.setMaxWaitMillis(Long.getLong("redis.pool.maxWaitMillis", 5000L));
	}

}
