package kd.bos.redis.pool;

import redis.clients.jedis.util.Pool;

/**
 * A Jedis pool as a Pool0: every getResource borrows, and the client's close gives it back.
 */
public class JedisPool0<T> implements Pool0<T> {

	private final Pool<T> pool;

	public JedisPool0(Pool<T> pool) {
		this.pool = pool;
	}

	@Override
	public T getResource() {
		return pool.getResource();
	}

}
