/*
 * Runs archive moving as a node-wide singleton and schedules archive task batches. A daemon timer
 * walks every account context and, for enabled accounts, repeatedly claims unexecuted archive
 * tasks and submits them to a fixed-size thread pool. A claim needs the per-account/entity
 * distributed lock, a fresh reload of the task, and the node-local sets of moving and unfinished
 * entities. The shared counter and the waitForTaskFinish monitor throttle dispatch, and onHandOver
 * releases the lock and wakes the dispatcher. Static helpers create a task batch from a schedule,
 * reconcile each config's referenced basedata rows and record the outcome.
 */
package kd.bos.archive.service;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveBasedataRepository;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveScheduleRecordRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.TaskContainer;
import kd.bos.archive.task.TaskContainerRunner;
import kd.bos.archive.util.Accounts;
import kd.bos.bundle.BosRes;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.NetAddressUtils;
import kd.bos.xdb.util.ConcurrentHashSet;

public class ArchiveService implements ArchiveLogable {

    /**
     * Bound passed to DLock.tryLock when claiming an entity: 120 * 1000 = 120000.
     */
    private static final long LOCK_TIMEOUT = 120 * 1000;

    /**
     * Created eagerly when the class loads; get() always returns this one instance.
     */
    private static ArchiveService instance = new ArchiveService();

    public static ArchiveService get() {
        return instance;
    }

    //任务锁前缀
    public static String getArchiveTaskLockKey(String accountId, String entityName) {
        // Same key for every claim of one account/entity pair. For example, account "a1" and
        // entity "e1" give "/archive/task_dispatch/a1/e1", so dispatches for different entities do
        // not contend.
        return "/archive/task_dispatch/" + accountId + "/" + entityName;
    }

    /**
     * Volatile so the timer thread's dispatch loop sees stop() promptly. Once set, start() does
     * nothing.
     */
    private volatile boolean terminal = false;

    /**
     * Core and maximum sizes are equal, and the queue is unbounded, so submit does not reject
     * while running. dispatchTask uses the maximum size as its cap on runningTaskCount.
     */
    private ThreadPoolExecutor es = new ThreadPoolExecutor(ArchiveServiceConfig.getArchiveMovingThreads(), ArchiveServiceConfig.getArchiveMovingThreads(), 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());


    /**
     * Keys are "accountId#entitynumber". A key is added when this node claims an entity and
     * removed in onHandOver when the task finishes, or when the claim is not marked executing.
     */
    private final Set<String> movingEntitySet = new ConcurrentHashSet<>(); //正在执行归档实体集合
    /**
     * Keys are "accountId#entitynumber" for entities known to still have unfinished tasks. It lets
     * dispatch skip them without taking the distributed lock.
     */
    private final Set<String> unFinishedEntitySet = new ConcurrentHashSet<>(); //尚有未归档数据的实体集合

    /**
     * Monitor for the dispatcher's wait when the pool is full; fireTaskFinished notifies it.
     */
    private final Object waitForTaskFinish = new Object();

    /**
     * Raised after each successful submit and lowered only when onHandOver is called with isFinish
     * true.
     */
    private final AtomicInteger runningTaskCount = new AtomicInteger();

    public void start() {
        if (!terminal) {
            ArchiveUtil.logInfo("start archive moving task service...");
            terminal = false;
            Timer timer = new Timer("ARCHIVE-MOVE-TASK", true);
            // The first run is after 30000 ms, then repeats every configured moving interval on a
            // daemon thread.
            timer.schedule(ThreadLifeCycleManager.wrapTimerTask(() -> {
                // Blocks the timer thread until archive moving is enabled; an interrupted wait
                // skips this round.
                if (!ArchiveServiceConfig.waitForArchiveMovingEnable()) {
                    return;
                }

                for (RequestContext rc : Accounts.getAccountRequestContext()) {
                    try {
                        String userId = rc.getUserId();
                        // A context without a user gets "0" before it is installed on the timer
                        // thread.
                        if (userId == null) {
                            rc.setUserId("0");
                        }
                        RequestContext.copyAndSet(rc);
                        if (AccountEnable.isAccountEnable()) {
                            dispatchTask(rc);
                        }
                    } catch (Exception e) {
                        // An error in one account is logged and the loop moves on to the next
                        // account.
                        log.error("archive moving task run error,tenantId=" + rc.getTenantId() + ",accountId=" + rc.getAccountId() + ":\t\n" + e.getMessage(), e);
                    }
                }
            }), 30000, ArchiveServiceConfig.getMovingInterval());
        }
    }

