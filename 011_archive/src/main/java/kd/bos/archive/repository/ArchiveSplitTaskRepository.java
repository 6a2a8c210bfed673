/*
 * Declares storage of the split tasks that a main archive task is divided into. It covers loading
 * them by task or by id, creating them from a list of split info, deleting them and changing their
 * state. The node and status changes by task id take both the expected and the new value. get()
 * returns the implementation's static instance.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.repository.impl.ArchiveSplitTaskRepositoryImpl;
import kd.bos.archive.task.service.split.entity.SplitInfo;

public interface ArchiveSplitTaskRepository {

    public static ArchiveSplitTaskRepository get(){
        return ArchiveSplitTaskRepositoryImpl.instance;
    }

    List<ArchiveSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId);

    ArchiveSplitTaskEntity loadSplitTask(long splitTaskId);
    
    List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId);

    int setSplitTaskUnexecuted(long taskId);

    int setNextTaskNode(long taskId, ArchiveTaskNodeEnum fromNode, ArchiveTaskNodeEnum toNode);

    int updateSplitTaskSuccess(long splitTaskId);

    int setNextSplitTaskstatus(long taskId, ArchiveTaskStatusEnum fromStatus, ArchiveTaskStatusEnum toStatus);

    long countSplitTaskUnclosed(long taskId);

    int updateSplitTaskExecuting(long splitTaskId);

    void deleteSplitTask(long splitTaskId);

    void insertSplitTask(long taskId, String entitynumber, List<SplitInfo> infoList);
}
