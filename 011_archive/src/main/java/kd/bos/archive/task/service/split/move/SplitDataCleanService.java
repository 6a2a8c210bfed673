/*
 * Handles the data-clean step of a split task. It hands the DATACLEAN node to the shared move base
 * and, during initialisation, registers the CLEAN sub-tasks that the base class later loads and
 * runs.
 */
package kd.bos.archive.task.service.split.move;

import java.sql.SQLException;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.task.config.Configuration;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitDataCleanService extends SplitMoveServiceAbst {

	public SplitDataCleanService(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.DATACLEAN, configuration);
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		// Tables come from the sort-key list, not the full config list. A CLEAN sub-task is
		// inserted only when none exists yet for this task and table, and its entity number comes
		// from the split task.
		for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
			if (!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(),
					archiveConfig.getTable(), ArchiveSubTaskTypeEnum.CLEAN)) {
				ArchiveSubTaskRepository.get().insertSubTask(splitTaskEntity.getId(),
						archiveConfig.getTable(), splitTaskEntity.getEntitynumber(),
						ArchiveSubTaskTypeEnum.CLEAN);
			}
		}
	}
}
