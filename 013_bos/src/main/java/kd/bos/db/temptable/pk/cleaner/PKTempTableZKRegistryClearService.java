/*
 * Runs in the background and removes the ZooKeeper-registered temp tables of instances that are no
 * longer alive. After the start-up delay, doTask runs once per interval under one cluster-wide
 * lock. A node that cannot take the lock within ten seconds skips that round. For each registered
 * instance that is not alive, every table it recorded is dropped, then the instance's registration
 * is removed.
 */
package kd.bos.db.temptable.pk.cleaner;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.zookeeper.PKTempTableZookeeperRegistry;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Every db.pktemp.clearservice.interval_minute (after the start-up delay), under the cluster's
 * lock: drops the temp tables registered in ZooKeeper by instances that are no longer alive, then
 * their registration.
 */
public class PKTempTableZKRegistryClearService implements Runnable {
    private static final Log log = LogFactory.getLog("DB-TEMP-TABLE");

    @Override
    public void run() {
        OperationContextCreator.getOrCreateForBos();
        try {
            Thread.sleep(PKTempTableConfig.getClearStartupDelayMinute() * 60_000L);
            while (!Thread.currentThread().isInterrupted()) {
                doTask();
                Thread.sleep(PKTempTableConfig.getClearIntervalMinute() * 60_000L);
            }
        } catch (InterruptedException e) {
            log.warn("PKTempTableZKRegistryClearService interrupted.");
        }
    }

    public void doTask() {
        // A single lock key ending in "zookeeper", unlike the per-account keys of the database
        // cleaner, so one node at a time cleans the whole registry.
        DLock lock = DLock.create(PKTempTableConfig.DLOCK_KEY_CLEAR_SERVICE + "zookeeper").fastMode();
        if (!lock.tryLock(10000L)) {
            return;
        }
        try {
            PKTempTableZookeeperRegistry registry = PKTempTableZookeeperRegistry.getInstance();
            for (String instanceId : registry.getRegistInstances()) {
                if (registry.isInstanceAlive(instanceId)) {
                    continue;
                }
                for (PKTempTablePooledObject obj : registry.getRegistPKTempTables(instanceId)) {
                    // Each table's own recorded context is set on this thread for its drop, since
                    // one instance may hold tables of different tenants and accounts.
                    // try-with-resources closes that context afterwards.
                    try (AutoCloseable ignored = obj.getRequestContextInfo().setupThreadRequestContext()) {
                        PKTempTableUtil.dropPKTable(obj.getTable(), obj.getRoute());
                    } catch (Exception ex) {
                        log.error("PKTempTable drop table of crashed instance " + instanceId + " failed: " + ex.getMessage(), ex);
                    }
                }
                registry.unRegistInstance(instanceId);
                log.info("PKTempTable cleared the tables of crashed instance " + instanceId);
            }
        } catch (Exception e) {
            log.error("PKTempTable zookeeper registry clear failed: " + e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }
}
