/*
 * Runs a once-a-minute cron loop on one daemon thread over tasks grouped by tenant and account,
 * each task paired with a distributed lock. addTask, removeTask and removeExcludeTask pick the
 * account group from the calling thread's RequestContext, and they ignore calls until startService
 * sets running (removeTask only when asked to check). Each round, every task of every account
 * whose next fire time falls inside the current one-minute window is submitted to ScheduleService.
 * stopService interrupts the loop, removes every task, marking it stopped in ScheduleTaskStore and
 * closing its lock, and then clears all state.
 */
package kd.bos.archive.schedule.cron;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.schedule.task.ScheduleService;
import kd.bos.archive.schedule.task.ScheduleTaskStore;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.util.DisCardUtil;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;

public final class CronService implements ArchiveLogable {

  private static final CronService INSTANCE = new CronService();

  public static CronService get() {
    return INSTANCE;
  }

  /**
   * The outer key is tenantId + '#' + accountId, for example "t1#a2"; the inner map is keyed by
   * task id.
   */
  private final Map<String, Map<Long, CronTask>> accountScheduledTaskMap = new ConcurrentHashMap<>();

  private final AtomicBoolean running = new AtomicBoolean();

  /**
   * Created by startService and interrupted by stopService to cut short the loop's sleep.
   */
  private Thread cornThread;

  /**
   * Keyed by task id alone, across all accounts; an entry is closed and dropped whenever its task
   * is removed.
   */
  private Map<Long, DLock> scheduledTaskLockMap = new ConcurrentHashMap<>();

  private CronService() {

  }

  private Map<Long, CronTask> getScheduledTaskMap() {
    RequestContext rc = RequestContext.get();
    // The key comes from the calling thread's request context, so callers must run under the
    // target account's context.
    String key = rc.getTenantId() + '#' + rc.getAccountId();
    Map<Long, CronTask> ret = accountScheduledTaskMap.get(key);
    // The plain get serves the common case, and computeIfAbsent makes concurrent first callers
    // share one map.
    if (ret == null) {
      ret = accountScheduledTaskMap.computeIfAbsent(key,
          (k) -> new ConcurrentHashMap<>());
    }
    return ret;
  }

  /**
   * 剔除不在期望列表中的任务。
   * 
   * @param excludes 期望的任务列表。
   */
  public void removeExcludeTask(List<CronTask> excludes) {
    if (!running.get()) {
      return;
    }
    // Any scheduled id of the current account that is missing from this set is removed, so an
    // empty list removes all of that account's tasks.
    Set<Long> ids = new HashSet<>(excludes.size());
    for (CronTask task : excludes) {
      ids.add(task.getId());
    }
    // The keys are copied first because removeTask mutates the map being walked.
    for (long id : new ArrayList<>(getScheduledTaskMap().keySet())) {
      if (!ids.contains(id)) {
        removeTask(id, true);
      }
    }
  }

  /**
   * 移除调度任务
   * 
   * @param id 任务ID。
   */
  public void removeTask(long id, boolean checkRunning) {
    // Passing checkRunning as false lets a task be removed even while the service is stopped.
    if (checkRunning && !running.get()) {
      return;
    }
    removeTask(getScheduledTaskMap(), id);
  }

  private void removeTask(Map<Long, CronTask> scheduledTaskMap, long id) {
    CronTask task = scheduledTaskMap.remove(id);
    // A duplicate or unknown id gives null here, so no stop mark is written and no lock is closed.
    if (task != null) {
      log.info("Remove archive cron task: " + task);
      ScheduleTaskStore.markStop(id);
      log.info("Archive cron task removed: " + task);
      DLock lock = scheduledTaskLockMap.remove(id);
      if (lock != null) {
        lock.close();
      }
    }
  }

