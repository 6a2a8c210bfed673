package kd.bos.redis.pool;

/**
 * Where RedisFactory takes a Redis client from: a real pool, or one shared instance.
 */
public interface Pool0<T> {

	T getResource();

}
