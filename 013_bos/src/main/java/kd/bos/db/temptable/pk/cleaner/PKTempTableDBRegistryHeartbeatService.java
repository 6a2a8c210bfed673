/*
 * Keeps this instance's registry heartbeat current for the database registry. After waiting one
 * full interval, each cycle calls the registry heartbeat and then sleeps for whatever is left of
 * the interval. As a result, heartbeats start about every heartbeatMinute minutes however long
 * each call takes.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * PKTempTableDBRegistry心跳服务
 * 用于更新当前实例的lastHeartbeatTime字段
 * 
 *
 */
public class PKTempTableDBRegistryHeartbeatService implements Runnable {
	
	private static final Log log = LogFactory.getLog(PKTempTableDBRegistryHeartbeatService.class);

	@Override
	public void run() {
		OperationContextCreator.getOrCreateForBos();
		
		String instanceId = Instance.getInstanceId();
		
		// Stops the thread at once if it is run while the ZooKeeper registry is configured.
		if(PKTempTableConfig.getRegistryType() == PKTempTableRegistry.RegistryType.zookeeper) {
			log.warn("DBInstanceTable instance:" + instanceId + " pktemp registry type is zookeeper,PKTempTableDBRegistryHeartbeatService not run.");
			return;
		}
		
		try {
			Thread.sleep(PKTempTableConfig.getHeartbeatMinute() * 60 * 1000);
		} catch (InterruptedException e) {
			log.warn("DBInstanceTable instanceId:" + instanceId + " delay start PKTempTableDBRegistryHeartbeatService fail,thread interrupted.");
			return;
		}
		
		while(true) {
			long startMillisecond = System.currentTimeMillis();
			// The interval is read fresh each cycle, so a changed setting takes effect from the
			// next one; for example, 40 minutes gives 2,400,000 ms, and a 500 ms heartbeat leaves
			// a 2,399,500 ms sleep.
			long endMillisecond = startMillisecond +  (PKTempTableConfig.getHeartbeatMinute() * 60 * 1000);
			try {
				PKTempTableRegistry.get().heartbeat();
				long current = System.currentTimeMillis();
				if(current >= endMillisecond) {
					log.warn("DBInstanceTable DBRegistryHeartbeat one time use " + (current - startMillisecond) + " ms");
					// A call that used up the whole interval skips the sleep, and the next cycle
					// begins at once.
					continue;
				}
				Thread.sleep(endMillisecond - current);
			} catch (Exception e) {
				log.warn("DBInstanceTable update instance:" + instanceId + " lastHeartbeatTime exception,msg=" + e.getMessage(), e);
				// An interruption during the sleep ends the thread; any other exception is logged
				// and the loop goes on to a new cycle.
				if(e instanceof InterruptedException) {
					return;
				}
			}
		}
	}

}
