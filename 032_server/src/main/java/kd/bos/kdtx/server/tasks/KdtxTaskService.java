/*
 * Registers the coordinator's background jobs as a lifecycle service, and only on a TCC server
 * node. start creates a four-thread scheduler. It runs the prepare, commit and rollback retry
 * tasks at the configured delay, offset so they do not all begin together. It also runs the
 * history cleanup once a day at the configured hour.
 */
package kd.bos.kdtx.server.tasks;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.framework.lifecycle.Service;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.util.AppUtils;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;

public class KdtxTaskService implements Service {
    private static final int THREAD_POOL_COUNT = 4;
    private static final int DELAY = 60;

    @Override
    public String getName() {
        return "kdtx-task-service";
    }

    @Override
    public void start() {
        // Nodes that are not TCC servers schedule nothing.
        if (!AppUtils.isTCCServer()) {
            return;
        }

        ExceptionLogger.info(KdtxTaskService.class, "kdtx task start...");
        ScheduledExecutorService ses = Executors.newScheduledThreadPool(THREAD_POOL_COUNT);

        // The three retry tasks share one period but start at 0 s, 20 s and two thirds of the
        // delay; with a 60 s delay that is 0, 20 and 40 s.
        ses.scheduleWithFixedDelay(new PrepareTask(), 0, TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        ses.scheduleWithFixedDelay(new CommitTask(), 20, TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        ses.scheduleWithFixedDelay(new RollbackTask(), TransCoordinatorConfig.getTaskDelay() * 2 / 3, TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        // Fixed rate with a one-day period, so cleanup keeps to the trigger hour set by the first
        // delay.
        ses.scheduleAtFixedRate(new CleanUpTask(), getInitialDelay(), TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return true;
    }

    /**
     * Seconds until the next trigger hour on the hour. At 14:30 with hour 2, today's 02:00 has
     * passed, so tomorrow's 02:00 is used, giving 41400 s.
     */
    private long getInitialDelay() {
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime nextRun = now.withHour(TransCoordinatorConfig.getTriggerHour()).withMinute(0).withSecond(0);
        if (now.compareTo(nextRun) > 0) {
            nextRun = nextRun.plusDays(1);
        }

        Duration duration = Duration.between(now, nextRun);
        return duration.getSeconds();
    }

}
