/*
 * Runs the cluster table-unlock step, which is the last step of the chain. It reloads the task
 * and, only if the task is at the CLUSTERTBUNLOCK node, waits for all cluster nodes to confirm the
 * config's read/write mark. Full confirmation marks the whole task successful; otherwise the task
 * is flagged as warning. Unlike the lock step, it does not count a run round and never calls a
 * next step.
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
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskConfig;

/**
 * Description: tableRW mark实现
 */
public final class ShardActionClusterTbUnlock extends ShardActionAbst
        implements ClusterTableRWConfirm {

    private static final Log log = LogFactory.getLog(ShardActionClusterTbUnlock.class);

    public ShardActionClusterTbUnlock(ShardTaskEntity taskEntity) {
        super(taskEntity);
    }

    @Override
    public void doSharding() throws Exception {
        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format(
                    "ShardTaskMovingHandler clustertbunlock begin,entitynumber:{0}, taskId:{1}",
                    taskEntity.getEntitynumber(), taskEntity.getId()));
        }
        refreshTaskEntity();
        if (taskEntity.getTasknode() == ShardTaskNodeEnum.CLUSTERTBUNLOCK) {
            if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                log.info(MessageFormat.format(
                        "ShardTaskMovingHandler clustertbunlock confirm,entitynumber:{0}, taskId:{1}",
                        taskEntity.getEntitynumber(), taskEntity.getId()));
            }
            ShardConfigEntity configEntity = getConfigEntity();
            ZKWatichConfirmNotifier confirmNotifier =
                    clusterTableRWConfirm(taskEntity.getEntitynumber(), configEntity.getRwmark());
            if (confirmNotifier.isConfirmAll()) {
                // Success here completes the whole task, not just this node.
                ShardTaskRepository.get().updateSuccess(taskEntity.getId());
                ShardLogPublish.get().publishOperationLog(taskEntity.getId(),
                        taskEntity.getEntitynumber(),
                        ShardTaskNodeEnum.CLUSTERTBUNLOCK
                                + BosRes.get("bos-xdb-manager", "ShardActionClusterTbLock_0", "任务节点执行完成"),
                        sp.getProgressType());
            } else {
                // The node is left unchanged, so the unlock confirmation can be retried.
                setTaskWarningstatus(taskEntity, confirmNotifier, sp);

                if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                    log.warn(MessageFormat.format(
                            "ShardTaskMovingHandler clustertbunlock warn,entitynumber:{0}, taskId:{1}",
                            taskEntity.getEntitynumber(), taskEntity.getId()));
                }
            }
        }
        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format(
                    "ShardTaskMovingHandler clustertbunlock end,entitynumber:{0}, taskId:{1}",
                    taskEntity.getEntitynumber(), taskEntity.getId()));
        }

    }
}
