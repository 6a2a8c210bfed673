/*
 * Reacts to an account's DTS power being switched on or off by starting or stopping that account's
 * DTS message-queue consumers. Both paths first bind a RequestContext for the account and tenant
 * inside a ThreadLifeCycleManager start/end pair, so the queue and table calls below run for that
 * account. Enabling also creates tables, reloads the sync config cache, empties the snapshot table
 * and posts an init message. Disabling only stops the consumers and removes their queue names from
 * the enabled set.
 */
package kd.bos.dts.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.init.table.TableInitialize;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPowerListener;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

public class DtsAccountPowerMasterListenerImpl implements DtsAccountPowerListener{

	@Override
	public void disable(Account account) {
		try {
			ThreadLifeCycleManager.start();

			RequestContext rc = RequestContext.create();
			rc.setAccountId(account.getAccountId());
			rc.setTenantId(account.getTenantId());
			// 停用
			stopDtsMqConsumer();
		} finally {
			ThreadLifeCycleManager.end();
		}
	}

	@Override
	public void enable(Account account) {
		// Counted down in the task's finally block, so enable returns once the pool task finishes,
		// whether or not a step threw.
		CountDownLatch latch = new CountDownLatch(1);
		
		ThreadPools.executeOnce("DtsAccountPowerListener-Enable", () -> {
			try {
				ThreadLifeCycleManager.start();

				RequestContext rc = RequestContext.create();
				rc.setAccountId(account.getAccountId());
				rc.setTenantId(account.getTenantId());
				// 启用
				startDtsMqConsumer();
				
				//建表
				TableInitialize.initTable();

				//初始化配置
				DataSyncConfigCache.get().initConfig();
				
				//清空快照
				try (TXHandle tx = TX.requiresNew()) {
					// The snapshot delete runs in its own new transaction under a
					// DtsThreadContext, and the init message below is sent only after it.
					try (DtsThreadContext thContext = DtsThreadContext.create()) {
						DB.execute(DBRoute.basedata,"delete from t_dts_syncconfigsnapshot",new Object[] {});
					}
				}		
				
				//发送消息，进行初始化
				Map<String, Object> m = new HashMap<>();
			    DtsMsgSender.send("dts", "kd.bos.service.dts.init_config_queue" ,m);
			}finally {
				latch.countDown();
				ThreadLifeCycleManager.end();	
			}
		});
		
		try {
			latch.await();
		} catch (InterruptedException e) {
			// On interrupt the flag is restored and enable returns without waiting for the task.
			Thread.currentThread().interrupt();
		}
		
	}

	private void startDtsMqConsumer() {
		// Queue definitions are initialized before the names are read, so new definitions get
		// consumers. stopDtsMqConsumer reads the current names without this step.
		DtsMQueueDefManager.initCurrentDtsQueueDefs();
		Set<String> queueNames = DtsMQueueDefManager.getCurrentDtsQueueNames();
		for (String queueName : queueNames) {
			Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
			DtsMQueueDefManager.start(conumer);
		}
		DtsMQueueDefManager.addQueueNamesForAccountEnable(queueNames);
	}

	private void stopDtsMqConsumer() {
		Set<String> queueNames = DtsMQueueDefManager.getCurrentDtsQueueNames();
		for (String queueName : queueNames) {
			Consumer conumer = QueueManager.getLazyInitConsumer("dts", queueName);
			DtsMQueueDefManager.stop(conumer);
		}
		DtsMQueueDefManager.removeQueueNamesForAccountDisenable(queueNames);
	}

}