    public void stop() {
        if (!terminal) {
            ArchiveUtil.logInfo("stop archive moving task service...");
            terminal = true;
            // Wakes a dispatcher blocked in wait so its loop sees terminal and exits. shutdown
            // lets tasks already submitted run to completion.
            fireTaskFinished();
            es.shutdown();
        }
    }

    /**
     * The lock is always unlocked in finally, whatever isFinish is. With isFinish false, dispatch
     * uses it only to release a lock whose claim was abandoned; the sets and the counter are left
     * unchanged.
     */
    public void onHandOver(ArchiveTaskEntity taskEntity, DLock lock, RequestContext rc, boolean isFinish) {
        ArchiveUtil.logInfo(
                MessageFormat.format("ArchiveTaskHandler onHandOver over, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}, isFinish:{4}",
                         taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(), runningTaskCount, movingEntitySet.toString(), isFinish));
        try {
            if (isFinish) {
                //结束一个归档任务
                synchronized (movingEntitySet) {
                    movingEntitySet.remove(rc.getAccountId() + "#" + taskEntity.getEntitynumber());
                }
                synchronized (unFinishedEntitySet) {
                    unFinishedEntitySet.remove(rc.getAccountId() + "#" + taskEntity.getEntitynumber());
                }
                runningTaskCount.decrementAndGet();
                // Notifies after the decrement so a waiting dispatcher sees a free slot when it
                // rechecks.
                fireTaskFinished();
                ArchiveUtil.logInfo(
                        MessageFormat.format("ArchiveTaskHandler  onHandOver finish, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}",
                                             taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(), runningTaskCount, movingEntitySet.toString()));
            }
        } finally {
            lock.unlock();
        }
    }

    private void fireTaskFinished() {
        synchronized (waitForTaskFinish) {
            waitForTaskFinish.notifyAll();
        }
    }

