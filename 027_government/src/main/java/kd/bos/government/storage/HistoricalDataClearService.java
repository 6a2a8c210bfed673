/*
 * Enum singleton that starts one daemon scheduler thread; each run resolves the storage type from
 * the system property and calls that storage's clearHistoryData with Constant.STORAGE_DAYS_MAX.
 */
package kd.bos.government.storage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.government.Constant;
import kd.bos.government.StorageType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Once a day (the first time an hour after start) clears the governance data older than
 * apm.gov.storage.days (1) from the storage of apm.gov.invoke.report.storage.type (elasticsearch).
 */
public enum HistoricalDataClearService {
    INSTANCE;

    private static final Log log = LogFactory.getLog(HistoricalDataClearService.class);

    private ScheduledExecutorService executor;

    /**
     * Synchronized with the null check so repeated calls schedule the task only once; the daemon
     * thread does not keep the JVM alive.
     */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "HistoricalDataClearService");
            t.setDaemon(true);
            return t;
        });
        executor.scheduleAtFixedRate(() -> {
            // The catch keeps the schedule going, since an exception escaping a fixed-rate task
            // cancels all its later runs.
            try {
                StorageType type = StorageType.getStorageType(System.getProperty(Constant.APM_STORAGE_TYPE, "elasticsearch"));
                StorageFactory.getStorage(type).clearHistoryData(Constant.STORAGE_DAYS_MAX);
            } catch (Exception e) {
                log.warn("HistoricalDataClearService: clear history data failed", e);
            }
        }, 1, 24, TimeUnit.HOURS);
    }
}
