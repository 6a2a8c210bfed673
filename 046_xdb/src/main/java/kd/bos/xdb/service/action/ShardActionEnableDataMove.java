/*
 * Runs the data-move node of a sharding-enable task, then hands control to the next action in the
 * chain. When the task sits on the DATAMOVE node and sp has its moving step set, doDataMoving
 * copies data for each stored progress row, either serially or on a thread pool depending on
 * ShardTaskConfig. It then drops the intermediate moving tables and, when configured, backs up the
 * original tables. A normal finish moves the node to CLUSTERTBUNLOCK, flips the config from
 * ENABLING to ENABLE, stores the read/write mark and asks ShardingManager to reload the config,
 * while a pause leaves the node on DATAMOVE. The fields route, tm, mainTable and shardingConfigs
 * are filled by the base class's refreshPrePare before doMoving runs.
 */
package kd.bos.xdb.service.action;

import com.google.common.collect.Multimap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.EnableDataMoveCallable;
import kd.bos.xdb.service.action.parallel.EnableDataMoveCallableHandler;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.progress.DataMovingProgress;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Threads;

public final class ShardActionEnableDataMove extends ShardActionMoveAbst {
    private final static Log log = LogFactory.getLog(ShardActionEnableDataMove.class);

    public ShardActionEnableDataMove(ShardTaskEntity taskEntity) {
        super(taskEntity);
    }

    @Override
    public void doMoving() throws Exception {
        // Logs when either info logging is on or the moving-log switch is set; the same guard
        // repeats at each milestone below.
        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler datamove begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        }

