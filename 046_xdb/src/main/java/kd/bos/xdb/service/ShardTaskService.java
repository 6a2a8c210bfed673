/*
 * Runs the background dispatcher that claims unexecuted shard moving tasks and runs each on a
 * fixed-size thread pool as a ShardTaskMovingHandler. A daemon timer started by start() walks the
 * static list of per-account request contexts. For each account, dispatchTask keeps calling
 * dispatchOneTask, which loads unexecuted tasks in a fresh transaction, takes the per-entity lock,
 * re-reads the task, marks it executing and submits the handler. The handler calls back
 * onHandOver, which releases the lock and, when the move finished, frees the entity key and the
 * pool slot and wakes the dispatcher. runningTaskCount, movingEntitySet and the waitForTaskFinish
 * monitor are shared between the timer thread and the handlers; stop() sets terminal, wakes
 * waiters and shuts down the pool.
 */
package kd.bos.xdb.service;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.context.OperationContext;
import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.AppUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ConcurrentHashSet;

public class ShardTaskService {

    private static final Log log = LogFactory.getLog(ShardTaskService.class);

    /**
     * Passed to DLock.tryLock in doDispatchOneTask as the wait limit for each per-entity lock.
     */
    private static final long LOCK_TIMEOUT = 120000;

    /**
     * Only nodes that deploy this app id start the timer in start(); the id comes from the system
     * property xdb.mvtask.running.appid and defaults to "bos".
     */
    public static final String XDB_MVTASK_RUNNING_APPID = System.getProperty("xdb.mvtask.running.appid", "bos");

    private static ShardTaskService instance = new ShardTaskService();

    public static ShardTaskService get() {
        return instance;
    }

    /**
     * Set by stop() and cleared by start(); volatile so the timer thread's dispatch loop sees a
     * stop and exits before claiming another task.
     */
    private volatile boolean terminal = false;

