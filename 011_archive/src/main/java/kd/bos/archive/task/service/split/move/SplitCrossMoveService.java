/*
 * Handles the cross-move step of a split task. It passes the CROSSMOVE node to the shared move
 * base, and during initialisation it registers one CROSS sub-task for each configured table, which
 * the base class later loads and runs.
 */
package kd.bos.archive.task.service.split.move;

import java.sql.SQLException;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.task.config.Configuration;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitCrossMoveService extends SplitMoveServiceAbst {

	public SplitCrossMoveService(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.CROSSMOVE, configuration);
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		for (ArchiveConfig archiveConfig : configuration.getConfigs()) {
			// The existence check keeps a repeated initialisation from adding a second CROSS
			// sub-task for the same task and table. New rows take the entity number from the
			// configuration.
			if (!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(),
					archiveConfig.getTable(), ArchiveSubTaskTypeEnum.CROSS)) {
				ArchiveSubTaskRepository.get().insertSubTask(splitTaskEntity.getId(),
						archiveConfig.getTable(), configuration.getEntitynumber(),
						ArchiveSubTaskTypeEnum.CROSS);
			}
		}
	}
}
