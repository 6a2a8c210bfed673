package kd.bos.cache.redis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import kd.bos.redis.JedisClient;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * The traced sessionless Redis cache: every Redis command it sends is a "redis" span of the
 * current trace, named after the command.
 */
public class RedisSessionlessCache extends RedisSessionlessNoTraceCache {

	public RedisSessionlessCache(String region) {
		super(region);
	}

	@Override
	protected JedisClient createJedisClient() {
		JedisClient client = super.createJedisClient();
		return (JedisClient) Proxy.newProxyInstance(JedisClient.class.getClassLoader(), new Class<?>[] { JedisClient.class },
				(proxy, method, args) -> {
					try {
						if ("close".equals(method.getName())) {
							return method.invoke(client, args);
						}
						try (TraceSpan span = Tracer.create("redis", method.getName())) {
							return method.invoke(client, args);
						}
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
