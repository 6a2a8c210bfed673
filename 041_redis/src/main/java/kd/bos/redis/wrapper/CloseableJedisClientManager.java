package kd.bos.redis.wrapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.redis.JedisClient;
import kd.bos.util.ThreadLocals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The clients a thread has taken and not closed yet. When the thread's unit of work ends
 * (ThreadLifeCycleManager.end), closeAll gives back what the unit forgot to close, so a leak does
 * not drain the pool.
 */
public class CloseableJedisClientManager {

	private static final Logger logger = LoggerFactory.getLogger(CloseableJedisClientManager.class);

	private static final ThreadLocal<Set<JedisClient>> open = ThreadLocals.create(LinkedHashSet::new);

	private CloseableJedisClientManager() {
	}

	public static void put(JedisClient client) {
		open.get().add(client);
	}

	static void remove(JedisClient client) {
		open.get().remove(client);
	}

	public static void closeAll() {
		List<JedisClient> left = new ArrayList<>(open.get());
		for (JedisClient client : left) {
			try {
				logger.warn("redis client not closed by its unit of work, closing it: {}", client);
				client.close();
			} catch (Exception e) {
				logger.warn("closing a redis client failed", e);
			}
		}
		open.remove();
	}

}
