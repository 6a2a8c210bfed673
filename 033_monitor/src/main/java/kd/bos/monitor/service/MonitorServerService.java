/*
 * Starts the JMX adapter and monitor HTTP server, then registers the node and keeps it alive
 * through two repeating tasks on a shared two-thread scheduler. A Runner gets the ZooKeeper root
 * path, this node's path and the node info as JSON every 30 s, and a LivingKeeper refreshes Redis
 * every 3 s. stop() cancels both futures but leaves the static scheduler running, so start() can
 * schedule again later.
 */
package kd.bos.monitor.service;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContextCreator;
import kd.bos.eye.api.jmx.JmxHttpAdapter;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.MonitorServerMain;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.mservice.appsplit.service.Runner;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

public class MonitorServerService implements Service {
	private static final Log log = LogFactory.getLog(MonitorServerService.class);
	/**
	 * Cached process id: -1 means not yet computed, and 0 means it could not be parsed.
	 */
	private static int PID = -1;
	private static ScheduledExecutorService es = Executors.newScheduledThreadPool(2, new ThreadFactory() {
		private AtomicInteger atomicInteger = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "MonitorRegistryServcie" + "-" + this.atomicInteger.incrementAndGet());
		}
	});

	private boolean started = false;
	private ScheduledFuture<?> runnerFuture;
	private ScheduledFuture<?> keeperFuture;

	public static String getRootPath() {
		String zookeeper = System.getProperty("configUrl");
		return ZKFactory.getZkRootPath(zookeeper) + Instance.getClusterName() + "/runtime/monitor/nodes";
	}

	public static int getPid() {
		if (PID < 0) {
			try {
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				String name = runtime.getName();
				// Takes the text before '@' in the runtime name, e.g. "12345@host" gives 12345. A
				// name without '@' makes substring throw, which leaves PID at 0.
				PID = Integer.parseInt(name.substring(0, name.indexOf('@')));
			} catch (Exception e) {
				PID = 0;
			}
		}
		return PID;
	}

	public String getName() {
		return "MonitorServerService";
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		try {
			OperationContextCreator.getOrCreateForBos();
			JmxHttpAdapter.start();
			MonitorServerMain.start();
		} catch (IOException e) {
			// the node is still registered and kept alive below without its monitor server
			log.error("monitor http server failed to start", e);
		}

		String zookeeper = System.getProperty("configUrl");
		String path = getRootPath();
		NodeInfo info = MonitorConfig.getNodeInfo();
		try {
			// The node path is the root path plus "/<instanceId>(<ip>)", and it is saved back into
			// info before the info is serialized.
			String nodePath = path + "/" + info.getInstanceId() + "(" + info.getIp() + ")";
			info.setNodePath(nodePath);
			// Runs once at once and then 30 s after each previous run ends, because fixed delay
			// stops runs from overlapping.
			runnerFuture = es.scheduleWithFixedDelay(new Runner(path, nodePath, zookeeper, JSONUtils.toString(info)), 0, 30,
					TimeUnit.SECONDS);
			int intervalSecond = 3;
			// With intervalSecond 3 the Redis key lives 13 s and is refreshed every 3 s.
			keeperFuture = es.scheduleWithFixedDelay(new LivingKeeper(info.getInstanceId(), info.getIp(), info.getWebPort(), intervalSecond),
					0, intervalSecond, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Scheduling failure ends start() here, so started stays false.
			throw new KDException(e.getMessage());
		}
		started = true;
	}

	public void stop() {
		if (runnerFuture != null) {
			// cancel(false) lets a run already in progress finish instead of interrupting it.
			runnerFuture.cancel(false);
			runnerFuture = null;
		}
		if (keeperFuture != null) {
			keeperFuture.cancel(false);
			keeperFuture = null;
		}
		this.started = false;
	}
}
