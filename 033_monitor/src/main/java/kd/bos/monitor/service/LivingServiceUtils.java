package kd.bos.monitor.service;

import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

/**
 * Whether an instance is alive: its LivingKeeper key in Redis has not expired.
 */
public class LivingServiceUtils {

    public static boolean isInstanceAlive(String instanceId) {
        try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
            return Boolean.TRUE.equals(jedis.exists(LivingKeeperUtils.PRE + instanceId));
        }
    }
}
