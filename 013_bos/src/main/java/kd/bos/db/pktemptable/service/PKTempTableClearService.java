/*
 * Periodically finds timed-out temp tables and queues them for async drop. Each run takes a
 * snapshot of the known request-context and route pairs; for each pair whose clear lock it
 * acquires, it queries the metadata for timed-out names inside that request context, offers them
 * to the drop service, then refreshes the lock. The first run comes 5 to 6 minutes after start,
 * then one runs every half clear timeout.
 */
package kd.bos.db.pktemptable.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.utils.ExecutorServiceUtil;
import kd.bos.db.pktemptable.utils.PKTempTableClearLockUtils;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableClearService implements PKTempTableDaemonService {

    private static final PKTempTableClearService INSTANCE = new PKTempTableClearService();

    private static final Logger log = LoggerFactory.getLogger(PKTempTableClearService.class);

    private final PKTempTableRuntimeContext runtimeContext = PKTempTableRuntimeContext.getInstance();

    private final PKTempTableAsyncDropService dropService = PKTempTableAsyncDropService.getInstance();

    private final AtomicBoolean started = new AtomicBoolean(false);

    public void clear() {
        final List<PKTempTableRuntimeContext.Context> runs = runtimeContext.snapshotRuntimeContext();
        for (PKTempTableRuntimeContext.Context each : runs) {
            if (PKTempTableClearLockUtils.tryLock(each.getRc(), each.getRoute(), getLockedExpire())) {
                queryTimeoutTableToDrop(each);
                // Refreshing after the scan extends the lock by the full expiry measured from the
                // end of the scan.
                PKTempTableClearLockUtils.refreshLock(each.getRc(), each.getRoute(), getLockedExpire());
            }
        }
    }

    private void queryTimeoutTableToDrop(PKTempTableRuntimeContext.Context context) {
        try (AutoCloseable ignore = context.getRc().setupThreadRequestContext()) {
            List<String> tableNames = PKTempTableMetaUtils.queryTimeoutList(context.getRoute());
            // Names already offered are removed from each re-query, so tables still listed while
            // their drops are pending are not queued twice; the loop ends when a query brings
            // nothing new or after 100 rounds.
            Set<String> offered = new HashSet<>();
            int cycle = 100;
            while (!tableNames.isEmpty() && cycle > 0) {
                cycle--;
                for (String name : tableNames) {
                    dropService.offer(new PKTempTableDropRequest(context.getRc(), context.getRoute(), name, context.getOperator(), false));
                }
                offered.addAll(tableNames);
                tableNames = PKTempTableMetaUtils.queryTimeoutList(context.getRoute());
                tableNames.removeAll(offered);
            }

        } catch (Exception ex) {
            // A failure here only logs, so the remaining contexts in clear() still get their turn.
            log.warn("Query time out table to async drop queue fail,msg:{}", ex.getMessage(), ex);
        }
    }

    static PKTempTableClearService getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            ScheduledExecutorService reuseExecutor = ExecutorServiceUtil
                    .newSingleThreadScheduledExecutor(this.getClass().getSimpleName());
            reuseExecutor.scheduleAtFixedRate(this::clear, getDelayStartMillis(), getSchedulePeriod(), TimeUnit.MILLISECONDS);
        }
    }

    private long getDelayStartMillis() {
        // nextInt(1, 60) yields 1 to 59, so the delay is 301,000 to 359,000 ms.
        return 5 * 60 * 1000 + ThreadLocalRandom.current().nextInt(1, 60) * 1000;
    }

    //定时保证在回收时限内检查两次
    private int getSchedulePeriod() {
        // Example: a 60 minute clear timeout gives 1,800,000 ms; integer division turns a 1 minute
        // timeout into 0, which scheduleAtFixedRate rejects with IllegalArgumentException.
        return (PKTempTableConfig.getTableClearTimeoutMinute() / 2) * 60 * 1000;
    }

    //锁失效时间设定为检查期限+5分钟
    private int getLockedExpire() {
        // Example: a 60 minute timeout gives 30 plus 5 minutes, 2,100,000 ms, so the lock outlasts
        // one schedule period.
        return ((PKTempTableConfig.getTableClearTimeoutMinute() / 2) + 5) * 60 * 1000;
    }
}
