/*
 * Reacts to leader election so that only the master node runs the DTS queue consumers. When this
 * node becomes master, it starts a lazily created consumer for each DTS queue name. When the node
 * loses master, it stops them. A static AtomicBoolean shared by all instances makes start and stop
 * each happen once per transition. The account-power listener is registered on every master notice
 * and removed on every loss.
 */
package kd.bos.dts.controller;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dts.service.DtsAccountPowerMasterListenerImpl;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.elect.ElectorListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPower;

public class ConsumerControllerListener implements ElectorListener {
	private static final Log log = LogFactory.getLog(ConsumerControllerListener.class);
	/**
	 * Static, so the started state is shared by every listener instance in the JVM rather than
	 * kept per object.
	 */
	private static final AtomicBoolean isStarted = new AtomicBoolean(false);


	@Override
	public void notifyMaster() {
		// Only the call that flips false to true starts consumers, so a repeated master notice
		// just logs instead of starting them twice.
		if (isStarted.compareAndSet(false, true)) {
			Set<String> queueNames = DtsMQueueDefManager.getDtsQueueNames();
			for (String queueName : queueNames) {
				Consumer conumer = QueueManager.getLazyInitConsumer("dts",queueName);
				DtsMQueueDefManager.start(conumer);
			}
		} else {
			log.info("dts all consumer is started");
		}

		// master节点通知后，注册授权信息更新监听器
		DtsAccountPower.registerListener(new DtsAccountPowerMasterListenerImpl());
	}

	@Override
	public void notifyLostMaster() {
		// Mirrors the start guard: stopping happens only if consumers were marked started, and the
		// flag is reset so a later master notice can start them again.
		if (isStarted.compareAndSet(true, false)) {
			Set<String> queueNames = DtsMQueueDefManager.getDtsQueueNames();
			for (String queueName : queueNames) {
                Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
                DtsMQueueDefManager.stop(conumer);
			}
		} else {
			log.warn("dts all consumer didn't start or all consumer has stopped");
		}
		DtsAccountPower.removeListener(DtsAccountPowerMasterListenerImpl.class.getName());
	}

}
