/*
 * Keeps temp files in Redis under ids made of "tempfile-" and a UUID, on the server named by the
 * first of three properties that is set. put reads the whole stream and passes it to store, and
 * getInputStream wraps whatever read returns. A subclass overrides store and read to change the
 * layout.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import redis.clients.jedis.util.SafeEncoder;

/**
 * Temp files as Redis values that expire, on the server of tempfile.redis, else
 * redis.serversForCache.tempfile, else redis.serversForCache.
 */
public class RedisTempFileCache implements TempFileCache {

	/**
	 * Checked in this order, and the first property that is set wins.
	 */
	private static final String[] CONFIG_KEYS = { "tempfile.redis", CacheConfigKeys.getSessionlessConfigKey("tempfile"),
			CacheConfigKeys.getSessionlessConfigKey(null) };

	protected JedisClient getJedis() {
		for (String key : CONFIG_KEYS) {
			String url = System.getProperty(key);
			if (url != null) {
				return RedisFactory.getJedisClient(url);
			}
		}
		// The message names only the last, general key.
		throw new KDException(BosErrorCode.configNotFound, "the config is not exist (configKey=" + CONFIG_KEYS[2] + ")");
	}

	@Override
	public String put(InputStream in, int timeoutSeconds) {
		String id = "tempfile-" + UUID.randomUUID();
		byte[] bytes;
		try {
			// The file is held whole in memory before any Redis call, so a stream that fails to
			// read stores nothing.
			bytes = ByteStreams.toByteArray(in);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.redisWrite, "key:" + id);
		}
		try (JedisClient jedis = getJedis()) {
			store(jedis, SafeEncoder.encode(id), bytes, timeoutSeconds);
		}
		return id;
	}

	protected void store(JedisClient jedis, byte[] key, byte[] bytes, int timeoutSeconds) {
		// SETEX writes the value and its expiry in one command; Redis rejects a timeout of 0 or
		// less.
		jedis.setex(key, timeoutSeconds, bytes);
	}

	@Override
	public InputStream getInputStream(String id) {
		try (JedisClient jedis = getJedis()) {
			byte[] bytes = read(jedis, SafeEncoder.encode(id));
			// A missing or expired key reads as null.
			return bytes == null ? null : new ByteArrayInputStream(bytes);
		}
	}

	protected byte[] read(JedisClient jedis, byte[] key) {
		return jedis.get(key);
	}

	@Override
	public boolean exists(String id) {
		try (JedisClient jedis = getJedis()) {
			return jedis.exists(SafeEncoder.encode(id));
		}
	}

	@Override
	public void remove(String id) {
		try (JedisClient jedis = getJedis()) {
			jedis.del(SafeEncoder.encode(id));
		}
	}
}
