/*
 * Singleton that keeps CronService in step with the archive schedules of the accounts and runs the
 * schedules that fire. start creates one daemon worker thread and a daemon timer that calls scan
 * repeatedly. For each account, scan loads the schedules and closes the locks of schedules that
 * have gone. It then takes a distributed lock per schedule and registers a schedule with
 * CronService only while this node holds that lock. submit runs a schedule on the worker thread,
 * guarded by a running flag in ScheduleTaskStore. stop cancels the timer, shuts the worker down
 * and closes every held lock; heldLocks is a concurrent map because the timer thread and the
 * callers of stop both use it.
 */
package kd.bos.archive.schedule.task;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.schedule.cron.CronService;
import kd.bos.archive.schedule.cron.CronTask;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.util.Accounts;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Keeps the cron service in step with the enabled archive schedules of the accounts (one node
 * schedules a given schedule: the holder of its lock), and turns a fired schedule into archive
 * tasks.
 */
public final class ScheduleService implements ArchiveLogable {

    private static final ScheduleService INSTANCE = new ScheduleService();

    public static ScheduleService get() {
        return INSTANCE;
    }

    /**
     * The schedule locks this node holds, by tenant#account and schedule id.
     */
    private final Map<String, Map<Long, DLock>> heldLocks = new ConcurrentHashMap<>();

    /**
     * Non-null means started; start and stop test it under the instance lock, so a second start or
     * stop does nothing.
     */
    private Timer scanTimer;

    private ExecutorService executor;

    private ScheduleService() {
    }

    public synchronized void start() {
        if (scanTimer != null) {
            return;
        }
        // A single thread, so the fired schedules of every account run one after another on this
        // node.
        executor = ThreadLifeCycleManager.wrapExecutorService(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "archive-schedule-service");
            t.setDaemon(true);
            return t;
        }));
        scanTimer = new Timer("archive-schedule-scan", true);
        // The first scan runs at once (delay 0), then one scan per configured interval.
        scanTimer.schedule(ThreadLifeCycleManager.wrapTimerTask(this::scan), 0, ArchiveServiceConfig.getScanInterval());
    }

    public synchronized void stop() {
        if (scanTimer == null) {
            return;
        }
        scanTimer.cancel();
        scanTimer = null;
        // shutdown lets runs already queued finish; the locks are closed right after without
        // waiting for them.
        executor.shutdown();
        // Closing every lock frees the schedules for any node whose next scan gets the lock.
        heldLocks.values().forEach(m -> m.values().forEach(this::closeLock));
        heldLocks.clear();
    }

    /**
     * Logs instead of throwing, so one failed close does not stop the others from closing or being
     * removed from the map.
     */
    private void closeLock(DLock lock) {
        try {
            lock.close();
        } catch (Exception e) {
            log.error("archive schedule lock close failed", e);
        }
    }

    /**
     * Loads each enabled account's schedules and hands the cron service those this node schedules.
     */
    void scan() {
        for (RequestContext rc : Accounts.getAccountRequestContext()) {
            try {
                // Sets the account's context on the timer thread, so that AccountEnable and
                // ScheduleTaskStore read that account.
                RequestContext.copyAndSet(rc);
                if (!AccountEnable.isAccountEnable()) {
                    continue;
                }
                List<CronTask> tasks = ScheduleTaskStore.loadCronTaskList();
                // One inner map per account, keyed "tenantId#accountId".
                Map<Long, DLock> locks = heldLocks.computeIfAbsent(rc.getTenantId() + '#' + rc.getAccountId(),
                        k -> new ConcurrentHashMap<>());
                CronService.get().removeExcludeTask(tasks);
                // A held lock whose schedule id is no longer in the loaded list is closed and
                // removed.
                locks.entrySet().removeIf(entry -> {
                    if (tasks.stream().noneMatch(t -> t.getId() == entry.getKey())) {
                        closeLock(entry.getValue());
                        return true;
                    }
                    return false;
                });
                for (CronTask task : tasks) {
                    // The schedule carries its account's context, which submit restores on the
                    // worker thread.
                    task.setRequestContext(rc);
                    DLock lock = locks.get(task.getId());
                    if (lock == null) {
                        // The lock path is /archive/schedule/<accountId>/<scheduleId>. A node that
                        // fails tryLock closes its handle and skips the schedule, then tries again
                        // on its next scan.
                        lock = DLock.create("/archive/schedule/" + rc.getAccountId() + "/" + task.getId());
                        if (!lock.tryLock()) {
                            lock.close();
                            continue;
                        }
                        locks.put(task.getId(), lock);
                    }
                    // Called on every scan for each schedule this node holds, including ones
                    // registered on earlier scans.
                    CronService.get().addTask(task, lock);
                }
            } catch (Exception e) {
                log.error("archive schedule scan failed, tenantId=" + rc.getTenantId() + ", accountId=" + rc.getAccountId(), e);
            }
        }
    }

    /**
     * Runs a fired schedule once on this node's schedule thread; a run still going (here or marked
     * in the store) is not started again.
     */
    public void submit(CronTask task) {
        executor.execute(() -> {
            long id = task.getId();
            RequestContext.copyAndSet(task.getRequestContext());
            // The flag lives in the store, not in this object, so a run marked there by any holder
            // of the flag blocks this one.
            if (ScheduleTaskStore.isRunning(id)) {
                log.info("Archive schedule still running, skipped: " + task);
                return;
            }
            // Marked before running; the finally block clears it even when scheduleArchiveTask
            // throws.
            ScheduleTaskStore.keepRunning(id, true);
            try {
                ArchiveService.scheduleArchiveTask(id);
            } catch (Exception e) {
                log.error("Archive schedule failed: " + task, e);
            } finally {
                ScheduleTaskStore.onStopped(id);
            }
        });
    }
}
