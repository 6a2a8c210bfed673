package kd.bos.xdb.eventbus.redis;

import kd.bos.instance.Instance;

/**
 * A Redis store shared by the whole cluster: its keys carry the cluster name.
 */
public class ClusterRedisStore extends RedisStore {

	public ClusterRedisStore(String keyPrefix, int timeoutSeconds) {
		super(Instance.getClusterName() + '#' + keyPrefix, timeoutSeconds);
	}
}
