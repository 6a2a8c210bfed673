/*
 * Tracks in-flight messages per queue as a set of message ids in a distributed cache, keyed by
 * cluster and queue. Adding an id sets an expiry, removing it shrinks the set, and the set size is
 * the active count. Both settings are observed, so changes apply while running; with the enable
 * flag off, every method does nothing or returns 0.
 */
package kd.bos.mq.stat;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;

/**
 * @Description : stats consumer of every queue
 */
public class ConsumerStats {
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(false);
    /**
     * Off by default and changed only through the observed configuration value.
     */
    private static boolean stat_enable = false;
    /**
     * Passed on every add; because a set holds ids, adding the same id twice counts once.
     */
    private static int expirationTime = 180;   //unit second
    private static final String clusterName = Instance.getClusterName();

    static {
        // If observing fails, the defaults of disabled and 180 seconds stay in force.
        try {
            ConfigurationUtil.observeBoolean("mq.consumer.stat.enable",
                    false,
                    value -> stat_enable = value
            );

            //the max active duration is 3 minutes
            ConfigurationUtil.observeInteger("mq.queue.stat.expiration.time",
                    180,
                    value -> expirationTime = value
            );
        }catch (Exception ignore){}
    }

    public static void incrementActiveCount(String queueName, String messageId){
        if(stat_enable){
            cache.addToSet(getRealKey(queueName), new String[]{messageId}, expirationTime);
        }
    }

    public static void decrementActiveCount(String queueName, String messageId){
        if(stat_enable){
            cache.removeSetValues(getRealKey(queueName), new String[]{messageId});
        }
    }

    public static long getActiveCount(String queueName){
        if(stat_enable){
            return cache.getSetLength(getRealKey(queueName));
        }
        return 0;
    }

    private static String getRealKey(String queueName) {
        // The cluster prefix keeps counts from different clusters apart in the shared cache;
        // cluster c1 and queue q give the key c1-q.
        return clusterName + "-" + queueName;
    }
}
