/*
 * Tracks the current health status of this service instance. Loading the class registers each
 * configured indicator with IndicatorChain and starts a daemon timer. On each run the timer probes
 * the indicators, records a fresh MserviceStatus in a small queue and publishes the result as a
 * system property. Readers take the newest queued status and build one on demand if the timer has
 * not run yet.
 */
package kd.bos.mservice.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.items.ConfigurationIndicator;
import kd.bos.mservice.monitor.items.IndicatorChain;
import kd.bos.mservice.monitor.items.WorstIndicatorInfo;

public class MserviceStatusManger {

	protected static List<ConfigurationIndicator> healthIndicators = new ArrayList<>(4);

	private static final String SERVICE_HEALTH_OF_NODE = "service.health.indicator.value";

	static {
		// Setup failures are swallowed so the class still loads; the queue is assigned even then,
		// and it exists before the first timer run, which waits 60 seconds.
		try {
			init();
		} catch (Throwable t) {
		}

		cacheStatus = new LimitQueue<>(20);

	}

	private static LimitQueue<MserviceStatus> cacheStatus;

	public static MserviceStatus getMserviceStatus() {
		try {
			MserviceStatus ms = cacheStatus.getLast();
			if (ms == null) {
				ms = createMserviceStatus();
			}
			return ms;
		} catch (Exception e) {
			return null;
		}
	}

	private static MserviceStatus createMserviceStatus() {
		MserviceStatus ms = new MserviceStatus();

		ms.setTag(Instance.getAppName());
		ms.setTimesnap(System.currentTimeMillis());
		ms.setWorstIndicator(IndicatorChain.getWorstHealth());

		cacheStatus.offer(ms);
		return ms;
	}
	
	public static boolean canResponse() {
		return IndicatorChain.canResponse();
	}

	@Deprecated
	public static String getHealthItemValue() {
		return "";
	}

	@Deprecated
	public static Double getHealthValue() {
		return -1D;
	}

	private static void init() {

		ServiceHealthIndicatorConfig config = ServiceHealthIndicatorConfig.get();
		if (config != null) {
			List<ServiceHealthIndicatorDef> defs = config.getItems();
			defs.forEach(v -> {
				ConfigurationIndicator cofigIndicator = new ConfigurationIndicator(v);
				healthIndicators.add(cofigIndicator);

				// Each indicator is keyed by object name and attribute name joined with a dot:
				// object A and attribute B give A.B.
				IndicatorChain.registeIndicator(v.getObjectName() + "." + v.getAttributeName(), cofigIndicator);
			});
		}

		Timer timer = new Timer("HealthStatus-Daemon", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {

					IndicatorChain.touch(); // 开始探针

					MserviceStatus ms = createMserviceStatus();

					WorstIndicatorInfo worst = ms.getHealthLowestLevel();
					// Any level above NORMAL (10), such as BUSY at 100, publishes the worst
					// indicator's text; INITIAL (-1) and NORMAL both publish "normal".
					if (worst.getLevel() > HealthLevel.NORMAL.getLevel()) {
						System.setProperty(SERVICE_HEALTH_OF_NODE, worst.toString());
					} else {
						System.setProperty(SERVICE_HEALTH_OF_NODE, "normal");
					}
				} catch (Exception e) {

				}
			}

		}, 60000, 2000);
	}
}
