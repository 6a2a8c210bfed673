/*
 * Polls the cluster until every node confirms an entity's table read/write mark, and records a
 * warning on the task when some nodes never confirm. clusterTableRWConfirm returns the notifier
 * from its last check. setTaskWarningstatus takes that notifier, logs the nodes still waiting
 * together with this instance's id and local IP, and flags the task's current node as warning.
 */
package kd.bos.xdb.service.action;

import com.google.common.base.Joiner;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.instance.Instance;
import kd.bos.orm.ORM;
import kd.bos.util.NetAddressUtils;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.progress.ShardMovingProgress;

/**
 * Description: 集群数据表读写锁实现 <br>
 */
public interface ClusterTableRWConfirm {

    /**
     * Makes at most five checks, since n-- > 0 runs for n = 5, 4, 3, 2, 1. It returns the notifier
     * from the last check made: the first one that confirms all nodes, or the fifth one if none
     * does.
     */
    default ZKWatichConfirmNotifier clusterTableRWConfirm(String entitynumber, String rwmark) {
        ORM orm = ORM.create();
        IDataEntityType dt = orm.getDataEntityType(entitynumber);
        int n = 5; // 最多确认5次，每次间隔1秒
        ZKWatichConfirmNotifier confirmNotifier = null;
        while (n-- > 0) {
            confirmNotifier =
                    DBTableRWNotifier.confirmNotifierTableRW(dt.getAlias(), rwmark);
            boolean confirmAll = confirmNotifier.isConfirmAll();
            if (confirmAll) {
                break;
            }
            // 等待没有通知到的节点
            ShardingManager.get().notifyReloadShardingConfig(entitynumber);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        return confirmNotifier;
    }

    default void setTaskWarningstatus(ShardTaskEntity taskEntity,
            ZKWatichConfirmNotifier confirmNotifier, ShardMovingProgress sp) {
        // The comma-joined list of nodes still waiting becomes the tail of the operation log
        // message.
        String tbNoti = Joiner.on(',').join(confirmNotifier.getTobeNotifier());
        ShardLogPublish.get().publishOperationLog(taskEntity.getId(),
                taskEntity.getEntitynumber(),
                taskEntity.getTasknode().getValue()
                        + BosRes.get("bos-xdb-manager", "ClusterTableRWConfirm_0", ",任务执行节点")
                        + ":instance=" + Instance.getInstanceId() + "@"
                        + NetAddressUtils.getLocalIpAddress()
                        + BosRes.get("bos-xdb-manager", "ClusterTableRWConfirm_1",
                                ",以下集群节点信息未同步:")
                        + tbNoti,
                sp.getProgressType());
        ShardTaskRepository.get().setTaskWarningstatus(taskEntity.getId(),
                taskEntity.getTasknode());
    }
}
