/*
 * Runs the periodic DTS maintenance jobs: full config comparison, destination availability checks,
 * retry-record checks, consistency check-and-repair, and daily log cleanup. init schedules them
 * once over three scheduled pools, and each job rechecks DtsUtils.dtsEnable and
 * DtsService.isMaster on every run, so work happens only on the master while DTS is on. Most jobs
 * loop over all accounts of the environment and bind each account's RequestContext between
 * ThreadLifeCycleManager start and end. They skip the account while an upgrade runs and log
 * per-account exceptions instead of letting them stop the loop. Changed configs found by the
 * comparison are posted to the init_config_queue.
 */
package kd.bos.dts.service;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.init.AddressStatus;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.init.MonitorRecorder;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.retry.RetryService;
import kd.bos.dts.retry.RetryStroage;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.instance.Instance;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.thread.ThreadLifeCycleManager;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;

public class DtsConfigMonitor {

	/**
	 * Guards init so the schedulers are created at most once per JVM, however many callers there
	 * are.
	 */
	private static AtomicBoolean hasInited = new AtomicBoolean(false);
	public static final String DTS_CONFIG_CHANGE_KEY = "dts_config_change_key";
	public static final String DTS_CONSISTENCE_CHECK_BEGIN = "dts.consistence.check.begin";
	public static final String DTS_CONSISTENCE_CHECK_INTERVAL = "dts.consistence.check.interval";

	/**
	 * Holder class: the JVM initializes the singleton once, on the first get() call.
	 */
	private static class DtsConfigMonitorHolder {
		private static DtsConfigMonitor instance = new DtsConfigMonitor();
	}

	public static DtsConfigMonitor get() {
		return DtsConfigMonitorHolder.instance;
	}

	/**
	 * 集群内第一次加载DTS时调用一次
	 */

