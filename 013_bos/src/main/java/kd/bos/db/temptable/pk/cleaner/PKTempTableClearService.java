/*
 * Starts the background work that cleans up primary-key temp tables, running once when the class
 * first loads. If the newer implementation is enabled, nothing starts. Otherwise the registry type
 * decides: a single ZooKeeper-registry cleaner thread, or, for the database registry, a heartbeat
 * thread, a registry cleaner thread and a leak-cleaning pass.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 包主键临时表清理
 */
public final class PKTempTableClearService {
	
	static {
		start();
	}
	
	/**
	 * Each call starts a new set of threads, so any call beyond the one in the static block adds
	 * duplicates.
	 */
	public static void start() {
		if(PKTempTableConfig.isNewVersion()) {
			return;
		}
		// This name is fully qualified because the imported PKTempTableConfig belongs to the other
		// package, while the registry type lives in this package's config and is fixed when that
		// class loads.
		if(kd.bos.db.temptable.pk.config.PKTempTableConfig.getRegistryType() == PKTempTableRegistry.RegistryType.zookeeper) {
			startZKRegistryTableClearService();
		} else {
			startDBRegistryTableClearService();
		}
	}
	
	static void startZKRegistryTableClearService() {
		PKTempTableZKRegistryClearService cs = new PKTempTableZKRegistryClearService();
		Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(cs);
		Thread th = new Thread(wrapRunnable, PKTempTableZKRegistryClearService.class.getSimpleName());
		th.setDaemon(true);
		th.start();
	}
	
	static void startDBRegistryTableClearService() {
		
		PKTempTableDBRegistryHeartbeatService hbs = new PKTempTableDBRegistryHeartbeatService();
		Runnable hbsRunner = ThreadLifeCycleManager.wrapRunnable(hbs);
		Thread hbsThread = new Thread(hbsRunner, PKTempTableDBRegistryHeartbeatService.class.getSimpleName());
		hbsThread.setDaemon(true);
		hbsThread.start();
		
		PKTempTableDBRegistryClearService cs = new PKTempTableDBRegistryClearService();
		Runnable csRunner = ThreadLifeCycleManager.wrapRunnable(cs);
		Thread csThread = new Thread(csRunner, PKTempTableDBRegistryClearService.class.getSimpleName());
		csThread.setDaemon(true);
		csThread.start();
		PKTempTableLeakClearService leakClearService = new PKTempTableLeakClearService();
		leakClearService.start();
	}

}
