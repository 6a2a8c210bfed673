/*
 * Startup service that, when DTS is enabled, registers the all-nodes account power listener and
 * the sync data sender, then prepares every account of the environment in parallel on an 8-thread
 * pool. Each account gets its DTS power set. In combined deployments or on non-web nodes, an
 * account with DTS enabled also gets queue definitions, tables and a preloaded sync config cache.
 * A shared cache key per cluster and account keeps table creation from repeating while the key
 * lives.
 */
package kd.bos.dts.service;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.SyncDataSender;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.table.TableInitialize;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.WebPortUtil;

/**
 * 1.创建表
 */

public class DtsInitService implements Service {

	/**
	 * Set in start's finally block, so the service reports started even when initialization failed
	 * or DTS is disabled.
	 */
	private boolean started;

	/**
	 * A distributed cache holding the per-account markers that record table creation.
	 */
	private DistributeSessionlessCache cuationStore = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("dts");

	@Override
	public String getName() {
		return "DtsInitService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		try {
			if (DtsUtils.dtsEnable()) {
				// 初始化 
               DtsAccountPower.registerListener(new DtsAccountPowerAllNodesListenerImpl());
               SyncDataSender.register();
               dtsInitTask();
			}
		} catch (Exception e) {
			ExceptionLogger.log(DtsInitService.class, "DtsInitService error ", e);
		} finally {
			this.started = true;
		}
	}

	@Override
	public void stop() {
	}

	private void dtsInitTask() {
		DtsMQueueDefManager.initStaitcDtsQueueDefs();
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();

        ExecutorService es = Executors.newFixedThreadPool(8);
		
		// One count per account. With no accounts the count is 0 and await returns at once.
		CountDownLatch latch = new CountDownLatch(accounts.size());

        accounts.forEach(account -> es.submit(() -> {
            try {
				DtsAccountPower.setAccountDtsPower(account);
				// 初始化table
				/**
				 * 如果是web/mservice分离部署模式下, 需要排除在web节点上的初始化
				 */
				if (Instance.isWebMserviceInOne() || !WebPortUtil.isWebNode()) {
					// DTS power was set above for every account; the steps below run only on nodes
					// that passed the deployment check.
					ThreadLifeCycleManager.start();
					RequestContext rc = RequestContext.create();
					rc.setAccountId(account.getAccountId());
					rc.setTenantId(account.getTenantId());
					if (DtsAccountPower.isAccountDtsEnable()) {
						this.initAccountQueueDef();
						String key = getAccountKey(account.getAccountId());
						// Tables are created only when the key is absent. The put expiry is
						// 60*60*24*30 = 2,592,000, the number of seconds in 30 days.
						if (!cuationStore.contains(key)) {
							TableInitialize.initTable();
							// 创建表成功后将其缓存起来，防止重复创建
							cuationStore.put(key, key, 60 * 60 * 24 * 30);
						}

						// The config preload is skipped while an upgrade is running.
						if (!UpgraderStatus.status.isUpgradering()) {
							//预加载缓存
							DataSyncConfigCache.get().initConfig();
						}

					}
				}
            } catch (Exception e) {
                ExceptionLogger.log(DtsInitService.class, "dtsInitTableTask error ", e);
            } finally {
                latch.countDown();
                ThreadLifeCycleManager.end();
            }

        }));

        try {
            // Waits for all accounts before shutting the pool down. On interrupt it logs and shuts
            // the pool down without waiting further.
            latch.await();
        } catch (InterruptedException e) {
            ExceptionLogger.log(DtsInitService.class, "dtsInitTableTask await error ", e);
        }
        //关闭线程池
        es.shutdown();

    }

	private void initAccountQueueDef() {
		if (DtsUtils.isDtsQueueSplit()) {
			DtsMQueueDefManager.initCurrentDtsQueueDefs();
		}
	}

	/**
	 * For example, cluster c1 and account 100 give dts-c1-100.
	 */
	private String getAccountKey(String accountId) {
		return "dts-" + Instance.getClusterName() + "-" + accountId;
	}
}
