/*
 * Handles the same-database move step of a split task. It hands the DATAMOVE node to the shared
 * move base, and during initialisation it prepares both the SAME sub-tasks and the transit tables
 * they need.
 */
package kd.bos.archive.task.service.split.move;

import java.sql.SQLException;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.Configuration;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitDataMoveService extends SplitMoveServiceAbst {

	public SplitDataMoveService(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.DATAMOVE, configuration);
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		// Adds one SAME sub-task per sort-key table, only when one is missing, so initialisation
		// can run again without creating duplicates.
		for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
			if (!ArchiveSubTaskRepository.get().checkExistsSubTask(splitTaskEntity.getId(),
					archiveConfig.getTable(), ArchiveSubTaskTypeEnum.SAME)) {
				ArchiveSubTaskRepository.get().insertSubTask(splitTaskEntity.getId(),
						archiveConfig.getTable(), splitTaskEntity.getEntitynumber(),
						ArchiveSubTaskTypeEnum.SAME);
			}
		}
		// For every configured table, a transit table named from that table and the task's seq is
		// created on the source route if it does not already exist. It is created with the logic
		// suffix from the config entity.
		for (ArchiveConfig ac : configuration.getConfigs()) {
			boolean isExist = TableManager.get().existTable(configuration.getFromRoute(),
					ArchiveName.of(ac.getTable()).getArchiveTranTable(splitTaskEntity.getSeq()));
			if (!isExist) {
				TableManager.get().createTranTable(configuration.getFromRoute(), ac.getTable(),
						splitTaskEntity.getSeq(), configuration.getConfigEntity().getLogicSuffix());
			}
		}
	}
}