    /**
     * Core and maximum size are equal and the queue is unbounded, so the pool never runs more than
     * the configured thread count; dispatchTask uses getMaximumPoolSize as its cap on running
     * tasks.
     */
    private ThreadPoolExecutor es = new ThreadPoolExecutor(ShardTaskConfig.getShardingMovingThreads(),
            ShardTaskConfig.getShardingMovingThreads(),
            60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Holds keys of the form accountId#entitynumber for moves running on this node, for example
     * account 1001 and entity ab_demo give "1001#ab_demo"; the check-then-add and every removal
     * happen under synchronized(movingEntitySet).
     */
    private final Set<String> movingEntitySet = new ConcurrentHashSet<>();

    /**
     * dispatchTask waits on this monitor while the pool is full; fireTaskFinished notifies it
     * after a move ends or on stop.
     */
    private final Object waitForTaskFinish = new Object();

    /**
     * Raised after each submit and lowered in onHandOver when a move finishes; compared against
     * the pool's maximum size to throttle dispatch.
     */
    private final AtomicInteger runningTaskCount = new AtomicInteger();

    /**
     * Holds one request context per account, filled at class load and kept current by the tenant
     * listener; copy-on-write so the timer can iterate while the listener adds or removes entries.
     */
    private static List<RequestContext> rcList = new CopyOnWriteArrayList<>();

    /**
     * The key holds only the entity number, so the same entity in different accounts shares one
     * lock: "ab_demo" gives "/xdbsharding/task_dispatch/ab_demo".
     */
    public static String getShardTaskLockKey(String entityName){
        return "/xdbsharding/task_dispatch/"+entityName;
    }

    static {
    	List<Account> allAccounts;
    	// If the accounts cannot be listed, the list starts empty, and only accounts later added
    	// through the listener (when mc.type is ZK) get dispatched.
    	try {
    		allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
		} catch (Exception e) {
			allAccounts = Collections.emptyList();
			log.warn("ShardTaskService getAllAccountsOfCurrentEnv failed: " + e.getMessage(), e);
		}
    	
        for (Account account : allAccounts) {
            RequestContext rc = RequestContext.create(false);
            rc.setAccountId(account.getAccountId());
            rc.setTenantId(account.getTenantId());
            rcList.add(rc);
        }

        TenantListenerManager.addTenantListener(new TenantListener() {
            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                try {
                    String typeString = System.getProperty("mc.type");
                    // Accounts are tracked after class load only when the system property mc.type
                    // equals "ZK", ignoring case; otherwise the list stays as loaded at class
                    // init.
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        for (Account account : tenantListenerInfo.getAccountList()) {
                            RequestContext rc = RequestContext.create(false);
                            rc.setTenantId(tenantListenerInfo.getTenantnumber());
                            rc.setAccountId(account.getAccountId());
                            rcList.add(rc);
                        }
                    }
                } catch (Exception e) {
                    OperationContextCreator.getOrCreateForBos();
                    log.error("TenantListener onTenantAccountsAdded failed: " + e.getMessage(), e);
                }
            }

            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {

                try {
                    String typeString = System.getProperty("mc.type");
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        for (Account account : tenantListenerInfo.getAccountList()) {
                            // The copy-on-write iterator walks a snapshot, so removing from rcList
                            // inside the loop does not throw; every context matching both the
                            // account id and the tenant number is removed.
                            Iterator<RequestContext> it = rcList.iterator();
                            while (it.hasNext()) {
                                RequestContext requestContext = it.next();
                                if (requestContext.getAccountId().equals(account.getAccountId()) && requestContext.getTenantId().equals(tenantListenerInfo.getTenantnumber())) {
                                    rcList.remove(requestContext);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    OperationContextCreator.getOrCreateForBos();
                    log.error("TenantListener onTenantAccountsRemoved failed: " + e.getMessage(), e);
                }
            }
        });
    }

    public void start() {
        // Both the sharding switch and the app deployment check must pass; otherwise no timer is
        // created and this node never dispatches.
        if (DB.isEnableSharding()&&isCurrentNodeDeployApp(XDB_MVTASK_RUNNING_APPID)) {
            log.info("start sharding moving task service...");
            this.terminal = false;
            // A daemon timer does not keep the JVM alive; the first run comes after 30000 ms, then
            // one every ShardTaskConfig.getInterval() ms.
            Timer timer = new Timer("XDB-MOVE-TASK", true);
            timer.schedule(ThreadLifeCycleManager.wrapTimerTask(() -> {
                ShardTaskConfig.waitForShardingMovingEnable();

                for(RequestContext rc: rcList) {
                    // The context is copied onto the timer thread before the XDB check and the
                    // dispatch, so both see this account.
                    RequestContext.copyAndSet(rc);
                    if (DB.isXDBEnable()) {
                        try {
                            // An error for one account is logged and the loop goes on to the next
                            // account.
                            dispatchTask(rc);
                        } catch (Exception e) {
                            log.error("Xdb moving task run error,tenantId=" + rc.getTenantId() + ",accountId=" + rc.getAccountId() + ":\t\n" + e.getMessage(), e);
                        }
                    }
                }
            }), 30000, ShardTaskConfig.getInterval());
        }
    }

    public void stop() {
        // Runs when sharding is enabled or the service is not yet stopped; the notify wakes a
        // dispatchTask blocked in wait(), which then sees terminal and leaves its loop, while
        // shutdown lets moves already submitted finish and rejects new ones.
        if (DB.isEnableSharding()||!terminal) {
            log.info("stop sharding moving task service...");
            this.terminal = true;
            fireTaskFinished();

            es.shutdown();
        }
    }

    /**
     * With split apps, the node qualifies when any deployed app id equals appName, ignoring case.
     * Otherwise a node deploying exactly one deploy-alone app qualifies only if that app equals
     * appName (case-sensitive), and every other node qualifies; e.g. appName "bos" with the single
     * deploy-alone app "xyz" gives false.
     */
    private boolean isCurrentNodeDeployApp(String appName) {
        if (Instance.isAppSplit()) {
            String[] appids = Instance.getAppIds();
            if (appids == null) {
                return false;
            }
            for (String appid : appids) {
                if (appid.equalsIgnoreCase(appName)) {
                    return true;
                }
            }
            return false;
        }

        String[] deployAppIds = Instance.getAppIds();
        boolean isCurrentDeployAlone = deployAppIds != null && deployAppIds.length == 1 && AppUtils.isDeployAloneApp(deployAppIds[0]);

        if (isCurrentDeployAlone) {
            if (appName.equals(deployAppIds[0])) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * The lock is released in every case. The key, the count and the wakeup are touched only when
     * isFinish is true, because the abort paths in doDispatchOneTask pass false before this
     * dispatch has added the key or raised the count.
     */
    void onHandOver(ShardTaskEntity taskEntity, DLock lock, RequestContext rc, boolean isFinish) {
        log.info(MessageFormat.format("ShardTaskMovingHandler onHandOver over, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}, isFinish:{4}", taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(),
                runningTaskCount, movingEntitySet.toString(), isFinish));
        try {
            if (isFinish) {
                synchronized (movingEntitySet) {
                    movingEntitySet.remove(rc.getAccountId() + "#" + taskEntity.getEntitynumber());
                }
                runningTaskCount.decrementAndGet();

                fireTaskFinished();
                log.info(MessageFormat.format("ShardTaskMovingHandler  onHandOver finish, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}", taskEntity.getId(), rc.getAccountId() + "#" + taskEntity.getEntitynumber(),
                        runningTaskCount, movingEntitySet.toString()));
            }
        } finally {
            lock.unlock();
        }
    }


    private void fireTaskFinished(){
        synchronized (waitForTaskFinish){
            waitForTaskFinish.notifyAll();
        }
    }

    /**
     * Claims tasks for one account until none is dispatched, the account is excluded or the
     * service stops. E.g. with a pool of 4 and 4 running, the thread waits until a handler
     * finishes; with 2 running, it sleeps a random 0 to 9999 ms before the next claim. An
     * interrupt ends dispatch for this account.
     */
    private void dispatchTask(RequestContext rc) {
        int maxTaskCount = es.getMaximumPoolSize();

        while (!terminal&&ShardTaskConfig.canMovingAccountId(rc.getAccountId())&&dispatchOneTask(rc)) {
            if(runningTaskCount.get()>=maxTaskCount){
                synchronized (waitForTaskFinish){
                    // Rechecked under the monitor so a finish notified between the first check and
                    // here is not missed; continue goes back to the loop condition and claims
                    // another task at once.
                    if(runningTaskCount.get()<maxTaskCount){
                        continue;
                    }

                    try {
                        waitForTaskFinish.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }else{
                try {
                    SecureRandom random = new SecureRandom();
                    Thread.sleep(random.nextInt(10000));
                } catch (InterruptedException e) {
                    return;
                }
            }

        }
    }

    /**
     * The any-read-write context stays open for both the load and the claim; returns false when no
     * task is unexecuted, which ends dispatchTask's loop.
     */
    private boolean dispatchOneTask(RequestContext rc) {
        // separate transaction for loading and claiming a task
        try (TXHandle txHandle = TX.requiresNew()) {
            try (DBAnyRWContext rwContext = DBShardingRuntime.get().setupThreadDBAnyRWContext()) {
                List<ShardTaskEntity> unexecutedTaskList = ShardTaskRepository.get().loadUnexecutedTaskList(null);

                if (unexecutedTaskList.isEmpty()) {
                    return false;
                }

                return doDispatchOneTask(unexecutedTaskList, rc);

            }
        }
    }

    /**
     * Tries tasks in list order and dispatches at most one, skipping tasks whose entity is
     * excluded for the account, that are paused or already moving here, or whose lock cannot be
     * taken. Once a lock is held, any failure returns false instead of trying the next task.
     */
    private boolean doDispatchOneTask(List<ShardTaskEntity> unexecutedTasks, RequestContext rc) {
        for (ShardTaskEntity taskEntity : unexecutedTasks) {
            if (!ShardTaskConfig.canMovingEntityName(rc.getAccountId(), taskEntity.getEntitynumber())) {
                continue;
            }
            final String entityKey = rc.getAccountId() + "#" + taskEntity.getEntitynumber();

            if (!isCanRunMov(taskEntity, entityKey)) {
                continue;
            }
            String lockKey = ShardTaskService.getShardTaskLockKey(taskEntity.getEntitynumber());
            DLock lock = DLock.create(lockKey);

            if (lock.tryLock(LOCK_TIMEOUT)) {
                log.info(MessageFormat.format("ShardTaskMovingHandler doDispatchOneTask lock into,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

                // load again
                ShardTaskEntity curTaskEntity = ShardTaskRepository.get().loadUnexecutedTask(taskEntity.getEntitynumber());

                // The re-read under the lock catches a task whose status changed between the list
                // load and the lock.
                if (!isCanRunMov(curTaskEntity, entityKey)) {
                    onHandOver(taskEntity, lock, rc, false);
                    return false;
                }
                // Contains and add run in one synchronized block, so they are atomic with respect
                // to the removals in onHandOver and the claim-failure path.
                synchronized (movingEntitySet) {
                    if (movingEntitySet.contains(entityKey)) {
                        onHandOver(taskEntity, lock, rc, false);
                        return false;
                    }
                    movingEntitySet.add(entityKey);
                }


                String runNode = "instance=" + Instance.getInstanceId() + "@" + NetAddressUtils.getLocalIpAddress();

                // Marks the task executing with this node's instance id and local IP. Zero updated
                // rows means the claim failed, so the key and the lock are released here directly,
                // since no handler was submitted.
                int updatedCount = ShardTaskRepository.get().updateExecuting(taskEntity.getId(), runNode);
                if(updatedCount<=0){
                    synchronized (movingEntitySet) {
                        movingEntitySet.remove(entityKey);
                    }
                    lock.unlock();
                    return false;
                }
                // From here the handler holds the lock and releases it through onHandOver; the
                // count is raised right after the submit.
                es.submit(wrapRunnable(new ShardTaskMovingHandler(this, curTaskEntity, lock, rc), rc));
                runningTaskCount.incrementAndGet();

                ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                        MessageFormat.format(BosRes.get("bos-xdb-manager", "ShardTaskService_0",
                                "\u6267\u884c\u8282\u70b9:", new Object[0])
                                + "{0}, runningTaskCount:{1}, movingEntitySet:{2}", runNode,
                                runningTaskCount, movingEntitySet.toString()), "MOVINGHANDLER");
                log.info(MessageFormat.format("shard task executing submit on handler, taskId:{0}, entitynumber:{1}, runningTaskCount:{2}, movingEntitySet:{3}", taskEntity.getId(), taskEntity.getEntitynumber(),
                        runningTaskCount, movingEntitySet.toString()));

                return true;
            }
        }

        return false;
    }

    /**
     * A paused task is never runnable; it also notifies the sharding manager that the limit task
     * of its main table, named by the entity's data type alias, is paused. Only UNEXECUTED tasks
     * whose key is not already moving on this node are runnable.
     */
    private boolean isCanRunMov(ShardTaskEntity taskEntity, String entityKey) {
        if (taskEntity.getTaskstatus() == ShardTaskStatusEnum.PAUSE) {
            IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(taskEntity.getEntitynumber(), null);
            TableName mainTN = TableName.of(rootDT.getAlias());

            ShardingManager.get().notifyLimitTaskPaused(true, mainTN.getAliasName());
            return false;
        }

        if (taskEntity.getTaskstatus() == ShardTaskStatusEnum.UNEXECUTED && !movingEntitySet.contains(entityKey)) {
            return true;
        }
        return false;
    }

    /**
     * Runs the handler under the account's request context, with an operation context whose app id
     * is "xdb", wrapped by the thread lifecycle manager.
     */
    private Runnable wrapRunnable(Runnable r, RequestContext rc) {
        OperationContext operationContext = new OperationContext();
        operationContext.setAppId("xdb");
        return ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(r, rc, operationContext));
    }
}
