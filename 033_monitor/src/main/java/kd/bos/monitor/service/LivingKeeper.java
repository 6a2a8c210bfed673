/*
 * Keeps this node marked alive in Redis each time it runs: it records the host-to-instance-key
 * pair in a shared cluster hash and refreshes an expiring key that holds the host.
 */
package kd.bos.monitor.service;

import kd.bos.context.OperationContextCreator;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

import org.apache.log4j.Logger;

public class LivingKeeper implements Runnable {
	private String instanceKey;
	private String host;
	private int intervalSecond;

	private static Logger logger = Logger.getLogger(LivingKeeper.class);

	public LivingKeeper(String instanceId, String ip, String port, int intervalSecond) {
		this.instanceKey = LivingKeeperUtils.PRE + instanceId;
		// The host is stored as "ip:port", the same text used as the hash field and as the
		// expiring key's value.
		this.host = ip + ":" + port;
		this.intervalSecond = intervalSecond;
	}

	@Override
	public void run() {
		try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
			jedis.hset(LivingKeeperUtils.clusterKey, this.host, this.instanceKey);
			// The expiry spans four intervals plus one second, e.g. a 3 s interval gives 3*4+1 =
			// 13 s, so several missed runs pass before the key lapses.
			jedis.setex(this.instanceKey, intervalSecond * 4 + 1, this.host);
		} catch (Exception e) {
			OperationContextCreator.getOrCreateForBos();
			logger.error("LivingKeeper keep node alive error!", e);
		}
	}
}
