/*
 * Hands out Redis clients for a URL string, keeping one pool per URL, or one fake client per URL
 * in lightweight deployments. Each request first tags the current trace span. It then either
 * reuses a fake client built by reflection, or takes a resource from the URL's pool, which is
 * built from the key after Encrypters.decode. Unless the raw object is asked for, the resource is
 * wrapped and handed to RedisTracker. Failures become a KDException whose message holds the
 * deepest cause and the tracker's list of unclosed clients.
 */
package kd.bos.redis;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0BuilderImpl;
import kd.bos.redis.wrapper.Wrapper;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;

public class RedisFactory {

	private static ConcurrentHashMap<String, Pool0<?>> poolMap = new ConcurrentHashMap<>();

	private static ConcurrentHashMap<String, JedisClient> jedisFakeMap = new ConcurrentHashMap<>();

	private static Object getJedisClient(String url, boolean original) {
		doTrace(url);
		if (Instance.isLightWeightDeploy()) {
			return getJedisFakeClient(url);
		};
		// The map key is the URL as received, before decoding. If building the pool throws,
		// computeIfAbsent stores nothing, so the next call for that URL tries again.
		Pool0<?> pool = poolMap.computeIfAbsent(url, key -> {
			try {
				return Pool0BuilderImpl.getPool(Encrypters.decode(key));
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.bOS, Resources.getString("bos-redis", "RedisFactory_1", null));
			}
		});

		try {
			Object resource = pool.getResource();
			return original ? resource : RedisTracker.track(Wrapper.wrap(resource));
		} catch (Exception e) {
			Throwable sub = e;
			String msg = null;
			// Walks to the deepest cause in the chain. For e caused by X, which is caused by Y,
			// the message uses Y's text.
			while (sub != null) {
				if (sub.getCause() != null) {
					sub = sub.getCause();
				} else {
					break;
				}
			}
			if (sub != null) {
				msg = "Get JedisClient error: " + sub.getMessage() + ",trackMessage:" + RedisTracker.getTrackMessage();
			}
			throw new KDException(e, BosErrorCode.bOS, msg);
		}
	}

	private static JedisClient getJedisFakeClient(String url) {
		return jedisFakeMap.computeIfAbsent(url, key -> {
			try {
				Constructor<?> constructor = Class.forName("kd.bos.fake.redis.JedisClientFake")
						.getConstructor(String.class);
				return (JedisClient) constructor.newInstance(url);
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.bOS, Resources.getString("bos-redis", "RedisFactory_0", null));
			}
		});
	}

	private static void doTrace(String url) {
		if (Tracer.getCurrentSpan() != null) {
			String tempUrl = url;
			if (tempUrl != null && tempUrl.contains("/"))
				tempUrl = tempUrl.split("/")[0];
			TopologyTagInject.setCompentTag(Tracer.getCurrentSpan().getInnerSpan(), tempUrl, "Redis", "redis");
		}
	}

	public static JedisClient getJedisClient(String url) {
		return (JedisClient) getJedisClient(url, false);
	}

	/**
	 * Returns the pool's resource without the wrapper or the tracker proxy.
	 */
	public static Object $getJedisClientOriginal(String url) {
		return getJedisClient(url, true);
	}

}
