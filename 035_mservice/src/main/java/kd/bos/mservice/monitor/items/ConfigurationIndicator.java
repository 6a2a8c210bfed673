/*
 * Turns one configured JMX attribute into a health signal by keeping a running average of its
 * readings in a bounded queue. Each touch() reads the attribute, folds the reading into the latest
 * cached average and stores the result. getHealthLevel() only reads that stored value.
 * canResponse() computes a fresh average without storing it and checks it against a percentage
 * threshold from system properties.
 */
package kd.bos.mservice.monitor.items;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.LimitQueue;
import kd.bos.mservice.monitor.ServiceHealthIndicatorDef;
import kd.bos.util.JmxUtils;
import kd.bos.util.WebPortUtil;

public class ConfigurationIndicator implements Indicator {
	private ServiceHealthIndicatorDef healthIndicator;
	private final Long highLevel;
	private final LimitQueue<Double> cacheStatus = new LimitQueue<Double>(20);

	public ConfigurationIndicator(ServiceHealthIndicatorDef healthIndicator) {
		this.healthIndicator = healthIndicator;
		this.highLevel = healthIndicator.getHighlevelline();
	}

	@Override
	public HealthLevel getHealthLevel() {
		Double avgIndicator = cacheStatus.getLast();
		if (avgIndicator == null)
			return HealthLevel.NORMAL;
		// Ratio of the last stored average to the high-level line. For example, 80 against 100
		// gives 0.8, which is BUSY, while exactly 0.75 stays NORMAL.
		double percentValue = avgIndicator / highLevel;

		if (percentValue > 0.75 && percentValue < 0.95)
			return HealthLevel.BUSY;
		if (percentValue >= 0.95)
			return HealthLevel.OVERLOAD;
		return HealthLevel.NORMAL;
	}

	private double getAvgIndicator() {
		Double indicator = getIndicator();
		int itemsize = cacheStatus.size();
		if (itemsize == 0)
			return indicator;
		Double preindicators = cacheStatus.getLast();
		// Weights the last average by the cached count. For example, 3 entries averaging 10 plus a
		// reading of 14 give (30 + 14) / 4 = 11.
		return (preindicators * itemsize + indicator) / (itemsize + 1);
	}

	@Override
	public String getName() {
		return healthIndicator.getObjectName() + "." + healthIndicator.getAttributeName();
	}

	@Override
	public String getDesc() {
		return getName();
	}

	public ServiceHealthIndicatorDef getHealthIndicator() {
		return healthIndicator;
	}

	@Override
	public void touch() {
		cacheStatus.offer(getAvgIndicator());
	}

	private Double getIndicator() {
		Object o;
		// A web node where Instance.isWebMserviceInOne() is false reports a fixed reading of 1 for
		// microservice-only indicators instead of querying JMX.
		if (WebPortUtil.isWebNode() && !Instance.isWebMserviceInOne() && healthIndicator.isOnlymservice()) {
			o = "1";
		} else {
			if ((healthIndicator.getPath() == null) || (healthIndicator.getPath().length() == 0)) {
				o = JmxUtils.getAtt(healthIndicator.getObjectName(), healthIndicator.getAttributeName());
			} else {
				o = JmxUtils.getAtt(healthIndicator.getObjectName(), healthIndicator.getAttributeName(),
						healthIndicator.getPath());
			}
		}
		// A missing attribute counts as 0; any other value is parsed from its string form.
		return new Double(o == null ? "0" : o.toString());
	}

	@Override
	public boolean canResponse() {
		double avgIndicator = getAvgIndicator();
		// Unlike getHealthLevel, this uses a 0–100 scale. For example, an average of 90 against a
		// line of 100 gives 90, which passes the default threshold of 95.
		double percentValue = 100 * avgIndicator / highLevel;
		int healthThreshold = getThreashold(healthIndicator);
		if (percentValue > healthThreshold) {
			return false;
		}
		return true;
	}

	/**
	 * CPU-load and heap-usage attributes read service.health.threshold.cpu or .memory; others use
	 * their full name as the suffix. If that property is unset, service.health.threshold applies,
	 * defaulting to 95.
	 */
	private static int getThreashold(ServiceHealthIndicatorDef def) {
		String key = def.getObjectName() + "." + def.getAttributeName();
		if (key.endsWith("ProcessCpuLoad")) {
			key = "cpu";
		} else if (key.endsWith("HeapMemoryUsage")) {
			key = "memory";
		}

		String thresholdKey = "service.health.threshold";
		String thresholdValue = System.getProperty(thresholdKey + "." + key);
		if (thresholdValue == null) {
			thresholdValue = System.getProperty(thresholdKey, "95");
		}
		return Integer.parseInt(thresholdValue);
	}
}
