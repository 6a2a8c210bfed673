/*
 * Declares the store of sub-tasks, the per-table moves within one split task. Sub-tasks are looked
 * up by split task id and type, while status changes take a single sub-task id. get() returns the
 * one shared ArchiveSubTaskRepositoryImpl instance.
 */
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.repository.impl.ArchiveSubTaskRepositoryImpl;

public interface ArchiveSubTaskRepository {

    public static ArchiveSubTaskRepository get() {
        return ArchiveSubTaskRepositoryImpl.instance;
    }

    List<ArchiveSubTaskEntity> loadUnexecutedSubTaskList(long splitTaskId, ArchiveSubTaskTypeEnum type);

    long countSubTaskUnclosed(long splitTaskId, ArchiveSubTaskTypeEnum type);

    boolean checkExistsSubTask(long splitTaskId, String mvtable, ArchiveSubTaskTypeEnum type);

    void insertSubTask(long splitTaskId, String mvtable, String entitynumber, ArchiveSubTaskTypeEnum type);

    int updateSubTaskExecuting(long subTaskId);

    int updateSubTaskSuccess(long subTaskId);

    int setSubTaskFailedBySubTaskId(long subTaskId);
}
