package kd.bos.mservice.keepalive;

import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * Where living nodes keep themselves known in Redis: the cluster's hash (clusterKey, host to
 * instance key) and one expiring key per instance (PRE + instance id). The Redis is
 * redis.serversForLivingMonitor, else redis.serversForCache.
 */
public class LivingKeeperUtils {
    public static final String PRE = "living.instance.";
    public static final String clusterKey = "living.cluster." + Instance.getClusterName();

    private LivingKeeperUtils() {
    }

    public static JedisClient createLivingMonitorJedisClient() {
        return RedisFactory.getJedisClient(ConfigurationUtil.getString("redis.serversForLivingMonitor",
                ConfigurationUtil.getString("redis.serversForCache", null)));
    }
}