    /**
     * Loops until the service stops, the account may no longer move, or no task could be claimed.
     * For example, with 4 threads and 4 running tasks it blocks until a finish notification. Below
     * the cap it sleeps a random 0–9999 ms before trying the next claim. An interrupt ends the
     * loop.
     */
    private void dispatchTask(RequestContext rc) {
        int maxTaskCount = es.getMaximumPoolSize();
        while (!terminal && ArchiveServiceConfig.canMovingAccountId(rc.getAccountId()) && dispatchOneTask(rc)) {
            // 达到最大任务数时等待任务结束
            if (runningTaskCount.get() >= maxTaskCount) {
                synchronized (waitForTaskFinish) {
                    // Rechecking under the monitor stops a notification sent between the outer
                    // check and wait() from being missed. continue goes back to the loop condition
                    // and claims another task.
                    if (runningTaskCount.get() < maxTaskCount) {
                        continue;
                    }
                    try {
                        waitForTaskFinish.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else {
                try {
                    SecureRandom random = new SecureRandom();
                    Thread.sleep(random.nextInt(10 * 1000));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private boolean dispatchOneTask(RequestContext rc) {
        // The try-with-resources block closes the not-supported transaction scope even when
        // dispatch throws.
        try (TXHandle txHandle = TX.notSupported("archive.dispatchOneTask")) {
            // The list is reloaded on every attempt, so it reflects changes made by other nodes
            // since the last claim.
            List<ArchiveTaskEntity> unexecutedTaskList = ArchiveTaskRepository.get().loadUnexecutedTaskList(null, null);
            if (!unexecutedTaskList.isEmpty() && doDispatchOneTask(unexecutedTaskList, rc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only after a task is marked executing and submitted. A pause, a concurrent
     * status change, a local duplicate or a failed update ends the round with false. Entities with
     * unfinished tasks are skipped, and the next candidate is tried.
     */
    private boolean doDispatchOneTask(List<ArchiveTaskEntity> unexecutedTasks, RequestContext rc) {
        for (ArchiveTaskEntity taskEntity : unexecutedTasks) {

            if (!ArchiveServiceConfig.canMovingEntityName(rc.getAccountId(), taskEntity.getEntitynumber())) {
                continue;
            }
            String entityKey = rc.getAccountId() + "#" + taskEntity.getEntitynumber();
            // Cheap check without the lock. It is repeated below against a fresh reload, because
            // another node may change the task in between.
            if (!isCanRunMov(taskEntity, entityKey)) {
                continue;
            }

            //如果此实体已查询出有未归档数据了，就不再用分布式锁加锁去判断此实体是否有未归档数据了。
            synchronized (unFinishedEntitySet) {
                // The key is removed, and put back only if unfinished tasks remain. If the reload
                // is empty, the entity falls through to the locked path.
                if (unFinishedEntitySet.remove(entityKey)) {
                    List<ArchiveTaskEntity> unFinishedTaskList = ArchiveTaskRepository.get().loadUnFinishedTaskList(taskEntity.getEntitynumber());
                    if (unFinishedTaskList.size() > 0) {
                        unFinishedEntitySet.add(entityKey);
                        continue;
                    }
                }
            }

            String lockKey = getArchiveTaskLockKey(rc.getAccountId(), taskEntity.getEntitynumber());
            DLock lock = DLock.create(lockKey);
            if (lock.tryLock(LOCK_TIMEOUT)) {
                ArchiveUtil.logInfo(
                        MessageFormat.format("ArchiveTaskHandler doDispatchOneTask lock into,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
                // Reloads under the lock because the listed snapshot may be stale by the time the
                // lock is held.
                ArchiveTaskEntity curTaskEntity = ArchiveTaskRepository.get().loadUnexecutedTask(taskEntity.getId());
                if(!isCanRunMov(curTaskEntity, entityKey)) {
                    // Releases only the lock; nothing else was claimed yet.
                    onHandOver(taskEntity, lock, rc, false);
                    return false;
                }

                // The entity still has unfinished tasks, so it is recorded and skipped after the
                // lock is released.
                List<ArchiveTaskEntity> unFinishedTaskList = ArchiveTaskRepository.get().loadUnFinishedTaskList(curTaskEntity.getEntitynumber());
		        if (unFinishedTaskList.size() > 0) {
		            synchronized (unFinishedEntitySet) {
		                unFinishedEntitySet.add(entityKey);
		            }
		            onHandOver(taskEntity, lock, rc, false);
		            continue;
		        }

		        // Check and add under one monitor, so two local threads cannot both claim the same
		        // entity.
		        synchronized (movingEntitySet) {
			        if (movingEntitySet.contains(entityKey)) {
			            onHandOver(taskEntity, lock, rc, false);
			            return false;
			        }
			        movingEntitySet.add(entityKey);
		        }

                // Identifies this node, for example "instance=<instanceId>@<local IP>", and is
                // stored on the task and in the log.
                String runNode = "instance=" + Instance.getInstanceId() + "@" + NetAddressUtils.getLocalIpAddress();

                // A result of zero or less means no row changed. The local claim is undone
                // directly, because the counter was not raised and onHandOver with isFinish false
                // would leave the set entry behind.
                int updated = ArchiveTaskRepository.get().updateExecuting(taskEntity.getId(), runNode);
                if (updated <= 0) {
                    movingEntitySet.remove(entityKey);
                    lock.unlock();
                    return false;
                }

                // The held lock is not released here; it goes into the TaskContainer together with
                // this service and the reloaded task.
                es.submit(wrapRunnable(new TaskContainerRunner(new TaskContainer(this, curTaskEntity, lock, rc), curTaskEntity), rc));

                // Counted only after submit succeeds, so a throwing submit does not leave the
                // counter raised.
                runningTaskCount.incrementAndGet();
                ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                        BosRes.get("bos-archive", "ArchiveService_2", "执行节点:{0}, runningTaskCount:{1}, movingEntitySet:{2}", runNode, runningTaskCount,
                                movingEntitySet.toString()), "MOVINGHANDLER");
                ArchiveUtil.logInfo(MessageFormat.format(
                        "ArchiveTaskHandler archive task executing submit on handler, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}",
                        taskEntity.getId(), taskEntity.getEntitynumber(), runningTaskCount, movingEntitySet.toString()));
                return true;
            }
        }
        return false;
    }

    /**
     * A paused task notifies ArchiveManager with the entity's alias and is never run. Only an
     * UNEXECUTED task whose entity is not moving on this node qualifies; every other status
     * returns false.
     */
    private boolean isCanRunMov(ArchiveTaskEntity taskEntity, String entityKey) {
        if (taskEntity.getTaskstatus() == ArchiveTaskStatusEnum.PAUSE) {
            IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(taskEntity.getEntitynumber(), null);
            ArchiveManager.get().notifyTaskPaused(true, rootDT.getAlias());
            return false;
        }
        if (taskEntity.getTaskstatus() == ArchiveTaskStatusEnum.UNEXECUTED && !movingEntitySet.contains(entityKey)) {
            return true;
        }
        return false;
    }

    /**
     * 查询归档库中已有归档的实体编码（包含单据和基础资料）
     */
    public static List<String> loadHasArchiveEntity(String entityNumber) {
        // Bill entities come first, then basedata entities. Returns null rather than an empty list
        // when both lookups give nothing, so callers must check for null.
        List<String> allList = new ArrayList<>();
        List<String> entityList = ArchiveEntityRepository.get().loadArchiveEntity(entityNumber);
        List<String> basedataEntityList = ArchiveBasedataRepository.get().loadArchivBasedata(entityNumber);
        if (null != entityList) {
            allList.addAll(entityList);
        }
        if (null != basedataEntityList) {
            allList.addAll(basedataEntityList);
        }
        if (allList.size() > 0) {
            return allList;
        }
        return null;
    }

    public static String loadArchivePlanName(String archiveRouteKey) {
        // Returns the name of the first plan row whose archiveroute matches, or null when none do;
        // the DataSet is closed either way.
        try (DataSet dataSet = ORM.create().queryDataSet("ArchiveServiceLoadPlanName", "bos_cbs_archi_plan", "name",
                new QFilter("archiveroute", "=", archiveRouteKey).toArray())) {
            for (final Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext(); ) {
                final Row row = iterator.next();
                return row.getString("name");
            }
        }
        return null;
    }

    /**
     * 归档调度任务
     *
     * @param scheduleId 调度ID
     */
    public static void scheduleArchiveTask(long scheduleId) {
        // The batch number is the base-36 form of the record id, which links the record to the
        // tasks created in this run.
        long recordId = ID.genLongId();
        String batchnum = ID.longTo36Radix(recordId);
        String recordDesc = BosRes.get("bos-archive", "ArchiveService_3", "存在未完成的调度归档任务");
        int size = 0;

        // If the previous run of this schedule has not ended, no tasks are created. A record is
        // still written with size 0 and the unfinished-task message.
        if (ArchiveTaskRepository.get().checkLastScheduleEnd(scheduleId)) {
            ArchiveUtil.logInfo("insertTask scheduleId: " + scheduleId);
            List<ArchiveConfigEntity> scheduleConfigList = ArchiveConfigRepository.get().loadScheduleConfigList(scheduleId);
            size = ArchiveTaskRepository.get().insertTask(batchnum, scheduleId, scheduleConfigList);
            // 同步引用基础资料，在构建调度下创建任务并同步
            syncConfigRefbd(batchnum, scheduleConfigList);
            recordDesc = BosRes.get("bos-archive", "ArchiveService_4", "本次调度生成{0}个归档任务", size);
        }
        ArchiveScheduleRecordRepository.get().insertScheduleRecord(recordId, scheduleId, batchnum, size, recordDesc);
    }

    // 基础资料引用一致性同步：
    // 任务构建完成后同步基础资料，
    // 删除已无引用配置的资料数据，再补齐尚未创建的基础资料记录，
    // 最后创建基础资料同步任务提供调度
    private static void syncConfigRefbd(String batchnum, List<ArchiveConfigEntity> scheduleConfigList) {
        for (ArchiveConfigEntity config : scheduleConfigList) {
            // CLEAR configs get neither basedata reconciliation nor a basedata sync task.
            if (ArchiveConfigMovingTypeEnum.CLEAR == config.getMovingType()) {
                continue;
            }

            IDataEntityType dt = ORM.create().getDataEntityType(config.getEntitynumber());
            String dbRouteKey = dt.getDBRouteKey();
            DBRoute entityDB = DBRoute.of(dbRouteKey);

            // 获取单据实体包含的基础资料 + 本身作为基础资料的实体
            Set<String> baseSet = new HashSet<>();
            ArchiveUtil.collectBaseDataName(dt, baseSet, entityDB);

            // 获取已配置的基础资料
            List<ArchiveConfigRefbdEntity> configRefbdEntityList = ArchiveConfigRefbdRepository.get().loadConfigRefbdList(config.getId());
            // On a duplicate bdnumber the later entryid wins. Only that row can be found surplus;
            // the earlier duplicate rows are untouched.
            Map<String, Long> entityLong = configRefbdEntityList.stream()
                        .collect(Collectors.toMap(ArchiveConfigRefbdEntity::getBdnumber, ArchiveConfigRefbdEntity::getEntryid, (key1, key2) -> key2));
            // 找出新增需要添加的配置
            List<String> lackerNum = findLacked(baseSet, entityLong);
            // 找出需要删除的冗余数据 Id
            List<Long> findSurplus = findSurplus(baseSet, entityLong);
            if (findSurplus.size() > 0) {
                ArchiveConfigRefbdRepository.get().delSurplusNum(findSurplus);
            }
            // 获取当前配置中资料 seq 最大值
            int max = 0;
            if (configRefbdEntityList.size() > 0) {
                max = configRefbdEntityList.stream()
                        .max(Comparator.comparingInt(ArchiveConfigRefbdEntity::getSeq)).get().getSeq();
            }
            if (lackerNum.size() > 0) {
                // 批量增加的遗漏资料编号
                List<Object[]> paramsList = new ArrayList<>(lackerNum.size());
                for (String entityNumber : lackerNum) {
                    String bdname = ArchiveUtil.getDisplayName(entityNumber);
                    Object[] obj = new Object[] { config.getId(), ID.genLongId(), ++max, entityNumber, bdname };
                    paramsList.add(obj);
                }
                ArchiveConfigRefbdRepository.get().insertLackedNum(paramsList);
            }
            // 创建基础资料数据收集(同步)任务
            ArchiveTaskRepository.get().insertBdDatasyncTask(batchnum, config.getId(), baseSet);
        }
    }

    /**
     * 寻找设定需要的基础资料中没有被之前配置的基础资料
     * @return 遗漏资料
     */
    private static List<String> findLacked(Set<String> baseSet, Map<String, Long> entityLong) {
        List<String> lackerNum = new ArrayList<>();
        for (final String outer : baseSet) {
            if (null == entityLong.get(outer)) {
                lackerNum.add(outer);
            }
        }
        return lackerNum;
    }

    /**
     * 寻找已有配置中的不再间接或者直接引用的基础资料
     * @return 冗余资料
     */
    private static List<Long> findSurplus(Set<String> baseSet, Map<String, Long> entityLong) {
        List<Long> surplusNum = new ArrayList<>(entityLong.size());
        entityLong.forEach((k, v) -> {
            boolean isSurplus = true;
            for (String inner : baseSet) {
                if (inner.equals(k)) {
                    isSurplus = false;
                    break;
                }
            }
            if (isSurplus) {
                surplusNum.add(v);
            }
        });
        return surplusNum;
    }

    /**
     * The pooled task runs under the account's request context and an operation context with app
     * id "archive", wrapped for thread life-cycle management.
     */
    private Runnable wrapRunnable(Runnable r, RequestContext rc) {
        OperationContext oc = new OperationContext();
        oc.setAppId("archive");
        return ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(r, rc, oc));
    }

}
