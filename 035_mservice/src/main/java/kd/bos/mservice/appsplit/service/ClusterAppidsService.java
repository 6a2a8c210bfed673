/*
 * Keeps the cluster's appid-to-app routing in step with the ZooKeeper path runtime/clusterappids
 * under the cluster's root. start loads the configuration under that path as a map. It publishes
 * the union of all appids as the registedAppIds system property and hands the map to
 * AppSplitServiceManager. A change listener repeats both steps for each changed entry. start also
 * schedules a Runner with this instance's node path and its own appids.
 */
package kd.bos.mservice.appsplit.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.mservice.appsplit.AppSplitServiceManager;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public class ClusterAppidsService
		implements
			Service {
	private boolean started = false;
	private Map<String, String> appidConfigures;

	public String getName() {
		return "ClusterAppidsService";
	}

	/**
	 * One single-thread scheduler is shared by every instance of this class; its threads are named
	 * ClusterAppidsService-1, -2 and so on.
	 */
	private static ScheduledExecutorService es = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		private AtomicInteger atomicInteger = new AtomicInteger(0);

		public Thread newThread(Runnable r) {
			return new Thread(r, "ClusterAppidsService-" + this.atomicInteger.incrementAndGet());
		}
	});

	public void start() {
		String configUrl = SystemProperties.getWithEnv("configUrl");
		String ns = Instance.getClusterName();
		String appidPath = ZKFactory.getZkRootPath(configUrl) + ns + "/runtime/clusterappids";
		// The node name instanceId(appName) is the key form that AppSplitServiceManager parses to
		// recover the app name.
		String nodePath = appidPath + "/" + Instance.getInstanceId() + "(" + Instance.getAppName() + ")";
		String[] appids = Instance.getAppIds();
		StringBuilder appidsStr = new StringBuilder();
		if (appids != null) {
			for (String appid : appids) {
				appidsStr.append(appid).append(",");
			}
			// Drops the trailing comma, so appids a and b become "a,b"; with no appids the string
			// stays empty.
			if (appidsStr.toString().endsWith(",")) {
				appidsStr.deleteCharAt(appidsStr.lastIndexOf(","));
			}
		}
		ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(configUrl, appidPath);
		this.appidConfigures = zkconfig.toMap();
		updateSystemProperties();
		AppSplitServiceManager.setAppSplitService(this.appidConfigures);
		zkconfig.addConfigurationChangeListener((k, v) -> {
			this.appidConfigures.put((String) k, (String) v);
			updateSystemProperties();
			AppSplitServiceManager.setAppSplitService(this.appidConfigures);
		});
		// Runs once at once, then again 30 seconds after each run ends.
		es.scheduleWithFixedDelay(new Runner(appidPath, nodePath, configUrl, appidsStr.toString()), 0L, 30L,
				TimeUnit.SECONDS);
		ServiceInfoManger.initServiceInfos();
		this.started = true;
	}

	private void updateSystemProperties() {
		// The HashSet removes duplicates, so {"i1(a)": "x,y", "i2(b)": "y"} gives x and y once
		// each, joined in no set order.
		Set<String> s = new HashSet<>();
		this.appidConfigures.forEach((k, v) -> {
			if (v != null) {
				String[] appids = v.split(",");
				for (String appid : appids) {
					if (appid.length() > 0)
						s.add(appid);
				}
			}
		});
		if (s.isEmpty()) {
			System.clearProperty("registedAppIds");
		} else
			System.setProperty("registedAppIds", s.stream().collect(Collectors.joining(",")));
	}

	public void stop() {
	}

	public boolean isStarted() {
		return this.started;
	}
}