  /**
   * 添加调度任务。
   * 
   * @param task 定时任务，如已完成添加，则更新定时任务
   * @param scheduledLock 任务对应的分布式锁
   */
  public void addTask(CronTask task, DLock scheduledLock) {
    if (!running.get()) {
      return;
    }
    final long id = task.getId();
    Map<Long, CronTask> scheduledTaskMap = getScheduledTaskMap();
    CronTask existedTask = scheduledTaskMap.get(id);
    if (existedTask == null) {
      log.info("Add cron task: " + task);
      // A later addTask for an existing id does not replace this lock; the lock passed with that
      // call is ignored.
      scheduledTaskLockMap.put(id, scheduledLock);
      scheduledTaskMap.put(id, task);
    } else if (!existedTask.getExpr().equals(task.getExpr())) {
      log.info("Update cron task: " + existedTask + "->" + task);
      existedTask.resetExpr(task.getExpr());
    }
  }

  /**
   * 启动CRON调度服务.
   */
  public void startService() {
    if (!running.compareAndSet(false, true)) {
      return;
    }
    log.info("Start archive cron service...");
    cornThread = new Thread() {
      @Override
      public void run() {
        roundTask();
      }
    };
    cornThread.setDaemon(true);
    cornThread.setName("archive-cron-service");
    cornThread.start();
  }

  /**
   * 停止调度服务。
   */
  public void stopService() {
    if (!running.compareAndSet(true, false)) {
      return;
    }
    log.info("Stopping archive cron service...");
    // The interrupt wakes sleepUntilNextRound, and the loop then exits once it sees running is
    // false.
    cornThread.interrupt();
    try {
      for (Map<Long, CronTask> scheduledTaskMap : accountScheduledTaskMap.values()) {
        for (long id : new ArrayList<>(scheduledTaskMap.keySet())) {
          // Removes from this account's map directly, since the calling thread's context may belong
          // to another account or be absent.
          removeTask(scheduledTaskMap, id);
        }
      }
      log.info("Archive cron service stopped.");
    } finally {
      // Both maps are cleared even if a removal throws, so a later startService begins with no
      // tasks.
      accountScheduledTaskMap.clear();
      scheduledTaskLockMap.clear();
    }
  }

  /**
   * 循环分钟任务
   */
  private void roundTask() {
    long minuteTS = 60000;
    // 初始化为当前分钟起点，秒和毫秒为0
    ZonedDateTime beginTime = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    while (running.get()) {
      long ts = System.currentTimeMillis();
      ZonedDateTime nextBeginTime = beginTime.plusMinutes(1);
      // Snapshot copies let tasks be added or removed by other threads during a round.
      for (Map<Long, CronTask> scheduledTaskMap : new ArrayList<>(accountScheduledTaskMap.values())) {
        for (CronTask task : new ArrayList<>(scheduledTaskMap.values())) {
          // running is checked per task so that a stop can end a round partway through.
          if (!running.get()) {
            return;
          }
          try {
            ZonedDateTime fireTime = task.getCornExpression().nextTimeAfter(beginTime);
            // fireTime <= nextBeginTime
            if (!fireTime.isAfter(nextBeginTime)) {
              fireCronTask(task);
            }
          } catch (Exception e) {
            // A failure in one task is logged, and the remaining tasks in the round still run.
            log.info("Archive cron task failed to schedule: " + task + ", " + e);
          }
        }
      }
      // The window advances by exactly one minute regardless of the clock, so windows stay
      // contiguous and a slow round is caught up without a sleep.
      beginTime = nextBeginTime;
      // The remaining time is 60000 minus the round's duration. For example, a 1500 ms round
      // leaves a 58500 ms sleep, and a round longer than 60000 ms skips sleeping.
      ts = minuteTS + ts - System.currentTimeMillis();
      if (ts > 0) {
        sleepUntilNextRound(ts);
      }
    }
  }

  private void fireCronTask(CronTask task) {
    log.info("Schedule archive cron task: " + task);
    ScheduleService.get().submit(task);
  }

  private void sleepUntilNextRound(long ts) {
    try {
      Thread.sleep(ts);
    } catch (InterruptedException e) {
      // The interrupt is swallowed here; the while condition then re-checks running.
      DisCardUtil.discard();
    }
  }
}
