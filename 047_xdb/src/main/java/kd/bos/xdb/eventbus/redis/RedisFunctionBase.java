/*
 * Base of the XDB Redis stores: it prefixes every key with a fixed string, turns values into bytes
 * with Java serialization, and looks up the Redis server from system properties on each call.
 */
package kd.bos.xdb.eventbus.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Key prefixing, value serialization and the Redis client of XDB's Redis stores (the server in
 * xdb.redis, else redis.serversForCache).
 */
public abstract class RedisFunctionBase {
	/**
	 * Prepended to every key in encodeKey; ClusterRedisStore, for one, passes the cluster name,
	 * '#', then its own prefix.
	 */
	private final String keyPrefix;

	protected RedisFunctionBase(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	/**
	 * xdb.redis wins over redis.serversForCache; null when neither is set.
	 */
	protected String getRedisUrl() {
		String url = System.getProperty("xdb.redis");
		return url != null ? url : System.getProperty("redis.serversForCache");
	}

	/**
	 * The URL is read again on each call, so a changed property counts from the next call on.
	 */
	protected JedisClient getJedis() {
		String url = getRedisUrl();
		if (url == null) {
			throw new IllegalStateException("No redis for XDB: set xdb.redis or redis.serversForCache.");
		}
		return RedisFactory.getJedisClient(url);
	}

	protected byte[] encodeKey(String key) {
		return (keyPrefix + key).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Strips the prefix only when it is present, e.g. prefix "c#p": "c#pa" gives "a", while "x"
	 * stays "x".
	 */
	protected String decodeKey(byte[] key) {
		String s = new String(key, StandardCharsets.UTF_8);
		return s.startsWith(keyPrefix) ? s.substring(keyPrefix.length()) : s;
	}

	/**
	 * The value must be Serializable; otherwise the IOException comes out as an XdbException from
	 * ExceptionUtil.wrap.
	 */
	protected byte[] encode(Object value) {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(value);
			out.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> T decode(byte[] bs) {
		// A missing or empty value reads as null; a wrong T only fails later, in the caller, as a
		// ClassCastException.
		if (bs == null || bs.length == 0) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bs))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
