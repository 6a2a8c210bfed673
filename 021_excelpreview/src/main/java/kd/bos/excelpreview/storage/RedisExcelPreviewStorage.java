/*
 * Keeps preview data in Redis as raw bytes, keyed by the id encoded with SafeEncoder. Each method
 * takes a client from getJedis, which resolves the Redis URL from system properties, and closes it
 * when done. getInputStream returns the whole stored value as an in-memory stream.
 */
package kd.bos.excelpreview.storage;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.ExceptionUtils;

import redis.clients.jedis.util.SafeEncoder;

public class RedisExcelPreviewStorage implements ExcelPreviewStorage {

	private static final String CONFIGKEY = "tempfile.redis";
	
	@Override
	public InputStream getInputStream(String id) {
		try (JedisClient jedisClient = getJedis()) {
			byte[] key = SafeEncoder.encode(id);
			// A missing key throws redisRead, while a present but empty value falls through to
			// return null.
			if (!jedisClient.exists(key)) {
				throw new KDException(BosErrorCode.redisRead, "the key is not exist (key=" + id + ")");
			}
			byte[] values = jedisClient.get(key);
			if (values.length > 0) {
				return new ByteArrayInputStream(values);
			}
		}
		return null;
	}


	@Override
	public void storage(String id, InputStream inputStream, int timeOut) {
		JedisClient jedisClient = null;
		try {
			jedisClient = getJedis();
			byte[] key = SafeEncoder.encode(id);
			// The whole stream is read into memory and written with SETEX, so the key expires
			// after timeOut seconds. Any failure is rethrown as a redisWrite KDException.
			jedisClient.setex(key, timeOut, ByteStreams.toByteArray(inputStream));
		} catch (Exception e) {
			throw new KDException(BosErrorCode.redisWrite, "key:" + id + " exception:" + ExceptionUtils.getExceptionStackTraceMessage(e), e);
		} finally {
			release(jedisClient);
		}

	}

	@Override
	public void remove(String id) {
		try (JedisClient jedisClient = getJedis()) {
			byte[] key = SafeEncoder.encode(id);
			jedisClient.del(key);
		}
	}


	private void release(JedisClient jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}



	private JedisClient getJedis() {
		return getJedis(CONFIGKEY);
	}

	/**
	 * Tries tempfile.redis first, then the sessionless key for tempfile, then the default
	 * sessionless key. If none is set, the exception names the last key tried.
	 */
	private JedisClient getJedis(String configKey) {
		String url = null;
		url = System.getProperty(configKey);
		if (url == null) {
			configKey = CacheConfigKeys.getSessionlessConfigKey("tempfile");
			url = System.getProperty(configKey);
		}
		if (url == null) {
			configKey = CacheConfigKeys.getSessionlessConfigKey(null);
			url = System.getProperty(configKey);
		}
		if (url != null) {
			return RedisFactory.getJedisClient(url);
		} else {
			throw new KDException(BosErrorCode.configNotFound,
					"the config is not exist (configKey=" + configKey + ")");
		}

	}
}
