package kd.bos.cache.tempfile;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import kd.bos.redis.JedisClient;

/**
 * Temp files in Redis as a list of parts of at most 512 KB each, so no single Redis value is
 * large.
 */
public class SplitRedisTempFileCache extends RedisTempFileCache {

	private static final int PART_SIZE = 512 * 1024;

	@Override
	protected void store(JedisClient jedis, byte[] key, byte[] bytes, int timeoutSeconds) {
		jedis.del(key);
		for (int from = 0; from < bytes.length || from == 0; from += PART_SIZE) {
			jedis.rpush(key, Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + PART_SIZE)));
		}
		jedis.expire(key, timeoutSeconds);
	}

	@Override
	protected byte[] read(JedisClient jedis, byte[] key) {
		List<byte[]> parts = jedis.lrange(key, 0, -1);
		if (parts.isEmpty()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parts.forEach(out::writeBytes);
		return out.toByteArray();
	}
}
