package kd.bos.redis.pool.builder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metric.MetricSystem;

import redis.clients.jedis.util.Pool;

/**
 * Gauges of each Redis pool, named redis.pool.NAME.active|idle|waiters|maxTotal. A pool built
 * again under the same name takes the place of the old one in its gauges.
 */
public class PoolMetric {

	private static final Map<String, Pool<?>> pools = new ConcurrentHashMap<>();

	private PoolMetric() {
	}

	public static void setPool(Pool<?> pool, String name, int maxTotal) {
		String prefix = "redis.pool." + name + ".";
		if (pools.put(name, pool) == null) {
			MetricSystem.gauge(prefix + "active", () -> () -> pools.get(name).getNumActive());
			MetricSystem.gauge(prefix + "idle", () -> () -> pools.get(name).getNumIdle());
			MetricSystem.gauge(prefix + "waiters", () -> () -> pools.get(name).getNumWaiters());
		}
		MetricSystem.<Integer>gauger(prefix + "maxTotal").setValue(maxTotal);
	}

}
