package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.impl.ShardTaskRepositoryImpl;

/**
 * sharding task repository
 */
public interface ShardTaskRepository {


    /**
     * Returns the shared implementation instance. setNextTaskNode and setNextTaskstatus take the
     * current value as well as the next one. Unexecuted tasks are loaded by an SQL condition or an
     * entity number, and updateExecuting records the runnode.
     */
    static ShardTaskRepository get() {
        return ShardTaskRepositoryImpl.instance;
    }


    /**
     * 加载待执行的任务信息
     *
     * @return
     */
    List<ShardTaskEntity> loadUnexecutedTaskList(String condition);

    /**
     * 加载待执行的第一个任务信息
     *
     * @return
     */
    ShardTaskEntity loadUnexecutedTask(String entityNumber);


    /**
     * 加载指定任务信息
     *
     * @param taskId
     * @return
     */
    ShardTaskEntity loadTask(long taskId);

    /**
     * 更新为下一节点任务
     *
     * @param taskId
     * @param currentNode
     * @param nextNode
     * @return
     */
    int setNextTaskNode(long taskId, ShardTaskNodeEnum currentNode, ShardTaskNodeEnum nextNode);

    /**
     * 设置为告警中
     *
     * @param taskId
     * @param node
     * @return
     */
    int setTaskWarningstatus(long taskId, ShardTaskNodeEnum node);

    /**
     * 暂停任务
     *
     * @param taskId
     * @return
     */
    int setTaskPause(long taskId);

    /**
     * 继续任务
     *
     * @param taskId
     * @return
     */
    int setTaskContinue(long taskId);

    /**
     * 已终止任务
     *
     * @param taskId
     * @return
     */
    int setTaskTerminated(long taskId);

    /**
     * 设置为未执行任务
     *
     * @param taskId
     * @return
     */
    int setTaskUnexecuted(long taskId);

    /**
     * 设置为已暂停任务
     *
     * @param taskId
     * @return
     */
    int setTaskSuspended(long taskId);

    /**
     * 更新为执行中
     *
     * @param id
     * @return
     */
    int updateExecuting(long id, String runnode);

    /**
     * 更新为成功
     *
     * @param id
     * @return
     */
    int updateSuccess(long id);

    /**
     * 更新为下一任务状态
     *
     * @param taskId
     * @param currentStatus
     * @param nextStatus
     * @return
     */
    int setNextTaskstatus(long taskId, ShardTaskStatusEnum currentStatus, ShardTaskStatusEnum nextStatus);
}
