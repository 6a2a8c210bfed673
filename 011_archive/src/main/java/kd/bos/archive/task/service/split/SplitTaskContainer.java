/*
 * Builds the chain of split services for one split task, picking the node order from the main
 * task's type, and runs it from its head. Every chain starts with pk insert and ends with temp
 * clean. Calling archive() on the head walks the whole chain, and each node does work only when
 * its node matches the split task's stored node, so a rerun resumes where the last one stopped.
 * Any Throwable escaping the chain is caught here: the split task is set to FAILED and the error
 * is published, and nothing is rethrown to the caller.
 */
package kd.bos.archive.task.service.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.service.split.move.SplitCrossMoveService;
import kd.bos.archive.task.service.split.move.SplitDataCleanService;
import kd.bos.archive.task.service.split.move.SplitDataMoveService;

public class SplitTaskContainer {
	private final ArchiveSplitTaskEntity splitTaskEntity;
	private final Configuration configuration;

	public SplitTaskContainer(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration) {
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
	}

	public void start() {
		try {
			// ARCHIVE order: pk insert, data move, cross move, data clean, temp clean.
			if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE) {
				SplitTaskServiceAbst splitPkInsertService = new SplitPkInsertService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitDataMoveService = new SplitDataMoveService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitDataCleanService = new SplitDataCleanService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitCrossMoveService = new SplitCrossMoveService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitTempCleanService = new SplitTempCleanService(splitTaskEntity, configuration);

				splitPkInsertService.setNext(splitDataMoveService);
				splitDataMoveService.setNext(splitCrossMoveService);
				splitCrossMoveService.setNext(splitDataCleanService);
				splitDataCleanService.setNext(splitTempCleanService);
				// One call runs the chain recursively; nodes before the stored node skip
				// themselves.
				splitPkInsertService.archive();
			} else if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.DATASYNC) {
				SplitTaskServiceAbst splitPkInsertService = new SplitPkInsertService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitDataMoveService = new SplitDataMoveService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitDataCleanService = new SplitDataCleanService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitCrossMoveService = new SplitCrossMoveService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitTempCleanService = new SplitTempCleanService(splitTaskEntity, configuration);

				splitPkInsertService.setNext(splitDataMoveService);
				splitDataMoveService.setNext(splitDataCleanService);
				splitDataCleanService.setNext(splitCrossMoveService);
				splitCrossMoveService.setNext(splitTempCleanService);
				splitPkInsertService.archive();
			} else if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.DATACLEAN) {
				SplitTaskServiceAbst splitPkInsertService = new SplitPkInsertService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitDataMoveService = new SplitDataMoveService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitDataCleanService = new SplitDataCleanService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitTempCleanService = new SplitTempCleanService(splitTaskEntity, configuration);

				splitPkInsertService.setNext(splitDataMoveService);
				splitDataMoveService.setNext(splitDataCleanService);
				splitDataCleanService.setNext(splitTempCleanService);
				splitPkInsertService.archive();
			} else {
				SplitTaskServiceAbst splitPkInsertService = new SplitPkInsertService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitDataMoveService = new SplitDataMoveService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitDataCleanService = new SplitDataCleanService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitCrossMoveService = new SplitCrossMoveService(splitTaskEntity, configuration);
				SplitTaskServiceAbst splitTempCleanService = new SplitTempCleanService(splitTaskEntity, configuration);

				splitPkInsertService.setNext(splitDataMoveService);
				splitDataMoveService.setNext(splitCrossMoveService);
				splitCrossMoveService.setNext(splitDataCleanService);
				splitDataCleanService.setNext(splitTempCleanService);
				splitPkInsertService.archive();
			}

		} catch (Throwable e) {
			// Catching Throwable also covers Errors; the failure is recorded here and start()
			// returns normally.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format(
					"ArchiveTaskHandler SplitTaskContainer error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
					splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), sw.toString());
			ArchiveUtil.logError(error, e);

			//当前分量表的分量任务状态按当前状态改成失败状态
			ArchiveSplitTaskEntity curTaskEntity = ArchiveSplitTaskRepository.get().loadSplitTask(splitTaskEntity.getId());
			// Example: a task that failed before any node set it executing is still UNEXECUTED, so
			// the UNEXECUTED-to-FAILED switch is used; otherwise EXECUTING-to-FAILED.
			if (ArchiveTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()) {
				ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(),ArchiveTaskStatusEnum.UNEXECUTED,ArchiveTaskStatusEnum.FAILED);
			} else {
				ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(),ArchiveTaskStatusEnum.EXECUTING,ArchiveTaskStatusEnum.FAILED);
			}

			// Published under the main task's id with the fixed type "MOVINGHANDLER".
			ArchiveLogPublish.get().publishLog(configuration.getTaskEntity().getId(), splitTaskEntity.getEntitynumber(),
					error, "MOVINGHANDLER");
		}
	}

}
