/*
 * Runs one shard task (enabling or disabling sharding for one entity) on a worker thread. The
 * thread is named after the task and the ORM entity-type cache is cleared. Three thread-scoped
 * resources are opened: an XDB external scope, a DB any-RW context and an executor cache. The
 * entity's shard config and DB route are then loaded, and a chain of actions is built from the
 * task type. The chain runs inside the XDB table-manager context, with version increments of every
 * sharded table masked. Failures mark the task and its progress failed and publish an operation
 * log, and the outermost finally always hands the task back to the dispatcher.
 */
package kd.bos.xdb.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.action.ShardActionAbst;
import kd.bos.xdb.service.action.ShardActionClusterTbLock;
import kd.bos.xdb.service.action.ShardActionClusterTbUnlock;
import kd.bos.xdb.service.action.ShardActionDisableDataMove;
import kd.bos.xdb.service.action.ShardActionEnableAnalysis;
import kd.bos.xdb.service.action.ShardActionEnableDataMove;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableVersionUpdator;

/**
 * 1.设置dbshardingruntime的异步执行环境
 * 2.执行分表的动作
 */

public class ShardTaskMovingHandler implements Runnable{

    private static final Log log = LogFactory.getLog(ShardTaskMovingHandler.class);

    /**
     * Receives the task back through onHandOver when run finishes, whatever the outcome.
     */
    private final ShardTaskService dispatcher;

    private final ShardTaskEntity taskEntity;

    /**
     * Passed unchanged to the dispatcher on hand-over; this class neither acquires nor releases
     * it.
     */
    private final DLock lock;

    /**
     * Supplies the account id used as the "account#entity" prefix in error messages, and is passed
     * back on hand-over.
     */
    private final RequestContext rc;

    /**
     * Only stores references; all work happens in run, so construction is cheap and can occur on
     * the submitting thread.
     */
    public ShardTaskMovingHandler(final ShardTaskService dispatcher, final ShardTaskEntity taskEntity, final DLock lock, final RequestContext rc){
        this.dispatcher = dispatcher;
        this.taskEntity = taskEntity;
        this.lock = lock;
        this.rc = rc;
    }

