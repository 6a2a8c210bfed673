package kd.bos.redis.pool;

/**
 * Builds the pool of one deployment mode from a decoded url ("hosts[/secret]").
 */
public interface Pool0Builder<T> {

	Pool0<T> build(String url, boolean ssl);

}
