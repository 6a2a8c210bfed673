package kd.bos.archive.schedule.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.schedule.cron.CronTask;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.xdb.eventbus.redis.RedisStore;

/**
 * 定时任务信息管理。
 */
public final class ScheduleTaskStore {

  private static final RedisStore redisStore =
      new RedisStore(Instance.getClusterName() + "#ArchiveTask#", 120);

  /**
   * 查询需要运行的定时任务。
   * 
   * @return {@code List<CronTask>}
   */
  public static List<CronTask> loadCronTaskList() {
    // Only enabled schedules are loaded.
    return DB.query(DBRoute.basedata,
        "select fid,fcronexpr from t_cbs_archi_schedule where fenable=?", new Object[] {Boolean.TRUE},
        rs -> {
          List<CronTask> list = new ArrayList<>(16);
          while (rs.next()) {
            CronTask task = new CronTask(rs.getLong(1), rs.getString(2));
            list.add(task);
          }
          return list;
        });
  }

  /**
   * 查询定时任务是否正在运行。
   * 
   * @param id 定时任务ID
   * @return boolean
   */
  public static boolean isRunning(long id) {
    // Keys are the id plus a suffix, for example "42.running". A missing key or any value other
    // than "1" counts as not running.
    return "1".equals(redisStore.get(id + ".running"));
  }

  /**
   * 标记定时任务为需停止状态。
   * 
   * @param id 定时任务ID
   */
  public static void markStop(long id) {
    redisStore.set(id + ".stop", "1");
  }

  /**
   * 查询定时任务是否为标记停止状态。
   * 
   * @param id 定时任务ID
   * @return boolean
   */
  public static boolean isMarkStop(long id) {
    return "1".equals(redisStore.get(id + ".stop"));
  }

  /**
   * 定时任务已经停止。
   * 
   * @param id 定时任务ID
   */
  static void onStopped(long id) {
    // Clears both flags so a later run of the same id does not see a stale stop mark.
    redisStore.remove(id + ".running");
    redisStore.remove(id + ".stop");
  }

  /**
   * 标记定时任务为运行中。
   * 
   * @param id 定时任务ID
   * @param forceKeep 是否强制标记；为false时仅对已在运行中的任务续期标记。
   */
  static void keepRunning(long id, boolean forceKeep) {
    // With forceKeep false, the running mark is only renewed if it is already present. A lapsed
    // mark is never recreated here.
    if (forceKeep || isRunning(id)) {
      redisStore.set(id + ".running", "1");
    }
  }
}