    /**
     * Three nested try levels each catch Throwable. Failures inside the actions change the task
     * status; failures in context setup only log and publish. None of them propagates out of run.
     */
    @Override
    public void run() {
        // The same guard repeats at each step: a message is logged when info level is enabled or
        // when the moving-log switch of ShardTaskConfig is on.
        if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()){
            log.info(MessageFormat.format("ShardTaskMovingHandler begin,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
        }
        //1.设置线程名，方便排查
        Thread.currentThread().setName("XDB-MOVE-WORKER-" + taskEntity.getId());
        //2.设置线程ddb路由策略
        ORM.clearEntityTypeCache();
        // Fetched before the try so the any-RW context below is set up on this worker thread.
        DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();
        // Resources close in reverse order (executor cache, any-RW context, then XDB external)
        // before the outer catch or finally runs. Errors while opening or closing them are handled
        // at the outer catch.
        try (XDBExternal xdbExternal = XDBExternal.notSupportedAlways("xdb.ShardTaskMovingHandler");
             DBAnyRWContext dbAnyRWContext = dbShardingRuntime.setupThreadDBAnyRWContext();
             Cache executorCache = CacheContext.get().createExecutorCache();){

            if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()){
                log.info(MessageFormat.format("ShardTaskMovingHandler setupThreadDBAnyRWContext,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
            }
            String entitynumber = taskEntity.getEntitynumber();
            ShardConfigRepository shardConfigRepository = ShardConfigRepository.get();
            // Loading the config, the entity type and the route happens outside the inner try, so
            // a failure here skips the actions and the status update and only reaches the outer
            // catch.
            ShardConfigEntity configEntity = shardConfigRepository.loadConfig(entitynumber);
            // One entry per sharded table; the same list drives both the masking loop and the
            // unmasking loop, so each masked table is unmasked again.
            List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs();
            IDataEntityType rootDataEntityType =  ORMConfiguration
                    .innerGetDataEntityType(entitynumber,null);
            // The table-manager context below is bound to this route, taken from the root entity
            // type's route key.
            final DBRoute dbRoute = DBRoute.of(rootDataEntityType.getDBRouteKey());
            // Paired with ActionUtil.endConfig in the finally below, which runs whether the
            // actions succeed or fail.
            ActionUtil.startConfig();
            try{
                DB.__setupExtContextForUsingXdbTableManager(dbRoute, false, () -> {
                    if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()){
                        log.info(MessageFormat.format("ShardTaskMovingHandler UsingXdbTableManager,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
                    }
                    TableManager tableManager = XDBConfig.getTableManager();
                    TableVersionUpdator tableVersionUpdator = tableManager.getTableVersionUpdator();
                    // Runs the actions outside any surrounding transaction; the handle closes
                    // before the catch and finally of this block run.
                    try(TXHandle txHandle = TX.notSupported()){
                        if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()){
                            log.info(MessageFormat.format("ShardTaskMovingHandler tableVersionUpdator.maskIncVersion,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
                        }
                        //1.屏蔽所有相关表的版本号自增，并清除表缓存
                        for (ShardingConfig shardingConfig : shardingConfigs) {
                            // Masking happens before any action runs, so table versions stay fixed
                            // while data is being moved; clearing the table cache drops metadata
                            // that the move is about to change.
                            tableVersionUpdator.maskIncVersion(shardingConfig.getTable());
                            tableManager.clearCahce(shardingConfig.getTable());
                        }

                        ShardTaskTypeEnum tasktype = taskEntity.getTasktype();
                        // Lock and unlock actions are shared by both task types; the unlock action
                        // is always the last link.
                        ShardActionAbst lockAction = new ShardActionClusterTbLock(taskEntity);
                        ShardActionAbst unlockAction = new ShardActionClusterTbUnlock(taskEntity);
                        if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()){
                            log.info(MessageFormat.format("ShardTaskMovingHandler doSharding begin,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
                        }
                        // Only the head of the chain is started; each action is linked to its
                        // successor with setNext beforehand.
                        if(ShardTaskTypeEnum.SHARDENABLE == tasktype){
                            //lock+analysis+move+unlock
                            ShardActionAbst enableAnalysis = new ShardActionEnableAnalysis(taskEntity);
                            ShardActionAbst enableMoving = new ShardActionEnableDataMove(taskEntity);
                            lockAction.setNext(enableAnalysis);
                            enableAnalysis.setNext(enableMoving);
                            enableMoving.setNext(unlockAction);
                            lockAction.doSharding();
                        } else if(ShardTaskTypeEnum.SHARDDISABLE == tasktype){
                            ShardActionAbst disableMoving = new ShardActionDisableDataMove(taskEntity);
                            lockAction.setNext(disableMoving);
                            disableMoving.setNext(unlockAction);
                            lockAction.doSharding();
                        }
                        if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()){
                            log.info(MessageFormat.format("ShardTaskMovingHandler doSharding end,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
                        }
                    }catch (Throwable e){
                        StringWriter message = new StringWriter();
                        e.printStackTrace(new PrintWriter(message));
                        String errorlog = MessageFormat.format(
                                "ShardTaskMovingHandler handler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                                taskEntity.getId(),
                                rc.getAccountId()+"#"+taskEntity.getEntitynumber(),
                                message.toString());
                        log.error(errorlog, e);
                        //处理中出现异常，变更任务状态为失败
                        final ShardTaskEntity curTaskEntity = ShardTaskRepository.get().loadTask(taskEntity.getId());
                        // Example: if the reloaded status is UNEXECUTED, the transition is
                        // UNEXECUTED to FAILED. Any other status, including one that is neither
                        // UNEXECUTED nor EXECUTING, is passed as EXECUTING to FAILED.
                        if(ShardTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()){
                            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.FAILED);
                        } else {
                            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED);
                        }
                        // Progress records of the task are marked failed too, and the same error
                        // text is published as an operation log tagged MOVINGHANDLER.
                        ShardProgressRepository.get().setProgressFailedByTaskId(taskEntity.getId());
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(),entitynumber, errorlog, "MOVINGHANDLER");
                    } finally {
                        //取消屏蔽并将所有相关的表版本号自增,从而将所有的拼接查询sql产生的规则内容变更
                        for (ShardingConfig shardingConfig : shardingConfigs) {
                            // Unmasking must come before incVersion; otherwise the increment would
                            // still be masked and the version would not change.
                            tableVersionUpdator.unmaskIncVersion(shardingConfig.getTable());
                            tableVersionUpdator.incVersion(shardingConfig.getTable());
                        }
                        if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()){
                            log.info(MessageFormat.format("ShardTaskMovingHandler tableVersionUpdator.unmaskIncVersion,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
                        }
                    }
                    return null;
                });
            }catch (Throwable e){
                StringWriter message = new StringWriter();
                e.printStackTrace(new PrintWriter(message));
                String usingXdbTableManagerError = MessageFormat.format(
                        "ShardTaskMovingHandler UsingXdbTableManager error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                        taskEntity.getId(),
                        rc.getAccountId()+"#"+taskEntity.getEntitynumber(),
                        message.toString());
                log.error(usingXdbTableManagerError, e);
                ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(), usingXdbTableManagerError, "MOVINGHANDLER");
            } finally {
                ActionUtil.endConfig();
                // Fired even after a failure, so the entity's sharding config is reloaded whatever
                // state the actions left it in.
                DBShardingConfigNotifier.fireReloadShardingConfig(entitynumber);
                if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                    log.info(MessageFormat.format("ShardTaskMovingHandler fireReloadShardingConfig,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
                }
            }
        }catch (Throwable throwable) {
            StringWriter message = new StringWriter();
            throwable.printStackTrace(new PrintWriter(message));
            String setupThreadDBAnyRWContextError = MessageFormat.format(
                    "ShardTaskMovingHandler setupThreadDBAnyRWContext error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                    taskEntity.getId(),
                    rc.getAccountId() + "#" + taskEntity.getEntitynumber(),
                    message.toString());
            log.error(setupThreadDBAnyRWContextError, throwable);
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), setupThreadDBAnyRWContextError, "MOVINGHANDLER");
        } finally {
            // Always called with true, regardless of success or failure; the outcome is recorded
            // in the task status, not passed here.
            dispatcher.onHandOver(taskEntity, lock, this.rc,true);
            if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                log.info(MessageFormat.format("ShardTaskMovingHandler onHandOver,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
            }
        }
        // Reached only if onHandOver returns normally, since an exception from it would leave run.
        if(log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler end,entitynumber:{0}, taskId:{1}",taskEntity.getEntitynumber(),taskEntity.getId()));
        }
    }
}
