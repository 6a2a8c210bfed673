/*
 * Drops the temp tables that the registry reports as leaked, one account at a time. start launches
 * a thread that runs a single doTask pass. The pass does nothing unless the clear-leak flag is on,
 * and each account is handled under its own distributed lock, so only the holder works on that
 * account.
 */
package kd.bos.db.temptable.pk.cleaner;

import java.util.List;

import kd.bos.db.temptable.pk.PKTempTableAccountUtils;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.dc.api.model.Account;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

public class PKTempTableLeakClearService {

	private static final Log log = LogFactory.getLog("DB");

	public void start() {
		Runnable leakClearRunner = ThreadLifeCycleManager.wrapRunnable(new Run(this));
		Thread leakClearThread = new Thread(leakClearRunner, PKTempTableLeakClearService.class.getSimpleName());
		leakClearThread.start();
	}

	public void doTask() {
		if(!PKTempTableConfig.isClearLeakTable()){
			return;
		}
		for(Account account : PKTempTableAccountUtils.getAllAccountsOfCurrentEnv()) {
			try{
				// A failure is logged per account, so the remaining accounts are still processed.
				doTask0(account);
			} catch (Exception ex) {
				log.error("ClearLeakTempTableError:" + ex.getMessage(), ex);
			}
			
		}
	}

	private void doTask0(Account account) {
		DLock dlock = DLock.create(PKTempTableConfig.DLOCK_KEY_LEAK_CLEAR_SERVICE + account.getAccountId()).fastMode();
		// 获取不到锁 代表已经有实例在执行
		if (!dlock.tryLock(10000L)) {
			return;
		}
		try {
			List<PKTempTablePooledObject> leakPKTempTables = PKTempTableRegistry.get().getLeakPKTempTables(account);
			for(PKTempTablePooledObject table : leakPKTempTables) {
				// Each drop runs inside the request context saved with the table, which
				// try-with-resources closes; a failed drop is logged and the next table is tried.
				try(AutoCloseable ac = table.getRequestContextInfo().setupThreadRequestContext()) {
					PKTempTableUtil.dropPKTable(table.getTable(), table.getRoute());
				}catch (Exception ex){
					log.error("DropLeakTempTableError: " + ex.getMessage(), ex);
				}
			}
		} finally {
			dlock.unlock();
		}
	}

	static class Run implements Runnable {
		/**
		 * Holds the service so the wrapped runnable can call doTask on it.
		 */
		private final PKTempTableLeakClearService service;

		public Run(PKTempTableLeakClearService service) {
			this.service = service;
		}

		@Override
		public void run() {
			service.doTask();
		}

	}
}
