package kd.bos.cache.redis;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.redis.JedisClient;

import redis.clients.jedis.exceptions.InvalidURIException;
import redis.clients.jedis.exceptions.JedisAskDataException;
import redis.clients.jedis.exceptions.JedisBusyException;
import redis.clients.jedis.exceptions.JedisClusterException;
import redis.clients.jedis.exceptions.JedisClusterMaxAttemptsException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.jedis.exceptions.JedisNoReachableClusterNodeException;
import redis.clients.jedis.exceptions.JedisNoScriptException;
import redis.clients.jedis.exceptions.JedisRedirectionException;

/**
 * The base of the Redis caches: where a command's client comes from, how it goes back, and the
 * error code and message a failed command is reported with.
 */
public abstract class AbstractRedisSessionCache {

	private static final int MAX_ARG_LENGTH = 100;

	/**
	 * Most specific first: the first type the failure is an instance of gives the code.
	 */
	private static final Map<Class<? extends Exception>, ErrorCode> ERROR_CODES = new LinkedHashMap<>();

	static {
		ERROR_CODES.put(JedisAskDataException.class, BosErrorCode.jedisAskDataException);
		ERROR_CODES.put(JedisMovedDataException.class, BosErrorCode.jedisMovedDataException);
		ERROR_CODES.put(JedisRedirectionException.class, BosErrorCode.jedisRedirectionException);
		ERROR_CODES.put(JedisNoScriptException.class, BosErrorCode.jedisNoScriptException);
		ERROR_CODES.put(JedisBusyException.class, BosErrorCode.jedisBusyException);
		ERROR_CODES.put(JedisClusterException.class, BosErrorCode.jedisClusterException);
		ERROR_CODES.put(JedisDataException.class, BosErrorCode.jedisDataException);
		ERROR_CODES.put(JedisClusterMaxAttemptsException.class, BosErrorCode.jedisClusterMaxRedirectionsException);
		ERROR_CODES.put(JedisNoReachableClusterNodeException.class, BosErrorCode.jedisNoReachableClusterNodeException);
		ERROR_CODES.put(JedisConnectionException.class, BosErrorCode.jedisConnectionException);
		ERROR_CODES.put(InvalidURIException.class, BosErrorCode.jedisInvalidURIException);
		ERROR_CODES.put(JedisException.class, BosErrorCode.jedisException);
	}

	protected abstract JedisClient createJedisClient();

	/**
	 * A client for one operation; the operation gives it back by release.
	 */
	protected JedisClient getJedis() {
		return createJedisClient();
	}

	protected void release(JedisClient jedis, boolean isBroken) {
		if (jedis != null) {
			jedis.close();
		}
	}

	/**
	 * The code for the failure's type (jedisUnkownException for a failure not from Jedis) and a
	 * message naming the command and its arguments, each cut to 100 characters, e.g.
	 * "command=hset, args=[t, k, v]: ERR ...".
	 */
	protected Pair<ErrorCode, String> buildJedisExceptionInfo(Exception e, String command, Object... args) {
		ErrorCode code = BosErrorCode.jedisUnkownException;
		for (Map.Entry<Class<? extends Exception>, ErrorCode> entry : ERROR_CODES.entrySet()) {
			if (entry.getKey().isInstance(e)) {
				code = entry.getValue();
				break;
			}
		}
		StringBuilder message = new StringBuilder("command=").append(command).append(", args=[");
		for (int i = 0; args != null && i < args.length; i++) {
			message.append(i == 0 ? "" : ", ").append(argText(args[i]));
		}
		message.append("]: ").append(e.getMessage());
		return new Pair<>(code, message.toString());
	}

	private static String argText(Object arg) {
		String text;
		if (arg instanceof byte[]) {
			text = "byte[" + ((byte[]) arg).length + "]";
		} else if (arg instanceof Object[]) {
			text = Arrays.toString((Object[]) arg);
		} else {
			text = String.valueOf(arg);
		}
		return text.length() > MAX_ARG_LENGTH ? text.substring(0, MAX_ARG_LENGTH) + "......" : text;
	}
}
