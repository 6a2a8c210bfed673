package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.repository.impl.ShardProgressRepositoryImpl;

/**
 * sharding progress repository
 */
public interface ShardProgressRepository {


    /**
     * Returns the shared implementation instance. Some state changes take a single progress id,
     * while the ByTaskId variants take a task id. Loading unexecuted progress needs both the task
     * id and the entity number.
     */
    static ShardProgressRepository get() {
        return ShardProgressRepositoryImpl.instance;
    }

    /**
     * 加载未执行的进度信息
     *
     * @param taskId
     * @return
     */
    List<ShardProgressEntity> loadUnexecutedProgressList(long taskId, String entityNumber);

    /**
     * 加载执行进度信息
     *
     * @param taskId
     * @return
     */
    List<ShardProgressEntity> loadProgressList(long taskId);

    /**
     * 更新进度信息为暂停中
     *
     * @param id
     * @return
     */
    int setProgressPause(long id);

    /**
     * 更新进度信息为继续执行
     *
     * @param id
     * @return
     */
    int setProgressContinue(long id);

    /**
     * 更新进度信息为已终止
     *
     * @param id
     * @return
     */
    int setProgressTerminated(long id);


    /**
     * 更新进度信息为未执行
     *
     * @param id
     * @return
     */
    int setProgressUnexecuted(long id);

    /**
     * 更新进度信息为已暂停
     *
     * @param id
     * @return
     */
    int setProgressSuspended(long id);

    /**
     * 更新进度信息为已暂停 by taskId
     *
     * @param taskId
     * @return
     */
    int setProgressSuspendedByTaskId(long taskId);

    /**
     * 更新进度信息为失败 by taskId
     *
     * @param taskId
     * @return
     */
    int setProgressFailedByTaskId(long taskId);

    /**
     * 更新进度信息为成功
     *
     * @param id
     * @return
     */
    int updateProgressSuccess(long id);

    /**
     * 加载执行进度信息
     *
     * @param id
     * @return
     */
    ShardProgressEntity loadProgress(long id, String entityNumber);

    /**
     * update executing
     *
     * @param id
     * @return
     */
    int updateExecuting(long id);

    /**
     * 统计未关闭的子任务个数
     *
     * @param taskId
     * @return
     */
    long countProgressUnclosed(long taskId);
}
