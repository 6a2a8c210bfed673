/*
 * Runs the data-migration node of an archive task by executing the task's pending split subtasks.
 * doArchive stores a progress description through mp and loads the subtasks not yet executed. It
 * marks each one as executing and starts a SplitTaskContainer only for those whose update changed
 * a row. Finally it fails if any subtask of the task is still unclosed, and otherwise stores a
 * completion message.
 */
package kd.bos.archive.task.service;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.service.split.SplitTaskContainer;
import kd.bos.bundle.BosRes;

public class DataMigrateService extends TaskServiceAbst {

    public DataMigrateService(ArchiveTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.DATAMIGRATE, configuration);
    }

    /**
     * 执行分页迁移任务
     */
    @Override
    protected boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format(
            "ArchiveTaskHandler DataMigrateService doArchive begin,entitynumber:{0}, taskId:{1}, tasknode:{2}",
            taskEntity.getEntitynumber(), taskEntity.getId(), taskNodeEnum.getKey()));

        // The progress label reflects only the parallel setting in ArchiveServiceConfig.
        if (ArchiveServiceConfig.isEnableParallel()) {
            // 并行迁移数据
            mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_0", "并行迁移数据", new Object[0]));
        } else {
            // 串行迁移数据
            mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_1", "串行迁移数据", new Object[0]));
        }
        mp.store();

        List<ArchiveSplitTaskEntity> splitTaskEntities =
            ArchiveSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskEntity.getId());

        // An empty list means either every subtask has finished or some are still open; the open
        // case throws at once.
        if (splitTaskEntities.isEmpty()) {
            // 是否有未完成的迁移分页任务
            if (ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId()) > 0) {
                throw new RuntimeException(
                    BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务", new Object[0]));
            }

            ArchiveUtil.logInfo(MessageFormat.format(
                "ArchiveTaskHandler DataMigrateService doArchive end,entitynumber:{0}, taskId:{1}, subTaskCount:{2}, tasknode:{3}",
                taskEntity.getEntitynumber(), taskEntity.getId(), splitTaskEntities.size(), taskNodeEnum.getKey()));

            /* 任务已完成 */
        } else {

            for (ArchiveSplitTaskEntity splitTaskEntity : splitTaskEntities) {

                // A count of 0 means the status update changed no row, so this subtask is skipped
                // and not started here.
                int c = ArchiveSplitTaskRepository.get().updateSplitTaskExecuting(splitTaskEntity.getId());

                if (c > 0) {

                    /* 执行分页任务 */
                    new SplitTaskContainer(splitTaskEntity, configuration).start();

                }
            }
        }
        // 是否有未完成的迁移分页任务
        if (ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId()) > 0) {
            // This check runs after all containers are started; one open subtask out of three is
            // enough to fail the node.
            throw new RuntimeException(
                BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务", new Object[0]));
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_3", "{0}迁移完成", taskNodeEnum.getValue()));
        mp.store();
        ArchiveUtil.logInfo(MessageFormat.format(
            "ArchiveTaskHandler DataMigrateService doArchive end,entitynumber:{0}, taskId:{1}, tasknode:{2}",
            taskEntity.getEntitynumber(), taskEntity.getId(), taskNodeEnum.getKey()));

        // Returns false on every path that does not throw.
        return false;
    }

}