        // On any other node this action does no work of its own and only forwards to the next
        // action below.
        if (taskEntity.getTasknode() == ShardTaskNodeEnum.DATAMOVE) {

            if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                log.info(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
            }

            // The moving-step flag in sp chooses between running the copy and sending the task
            // back: when it is false, the else branch moves the node back to SLICEANALYSIS and
            // resets the status from EXECUTING to UNEXECUTED so the task is picked up again.
            if (sp.isDataMovingStep()) {//做数据迁移

                // doDataMoving returns true only when the copy paused with progress rows still
                // open; the node then stays on DATAMOVE so a later run resumes the remaining rows.
                if (!doDataMoving()) {
                    //修改为下个任务节点
                    try {
                        // The returned row count shows whether the node update from DATAMOVE to
                        // CLUSTERTBUNLOCK changed a row, and sp is reset only in that case.
                        int row = ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), ShardTaskNodeEnum.DATAMOVE, ShardTaskNodeEnum.CLUSTERTBUNLOCK);

                        if (row > 0) {
                            // Setting the index back to -1 makes any later backup pass start again
                            // at config 0, since doDataMoving begins its backup at
                            // getMovingShardingIndex() + 1.
                            sp.setDataMovingStep(false);
                            sp.setMovingShardingIndex(-1);

                            sp.setContinueSharding(false);
                            sp.store(true);
                        }

                        //表级数据迁移完成，设置为ENABLE状态
                        ShardConfigRepository.get().setConfigstatus(configEntity.getId(), ShardConfigStatusEnum.ENABLING, ShardConfigStatusEnum.ENABLE);

                        // The mark returned by notifyLimitTableRW for the root entity alias is
                        // written to the config record only after its status has been set to
                        // ENABLE.
                        String rwMark = ShardingManager.get().notifyLimitTableRW(rootDT.getAlias(), true);
                        ShardConfigRepository.get().setConfigRWmark(configEntity.getId(), rwMark, ShardConfigStatusEnum.ENABLE);

                        ShardingManager.get().notifyReloadShardingConfig(entitynumber);

                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), ShardTaskNodeEnum.DATAMOVE
                                + BosRes.get("bos-xdb-manager", "ShardActionClusterTbLock_0", "任务节点执行完成"), sp.getProgressType());


                    } catch (Throwable e) {
                        // Any failure during the switch-over puts the node back from
                        // CLUSTERTBUNLOCK to DATAMOVE, marks the task FAILED and publishes the
                        // full stack trace; config changes already made in the try block are left
                        // as they are.
                        ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), ShardTaskNodeEnum.CLUSTERTBUNLOCK, ShardTaskNodeEnum.DATAMOVE);
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));

                        String error = MessageFormat.format("Setting next step to <ClustertbUnlock> error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", taskEntity.getId(), entitynumber, sw.toString());
                        log.error(error, e);

                        //设置任务状态为失败
                        ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED);
                        //添加日志
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber, error, "TASKSWITCHERROR");
                    }
                }

            } else {//切换为数算
                //修改为下个任务节点
                ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), ShardTaskNodeEnum.DATAMOVE, ShardTaskNodeEnum.SLICEANALYSIS);

                //任务状态由执行中重置为未执行
                ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.UNEXECUTED);
                ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber, BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_0", "任务步骤切换为数据迁移前节点被重启，自动处理后继续分片"), "TASKAUTOSWITCH");
            }
        }

        // Reached after a normal finish, a pause or a caught switch-over failure; an exception
        // thrown by doDataMoving itself propagates and skips this call.
        if (getNext() != null) {
            getNext().doSharding();
        }


        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler datamove end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        }

    }

    //返回true 表示在数据迁移过程中任务被暂停
    private boolean doDataMoving() throws Exception {

        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        }


        // Index 0 holds the main table's config (see refreshPrePare), so only the other configs
        // have their strategy tables initialised here.
        for (ShardingConfig sc : shardingConfigs) {
            if (sc == mainShardingConfig) continue;
            sc.getShardingStrategy().ensureTableInited();
        }


        boolean useIndexPK = mainShardingConfig.isIndexPK();
        TableName mainTN = TableName.of(mainTable);
        //创建pktable
        if (useIndexPK && !tm.existTable(mainTN.getPKTable())) {

            // With indexed primary keys, the main table needs a separate PK table, created with
            // the main config's row range and index definitions; if the table already exists, as
            // on a resumed run, it is reused.
            tm.createPKTable(mainTN.getPKTable(), getPkTypeEnum(), mainShardingConfig.getOptions().getDataRowsRange(), mainShardingConfig.getOptions().getIndexDefines());
        }

        // In parallel mode the moved count starts from the task's stored moving record, so a
        // resumed run keeps counting; serial mode reloads the total from the task and restarts the
        // moved count at 0.
        if (ShardTaskConfig.isEnableMovingParallel()) {
            sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_1", "并行迁移数据"));
            sp.setMovedRecord(taskEntity.getMovingRecord());
        } else {
            sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_2", "串行迁移数据"));
            sp.setTotalRecord(taskEntity.getTotalRecord(), false);
            sp.setMovedRecord(0);
        }

        sp.store(true);

        // Only progress rows not yet executed are loaded, so a resumed run skips rows finished
        // earlier.
        List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);

        // No pending rows while some are still unclosed is reported as unfinished parallel work
        // and aborts the task. With nothing pending and nothing open, neither loop below runs and
        // the code goes straight to cleanup.
        if (shardProgressEntities.isEmpty()) {
            long unclosedProgressCount = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
            if (unclosedProgressCount > 0) {
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_3", "存在未完成的并行迁移任务"));
            }

            if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                log.info(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
            }
        }

        // Stays false unless a mover reports a pause; in parallel mode, once it is true it stays
        // true.
        boolean isPaused = false;
        if (!ShardTaskConfig.isEnableMovingParallel()) {

            //串行迁移数据
            for (ShardProgressEntity progressEntity : shardProgressEntities) {
                // Each progress row gets its own DataMovingProgress with sp set as its parent.
                DataMovingProgress mp = DataMovingProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                mp.setParentSp(sp);
                EnableDataMoveCallable enableDataMoveCallable = new EnableDataMoveCallable(taskEntity, progressEntity, mp, shardingConfigs, route);
                // The mover's return value is the pause flag; on a pause the loop stops at once
                // and later rows stay unexecuted for the next run.
                isPaused = enableDataMoveCallable.doMoving();

                if (isPaused) {
                    break;
                }
                // After each completed row the last SQL text is cleared and sp is stored with
                // false, unlike the other stores, which pass true.
                sp.setExecSql(null);
                sp.store(false);
            }
        } else {
            //并行迁移数据

            try (ShardThreadPool threadPool = new ShardThreadPool()) {

                // The try-with-resources closes the pool when this block exits, including when the
                // exception below is thrown.
                threadPool.setTable(mainTable);
                threadPool.setName("XDB-MoveParallelThread-");
                threadPool.start();

                // Futures are kept in the order of the progress rows and are checked in that same
                // order.
                List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());

                for (ShardProgressEntity progressEntity : shardProgressEntities) {
                    DataMovingProgress mp = DataMovingProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                    mp.setParentSp(sp);
                    Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new EnableDataMoveCallableHandler(taskEntity, progressEntity, shardingConfigs, mp, route)));

                    futureList.add(future);
                }

                // Only the first failure is kept in stackTrace; later failures are logged and
                // published but do not replace it.
                boolean isException = false;
                String stackTrace = "";
                for (Future<Boolean> future : futureList) {
                    try {

                        //如果已有任务出现错误，就取消其余task
                        if (isException) {
                            // After a failure, every later future in the list is cancelled with
                            // interruption instead of awaited; earlier ones have already returned.
                            future.cancel(true);
                            continue;
                        }

                        // Once one row has paused, later results are no longer read, but get()
                        // still blocks, so every running mover can write its progress before the
                        // open rows are counted.
                        if (!isPaused) {//如果之前任务已经被暂停，就不再获取其结果了。
                            isPaused = future.get().booleanValue();
                        } else {//等待所有任务完成，往数据库写入进度，实现无痛暂停
                            future.get();
                        }

                    } catch (Throwable e) {

                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String error = MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}", taskEntity.getEntitynumber(), taskEntity.getId(), isException, sw.toString());
                        log.error(error, e);
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, getProgressType());

                        if (!isException) {
                            stackTrace = sw.toString();
                            isException = true;
                        }
                    }
                }
                // On failure the pool is shut down and polled every 200 ms until all its threads
                // end, and only then is the first stack trace rethrown, so no mover is still
                // writing when the caller sees the error.
                if (isException) {
                    threadPool.shutdown();
                    while (!threadPool.isTerminated()) {
                        Thread.sleep(200);
                    }
                    throw ExceptionUtil.wrap(stackTrace);
                }
            }
        }

        // Counted after every mover has stopped; the count decides between pause, error and
        // completion.
        long unclosedProgressCount = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());

        if (isPaused) {
            // A pause with open rows suspends the task and returns true. If the pause came after
            // every row had closed, the status goes from PAUSE back to EXECUTING and the run
            // finishes as if it had not been paused.
            if (unclosedProgressCount != 0) {
                ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());

                if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                    log.info(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
                }

                ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber, BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "任务暂停"), getProgressType());

                return true;
            }
            // 暂停时已无未完成的进度，任务状态由暂停恢复为执行中
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
        }

        // Without a pause, any row still open at this point means a mover did not complete, so the
        // cleanup below is not reached.
        if (unclosedProgressCount > 0) {
            throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_3", "存在未完成的并行迁移任务"));
        }


        //数据迁移完成，删除中间表
        sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_7", "删除表头中间表"));
        sp.store(true);

        // The main moving tables come back sorted by numeric suffix; each one is dropped and
        // evicted from the table manager cache.
        String[] movingTables = getMovingTable();
        for (String movingTable : movingTables) {
            ActionUtil.dropTable(route, movingTable);
            tm.removeCahce(movingTable);
        }

        sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_8", "删除子表中间表"));
        sp.store(true);

        //删除子表迁移中间表
        Multimap<ShardingConfig,ShardingConfig> multimap = getGroupConfigs(shardingConfigs);
        Map<ShardingConfig,Collection<ShardingConfig>> map = multimap.asMap();
        for (Map.Entry<ShardingConfig,Collection<ShardingConfig>> entry : map.entrySet()){
            ShardingConfig key = entry.getKey();
            // Groups keyed by a MainTableConfig are skipped because their moving tables were
            // dropped above. For each other key, the key table's moving table with the same moving
            // index as each main moving table is dropped.
            if (key instanceof MainTableConfig){
                continue;
            }
            for (String movingTable : movingTables) {
                TableName entryTN = TableName.of(movingTable);
                String subMovingTable = TableName.of(key.getTable()).getMovingTable(entryTN.getMovingIndex());
                ActionUtil.dropTable(route, subMovingTable);
                tm.removeCahce(subMovingTable);
            }
        }


        if (ShardTaskConfig.isEnableMovingBackup()) {//如果需要做数据备份
            // Backup resumes after the last config index stored in sp. With index -1 it starts at
            // config 0; if a run stopped after storing index 2, the next run starts at 3.
            long from = sp.getMovingShardingIndex() + 1;
            for (int seq = (int) from; seq < shardingConfigs.size(); seq++) {
                ShardingConfig sc = shardingConfigs.get(seq);
                String originalName = TableName.of(sc.getTable()).getOriginalName();
                if (DB.exitsTable(route, originalName)) {
                    // Any older $bak copy is dropped first so backupTable starts fresh; a config
                    // whose original table does not exist is not backed up but still advances the
                    // index.
                    if (DB.exitsTable(route, originalName + "$bak")) {
                        ActionUtil.dropTable(route, originalName + "$bak");
                    }
                    ActionUtil.backupTable(route, originalName);
                }

                // Stored after each table so a restarted run does not back up the same table
                // again.
                sp.setMovingShardingIndex(seq);
                sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_1", "备份") + originalName);

                sp.store(true);
            }

        }

        sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_9", "数据迁移完成"));
        sp.store(true);

        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        }

        // false tells doMoving that the copy finished and the node may advance to CLUSTERTBUNLOCK.
        return false;
    }
}
