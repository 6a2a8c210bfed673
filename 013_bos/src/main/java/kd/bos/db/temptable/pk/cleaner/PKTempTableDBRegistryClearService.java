/*
 * Runs in the background and, account by account, asks the database registry to clear the temp
 * tables of instances whose heartbeat stopped. run sets up a BOS operation context, waits the
 * start-up delay, then calls doTask once per interval until the thread is interrupted. doTask
 * takes a per-account distributed lock, so only one node cleans a given account at a time.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.temptable.pk.PKTempTableAccountUtils;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.db.PKTempTableDBRegistry;
import kd.bos.dc.api.model.Account;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Every db.pktemp.clearservice.interval_minute (after the start-up delay), for each account under
 * its lock: drops the temp tables of the instances whose database registry heartbeat stopped.
 */
public class PKTempTableDBRegistryClearService implements Runnable {
    private static final Log log = LogFactory.getLog("DB-TEMP-TABLE");

    @Override
    public void run() {
        OperationContextCreator.getOrCreateForBos();
        try {
            // Minutes are turned into milliseconds in long arithmetic: a delay of 5 gives 300,000
            // ms. An interrupt during either sleep leaves the loop through the catch.
            Thread.sleep(PKTempTableConfig.getClearStartupDelayMinute() * 60_000L);
            while (!Thread.currentThread().isInterrupted()) {
                doTask();
                Thread.sleep(PKTempTableConfig.getClearIntervalMinute() * 60_000L);
            }
        } catch (InterruptedException e) {
            log.warn("PKTempTableDBRegistryClearService interrupted.");
        }
    }

    public void doTask() {
        for (Account account : PKTempTableAccountUtils.getAllAccountsOfCurrentEnv()) {
            DLock lock = DLock.create(PKTempTableConfig.DLOCK_KEY_CLEAR_SERVICE + account.getAccountId()).fastMode();
            // If the lock is not obtained within ten seconds, this account is skipped until the
            // next round.
            if (!lock.tryLock(10000L)) {
                continue;
            }
            try {
                PKTempTableDBRegistry.getInstance().clearCrashInstances(account);
            } catch (Exception e) {
                log.error("PKTempTable clear crashed instances of " + account + " failed: " + e.getMessage(), e);
            } finally {
                lock.unlock();
            }
        }
    }
}