	protected static void init() {
		if (hasInited.compareAndSet(false, true)) {
			// 全量比对

			ScheduledExecutorService es = Executors.newScheduledThreadPool(3);
			DtsConfigMonitor dcm = DtsConfigMonitor.get();
			// The first pool runs three jobs; the config comparison runs every 600 s, first after
			// 1 s.
			es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
				if (DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runCompareTask();
				}
			}), 1L, 600, TimeUnit.SECONDS);

			// 检查地址可用性
			es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
				// Destination availability is checked every 30 s, first after 10 s.
				if (DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runCheckDestinationTask();
				}
			}), 10L, 30, TimeUnit.SECONDS);

			// 重传记录服务
			es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
				// Retry records are checked every 60 s, first after 10 s.
				if (DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runCheckRetryServiceTask();
				}
			}), 10L, 60, TimeUnit.SECONDS);

			// 检查修补快照
			es = Executors.newScheduledThreadPool(1);
			// The first-run delay comes from system property dts.consistence.check.begin, in
			// hours, default 1. A negative value becomes Integer.MAX_VALUE hours, pushing the
			// first run out of reach. The period comes from dts.consistence.check.interval,
			// default 4 hours.
			int delayInitialCheck = Integer.getInteger(DTS_CONSISTENCE_CHECK_BEGIN, 1);
			if (delayInitialCheck < 0) {
				delayInitialCheck = Integer.MAX_VALUE;
			}
			es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
				if (DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runCheckAndModifyTask();
				}
			}), delayInitialCheck, Integer.getInteger(DTS_CONSISTENCE_CHECK_INTERVAL, 4), TimeUnit.HOURS);

			// 删除过期日志
			es = Executors.newScheduledThreadPool(1);
			// One day in milliseconds: 24*3600*1000 = 86,400,000.
			long period = 24 * 3600 * 1000L;
			long initDelay = DateUtil.getTimeMillis("03:00:00") - System.currentTimeMillis();
			// A negative difference means the target time has already passed, so one period is
			// added. For example, a difference of -2 h becomes 24 h - 2 h = 22 h, which lands on
			// the next occurrence.
			initDelay = initDelay > 0 ? initDelay : period + initDelay;
			es.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
				if (DtsUtils.dtsEnable() && DtsService.isMaster()) {
					dcm.runDeleteDtsMonitorLogTask();
				}
			}), initDelay, period, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * For each account, checks and repairs every sync config item. Each item's result or failure
	 * is logged separately, so one failing item does not stop the rest. The per-account and
	 * cluster-wide durations are logged at the end.
	 */
	private void runCheckAndModifyTask() {
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
		final long clusterStart = System.currentTimeMillis();
		accounts.forEach(account -> {
			ThreadLifeCycleManager.start();

			RequestContext rc = RequestContext.create();
			rc.setAccountId(account.getAccountId());
			rc.setTenantId(account.getTenantId());

			// The account is skipped during an upgrade. end() is called here because this return
			// happens before the try/finally below.
			if (UpgraderStatus.status.isUpgradering()) {
				ThreadLifeCycleManager.end();
				return;
			}
			try {
				if (DtsAccountPower.isAccountDtsEnable()) {
					long accountStart = System.currentTimeMillis();
					Map<String, SyncConfigInfo> configs = DtsSnapConfigDao.instance.getConfigItems();
					configs.forEach((k, v) -> {
						// 取出配置
						DestinationTransRule rule = new DestinationTransRule();
						// Rebuilds the destination rule from the snapshot row to look up the
						// DestinationRuleConfig passed to Checker.
						rule.setBusinessType(v.getBusinessType());
						rule.setRegion(v.getRegion());
						rule.setType(DestinationType.getType(v.getDestinationtype()));
						rule.setMappingrule(v.getMappingrule());
						DestinationRuleConfig destinationConfig = DestinationRuleConfig.get(v.getEntitynumber(), rule);
						// 执行
						try {
							Map<String, Object> result = Checker.checkAndRepair(destinationConfig);
							StringBuilder sb = new StringBuilder();
							sb.append(destinationConfig.getShowName()).append("[").append(result).append("],");
							ExceptionLogger.log(DtsConfigMonitor.class, String.format("%s DTS CheckAndModifyTask result: %s ",account.getAccountId(),sb.toString()));
						} catch (Exception e) {
							ExceptionLogger.log(DtsConfigMonitor.class, String.format("%s run DTS CheckAndModifyTask error ",destinationConfig.getShowName()), e);
						}
					});
					ExceptionLogger.log(DtsConfigMonitor.class, String.format("%s DTS CheckAndModifyTask spends %s ms",account.getAccountId(),System.currentTimeMillis() - accountStart));
				}
			} catch (Exception e) {
				ExceptionLogger.log(DtsConfigMonitor.class, "run DTS CheckAndModifyTask error ", e);
			}finally {
				ThreadLifeCycleManager.end();
			}
		});

		ExceptionLogger.log(DtsConfigMonitor.class, String.format("Cluster %s`s DTS CheckAndModifyTask spends %s ms", Instance.getClusterName(), System.currentTimeMillis() - clusterStart));
	}

	/**
	 * Runs queryAndSend for each account under that account's context. An exception in one account
	 * is logged and the loop moves on to the next.
	 */
	public void runCompareTask() {
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
		accounts.forEach(account -> {
			ThreadLifeCycleManager.start();

			RequestContext rc = RequestContext.create();
			rc.setAccountId(account.getAccountId());
			rc.setTenantId(account.getTenantId());

			if (UpgraderStatus.status.isUpgradering()) {
				ThreadLifeCycleManager.end();
				return;
			}
			try {
				queryAndSend();
			} catch (Exception e) {
				ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor error ", e);
			}finally {
				ThreadLifeCycleManager.end();
			}
		});
	}

	/**
	 * Follows the same per-account pattern as runCompareTask, calling RetryService.checkAndModify
	 * only for accounts with DTS enabled.
	 */
	public void runCheckRetryServiceTask() {
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
		accounts.forEach(account -> {
			ThreadLifeCycleManager.start();

			RequestContext rc = RequestContext.create();
			rc.setAccountId(account.getAccountId());
			rc.setTenantId(account.getTenantId());

			if (UpgraderStatus.status.isUpgradering()) {
				ThreadLifeCycleManager.end();
				return;
			}
			try {
				if (DtsAccountPower.isAccountDtsEnable()) {
					RetryService.checkAndModify();
				}
			} catch (Exception e) {
				ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor runCheckRetryServiceTask error ", e);
			}finally {
				ThreadLifeCycleManager.end();
			}
		});
	}

	/**
	 * Follows the same per-account pattern, delegating to checkDestination.
	 */
	public void runCheckDestinationTask() {
		List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
		accounts.forEach(account -> {
			ThreadLifeCycleManager.start();

			RequestContext rc = RequestContext.create();
			rc.setAccountId(account.getAccountId());
			rc.setTenantId(account.getTenantId());

			if (UpgraderStatus.status.isUpgradering()) {
				ThreadLifeCycleManager.end();
				return;
			}
			try {
				checkDestination();
			} catch (Exception e) {
				ExceptionLogger.log(DtsConfigMonitor.class, "DtsConfigMonitor checkDestination error ", e);
			}finally {
				ThreadLifeCycleManager.end();
			}
		});
	}

	/**
	 * Moves destinations between working and suspend by probing them. A working one that fails the
	 * availability check is suspended, and a suspended one that passes is resumed with the ids
	 * from the retry list. Any other status is left untouched.
	 */
	private void checkDestination() {
		if (DtsAccountPower.isAccountDtsEnable()) {
			List<AddressStatus> ls = DtsSnapConfigDao.instance.getDestinationInfoForWork();
			ls.forEach(v -> {
				String destype = v.getDestinationtype();
				String region = v.getRegion();
				String status = v.getStatus();
				if (ConfigureItemStatus.working.getName().equals(status)) {
					if (!DestinationCheckerFactory.getChecker(destype, region).isAvailable()) {
						// 地址不可用 更改状态
						DtsSnapConfigDao.instance.suspend(destype, region);
					}
				} else if (ConfigureItemStatus.suspend.getName().equals(status)) {
					if (DestinationCheckerFactory.getChecker(destype, region).isAvailable()) {
						// 地址可用
						List<Long> notResume = RetryStroage.get().queryRetryList();
						DtsSnapConfigDao.instance.resume(destype, region, notResume);
					}
				}
			});
		}
	}

	/**
	 * 查询出所有的dts定义数据，然后全量比对
	 */
	public void queryAndSend() {
		// Uses a recorder whose callbacks do nothing, for callers such as the scheduled comparison
		// that collect no results.
		this.queryAndSend(new MonitorRecorder() {

			@Override
			public void recordFind(List<SyncConfigCompareInfo> configList) {

			}

			@Override
			public void recordSend(SyncConfigCompareInfo configInfo) {
			}

			@Override
			public void recordNotAvailable(SyncConfigCompareInfo configInfo) {
			}
		});
	}

	/**
	 * 查询出所有的dts定义数据，然后全量比对
	 */
	public void queryAndSend(MonitorRecorder recorder) {
		// Each changed config is sent only if its destination is reachable. Otherwise the failure
		// is logged, written to the oplog with a stack trace and reported as a config-init error,
		// and the item is not sent.
		if (DtsAccountPower.isAccountDtsEnable()) {
			List<SyncConfigCompareInfo> compareList = DtsSnapConfigDao.instance.getDtsConfigChanged();
			compareList.forEach(v -> {
				if (DestinationCheckerFactory.getChecker(v.getDestinationtype(), v.getRegion()).isAvailable()) {
					this.sendConfig(v);
					recorder.recordSend(v);
				} else {
					recorder.recordNotAvailable(v);
					String msg = "DTS destination address not avaiable for  " + v;
					ExceptionLogger.log(DtsConfigMonitor.class, msg);
					Exception e = new RuntimeException(msg);
					Oplog.get().error(v, ExceptionLogger.getStack(e));
					DtsStatusReporterFactory.get().confInitReportError(e, v.getDestinationEntityConfig());
				}
			});
			// recordFind is called only when no changed config was found, and then receives the
			// empty list.
			if (compareList.size() == 0) {
				recorder.recordFind(compareList);
			}
		}
	}

	/**
	 * Posts the changed config under DTS_CONFIG_CHANGE_KEY to the init_config_queue, then records
	 * the oplog task as submit_sync_task.
	 */
	private void sendConfig(SyncConfigCompareInfo v) {
		Map<String, Object> m = new HashMap<>();
		m.put(DTS_CONFIG_CHANGE_KEY, v);
	    DtsMsgSender.send("dts", "kd.bos.service.dts.init_config_queue" ,m);
		Oplog.get().recordTask(v, Status.submit_sync_task);
	}

	/**
	 * 删除同步日志，并删除过期的监控日志
	 */
	private void runDeleteDtsMonitorLogTask() {
		// Sync-log deletion is skipped when system property dts.log.keep is true. If it fails, the
		// failure is logged and the index cleanup below still runs.
		if (DtsAccountPower.isAccountDtsEnable()) {
			if (!Boolean.getBoolean("dts.log.keep")) {
				try {
					DtsSnapConfigDao.instance.deleteDataSyncLog();
				} catch (Exception e) {
					ExceptionLogger.error(DtsConfigMonitor.class, "dts delDtsMonitorLog error", e);
				}
			}
			String logDay = System.getProperty("dts.monitor.log.day", "7");
			// The cutoff is the start of today minus dts.monitor.log.day days, default 7; with 7,
			// documents stamped seven days before today's start or earlier are matched. A
			// non-numeric value makes parseInt throw before any delete.
			Date beforeDay = DateUtil.addDay(DateUtil.getNowDayBegin(), -Integer.parseInt(logDay));
			DeleteByQueryRequest request = new DeleteByQueryRequest(new String[] { StoreageHelper.indexName });

			// The range uses lte, so documents whose dts_timestap equals the cutoff are deleted
			// too.
			QueryBuilder queryBuilder = QueryBuilders.rangeQuery("dts_timestap").lte(beforeDay.getTime());
			request.setQuery(queryBuilder);
			long delNum = 0L;
			try {
				BulkByScrollResponse response = StoreageHelper.getRestClient().deleteByQuery(request,
						RequestOptions.DEFAULT);
				// Only the deleted-document count is read from the response and logged. An
				// IOException from the client is logged and the task ends.
				delNum = response.getStatus().getDeleted();
				ExceptionLogger.log(DtsConfigMonitor.class, "dts delete monitor log time:{}, num={}:", new Object[] { new Date(), delNum });
			} catch (IOException e) {
				ExceptionLogger.error(DtsConfigMonitor.class, "dts delDtsMonitorLog error", e);
			}
		}
	}

}
