/*
 * Runs the cluster table-lock step. It reloads the task and counts a run round. If the task is at
 * the CLUSTERTBLOCK node, it waits for every cluster node to confirm the config's read/write mark.
 * Full confirmation moves the task to its next node and logs completion; otherwise the task is
 * flagged as warning. The next step in the chain then runs either way.
 */
package kd.bos.xdb.service.action;

import java.text.MessageFormat;

import kd.bos.bundle.BosRes;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskConfig;

/**
 * Description: 集群数据表读写锁定 <br>
 */
public final class ShardActionClusterTbLock extends ShardActionAbst
        implements ClusterTableRWConfirm {

    private static final Log log = LogFactory.getLog(ShardActionClusterTbLock.class);

    public ShardActionClusterTbLock(ShardTaskEntity taskEntity) {
        super(taskEntity);
    }

    @Override
    public void doSharding() throws Exception {
        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format(
                    "ShardTaskMovingHandler ClusterTbLock begin,entitynumber:{0}, taskId:{1}",
                    taskEntity.getEntitynumber(), taskEntity.getId()));
        }
        refreshTaskEntity();
        sp.incRunRound();
        // A task already past this node skips the confirmation and only passes control on.
        if (taskEntity.getTasknode() == ShardTaskNodeEnum.CLUSTERTBLOCK) {
            if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                log.info(MessageFormat.format(
                        "ShardTaskMovingHandler ClusterTbLock confirm,entitynumber:{0}, taskId:{1}",
                        taskEntity.getEntitynumber(), taskEntity.getId()));
            }
            ShardConfigEntity configEntity = getConfigEntity();
            ZKWatichConfirmNotifier confirmNotifier =
                    clusterTableRWConfirm(taskEntity.getEntitynumber(), configEntity.getRwmark());
            if (confirmNotifier.isConfirmAll()) {
                // A SHARDENABLE task goes next to slice analysis; every other task type goes
                // straight to data move.
                ShardTaskNodeEnum nextNode =
                        ShardTaskTypeEnum.SHARDENABLE == taskEntity.getTasktype()
                                ? ShardTaskNodeEnum.SLICEANALYSIS
                                : ShardTaskNodeEnum.DATAMOVE;
                // CLUSTERTBLOCK is passed as the node the task is expected to be at now.
                ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(),
                        ShardTaskNodeEnum.CLUSTERTBLOCK, nextNode);
                ShardLogPublish.get().publishOperationLog(taskEntity.getId(),
                        taskEntity.getEntitynumber(),
                        ShardTaskNodeEnum.CLUSTERTBLOCK
                                + BosRes.get("bos-xdb-manager", "ShardActionClusterTbLock_0", "任务节点执行完成"),
                        sp.getProgressType());
            } else {
                // The task stays at CLUSTERTBLOCK, so a later run repeats the confirmation.
                setTaskWarningstatus(taskEntity, confirmNotifier, sp);

                if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                    log.warn(MessageFormat.format(
                            "ShardTaskMovingHandler ClusterTbLock Warn,entitynumber:{0}, taskId:{1}",
                            taskEntity.getEntitynumber(), taskEntity.getId()));
                }
            }
        }
        // Reached whether the confirmation succeeded, failed or was skipped.
        if (getNext() != null) {
            getNext().doSharding();
        }
        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format(
                    "ShardTaskMovingHandler ClusterTbLock end,entitynumber:{0}, taskId:{1}",
                    taskEntity.getEntitynumber(), taskEntity.getId()));
        }
    }

}
