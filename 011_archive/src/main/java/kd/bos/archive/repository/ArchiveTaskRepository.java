/*
 * Declares storage of archive tasks: loading unexecuted, unfinished or single tasks, and moving
 * them between nodes and statuses. It also covers pausing, continuing, terminating and suspending
 * tasks, and inserting regular, reverse and data sync tasks. Node and status transitions take both
 * the expected and the new value. get() returns the implementation's static instance.
 */
package kd.bos.archive.repository;

import java.util.List;
import java.util.Set;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.impl.ArchiveTaskRepositoryImpl;

public interface ArchiveTaskRepository {

    public static ArchiveTaskRepository get(){
        return ArchiveTaskRepositoryImpl.instance;
    }

    /**
     * Takes a where clause with its parameter list, as the entity repository's free-form lookup
     * does.
     */
    List<ArchiveTaskEntity> loadUnexecutedTaskList(String where, List<Object> params);

    ArchiveTaskEntity loadUnexecutedTask(long taskId);

    ArchiveTaskEntity loadTask(long taskId);

    List<ArchiveTaskEntity> loadUnFinishedTaskList(String entitynumber);

    int setNextTaskNode(long taskId, ArchiveTaskNodeEnum fromNode, ArchiveTaskNodeEnum toNode);

    int setTaskPause(long taskId);

    int setTaskContinue(long taskId);

    int setTaskTerminated(long taskId);

    int setTaskUnexecuted(long taskId);

    int setTaskSuspended(long taskId);

    public int updateExecuting(long taskId, String frunnode);

    public int updateSuccess(long taskId);

    public int setNextTaskstatus(long taskId, ArchiveTaskStatusEnum from, ArchiveTaskStatusEnum to);

    boolean checkLastConfigEnd(long configId);

    boolean checkLastScheduleEnd(long scheduleId);

    public int insertTask(String batchnum, long scheduleId, List<ArchiveConfigEntity> scheduleConfigList);

    public void insertReverseTask(long taskId, String batchnum, long archiveEntityId, String entityNumber);

    int insertBdDatasyncTask(String batchnum, long configId, Set<String> baseSet);

    /**
     * The total count changes by an increment, in the same way as the entity counts.
     */
    void incTotalCount(long taskId, long incCount);

    long getScheduleByEntitynumber(String entitynumber);



}
