package kd.bos.cache.redis.lua;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.redis.JedisClient;

/**
 * Writes a hash and sets its expiry in one Lua script, so the key never stands without its TTL.
 * A timeout of 0 or less sets none.
 */
public class LuaManager {

	private static final String HSET_EXPIRE = "if #ARGV > 1 then redis.call('HSET', KEYS[1], unpack(ARGV, 2)) end "
			+ "if tonumber(ARGV[1]) > 0 then redis.call('EXPIRE', KEYS[1], ARGV[1]) end return 1";

	private LuaManager() {
	}

	public static void hmset(JedisClient jedis, String type, Map<String, String> keyValues, int timeoutSeconds) {
		List<String> args = new ArrayList<>();
		args.add(type);
		args.add(String.valueOf(timeoutSeconds));
		if (keyValues != null) {
			for (Map.Entry<String, String> entry : keyValues.entrySet()) {
				args.add(entry.getKey());
				args.add(entry.getValue());
			}
		}
		jedis.eval(HSET_EXPIRE, 1, args.toArray(new String[0]));
	}

	public static void hset(JedisClient jedis, String type, String key, String value, int timeoutSeconds) {
		jedis.eval(HSET_EXPIRE, 1, type, String.valueOf(timeoutSeconds), key, value);
	}
}
