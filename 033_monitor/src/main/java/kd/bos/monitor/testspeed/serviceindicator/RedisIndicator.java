/*
 * Rates distributed cache health by timing a remove then put of one key per instance. The
 * thresholds are much tighter than for the database: 30 ms already gives BUSY, and more than 500
 * ms gives ERROR.
 */
package kd.bos.monitor.testspeed.serviceindicator;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;

public class RedisIndicator extends AbstractIndicator {
	private DistributeSessionlessCache dcache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	/**
	 * App name and instance id keep each instance on its own key.
	 */
	private static final String redisKey = "redishealthtest" + "_" + Instance.getAppName() + "_"
			+ Instance.getInstanceId();

	@Override
	public HealthLevel getHealthLevel() {

		if (count.get() > 3) {
			return HealthLevel.OVERLOAD;
		}
		int avgMs = super.getAvgMs();

		if (avgMs <= 10) {
			return HealthLevel.NORMAL;
		}

		if (10 < avgMs && avgMs <= 50) {
			return HealthLevel.BUSY;
		}

		if (50 < avgMs && avgMs <= 500) {
			return HealthLevel.OVERLOAD;
		}

		return HealthLevel.ERROR;

	}

	@Override
	public String getName() {
		return "redis";
	}

	@Override
	public String getDesc() {
		return "redis health";
	}

	@Override
	public boolean doTest() {
		dcache.remove(redisKey);
		// The value stored is the instance id, with 60 as the last argument.
		dcache.put(redisKey, Instance.getInstanceId(), 60);
		return true;

	}

}
