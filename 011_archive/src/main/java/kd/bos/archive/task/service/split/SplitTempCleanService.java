/*
 * Last node of every chain: it records this split's row count and removes its temporary tables. It
 * counts the rows of the main table's pkm table for this seq. Once per split, guarded by a
 * persisted curStepExecuted flag and a shared semaphore, it adds that count to the main task's
 * total and to entity-level counters that depend on the task type. Then, for ARCHIVE and UNARCHIVE
 * with rows, every pkm and tran table of this seq is renamed to a generated name recorded in a
 * name-map table; otherwise these tables are dropped. Returning false marks the split task
 * successful, since no node follows.
 */
package kd.bos.archive.task.service.split;

import java.text.MessageFormat;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveBasedataEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveBasedataRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.Configuration;
import kd.bos.db.DB;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.id.ID;

public class SplitTempCleanService extends SplitTaskServiceAbst {

	public SplitTempCleanService(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.TEMPCLEAN, configuration);
	}

	/**
	 * 删除临时表
	 */
	@Override
	public boolean doArchive() throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitTempCleanService doArchive begin,entitynumber:{0}, taskId:{1}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

		// 统计本分量的数据量，累加到任务及实体的计数
		long cnt = 0;
		// Same per-seq pkm naming that pk insert used when creating the tables.
		String mainSeqMvTable = ArchiveName.of(configuration.getMainTable())
				.getArchivePkmTable(splitTaskEntity.getSeq());
		// Counts the main table's pkm rows for this seq. An empty result set gives 0. On a rerun the
		// table may already be backed up under another name.
		if (!mp.isCurStepExecuted() || TableManager.get().existTable(configuration.getFromRoute(), mainSeqMvTable)) {
			// cnt also decides, further down, between backing up and dropping, so it is counted
			// again on a rerun whenever the table still exists.
			cnt = (long) DB.query(configuration.getFromRoute(), " select count(*) from " + mainSeqMvTable, rs -> {
				if (rs.next()) {
					return rs.getLong(1);
				}
				return 0L;
			});
		}
		// The flag keeps a rerun after a completed count from adding the same rows twice.
		if (!mp.isCurStepExecuted()) {

			// The semaphore comes from the configuration, so it limits how many holders of that
			// configuration run these load-then-insert counter updates at once.
			Semaphore sp = configuration.getSplitTempCleanSemaphore();
			sp.acquire();
			try {
				ArchiveTaskRepository.get().incTotalCount(configuration.getTaskEntity().getId(), cnt);

				// archiveKey is the archive route key followed by the logic suffix, and is the key
				// for the entity and basedata records.
				String archiveKey = configuration.getArchiveRoute().getRouteKey()
						+ configuration.getConfigEntity().getLogicSuffix();
				if (ArchiveTaskTypeEnum.ARCHIVE == configuration.getTaskEntity().getTasktype()) {
					// A zero count leaves the entity records untouched, and no record is created
					// for an empty split.
					if (cnt > 0) {
						ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get()
								.loadArchiveEntity(splitTaskEntity.getEntitynumber(), archiveKey);
						if (null == entityEntity) {
							ArchiveEntityRepository.get().insertEntity(splitTaskEntity.getEntitynumber(), archiveKey,
									cnt);
						} else {
							// Example: an existing record and cnt 500 add 500 to its archive
							// count; a missing record is inserted with 500.
							ArchiveEntityRepository.get().incArchiveCount(entityEntity.getId(), cnt);
						}
					}

				} else if (ArchiveTaskTypeEnum.DATASYNC == configuration.getTaskEntity().getTasktype()) {
					if (cnt > 0) {
						ArchiveBasedataEntity entityEntity = ArchiveBasedataRepository.get()
								.loadArchiveBasedata(splitTaskEntity.getEntitynumber(), archiveKey);
						if (null == entityEntity) {
							// DATASYNC only registers the basedata record and adds no count.
							ArchiveBasedataRepository.get().insertBasedata(splitTaskEntity.getEntitynumber(),
									archiveKey);
						}
					}

				} else if (ArchiveTaskTypeEnum.UNARCHIVE == configuration.getTaskEntity().getTasktype()) {
					if (cnt > 0) {
						ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get()
								.loadArchiveEntity(splitTaskEntity.getEntitynumber(), archiveKey);
						// UNARCHIVE adds the count to the reverse counter of the record found for
						// the entity number and archiveKey.
						ArchiveEntityRepository.get().incReverseCount(entityEntity.getId(), cnt);
					}

				}
				// The flag is stored while the permit is still held, before the tables are
				// removed.
				mp.setCurStepExecuted(true);
				mp.store(false);
			} finally {
				// Released in finally, so the permit is returned even when a counter update
				// throws.
				sp.release();
			}
		}

		// 删除临时表
		boolean isBack = false;
		StringBuilder sql = new StringBuilder();
		// isBack is true only for ARCHIVE and UNARCHIVE, the only types whose tables are kept.
		if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE
				|| configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.ARCHIVE) {// 归档任务以及反归档任务才需要备份参加归档的表
			ArchiveName tn = ArchiveName.of(configuration.getMainTable());
			String tableNameMapTable = tn.getArchiveTableNameMapTable();
			boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), tableNameMapTable);
			// The name-map table is created the first time any split needs it.
			if (!isExist) {
				TableManager.get().createTableNameMapTable(configuration.getFromRoute(), configuration.getMainTable());
			}

			sql.append("insert into ").append(tableNameMapTable);
			// Parameter order: new id, main task id, recorded table name, generated name.
			sql.append("(fid ,ftaskid,ftable_name,fmap_name)").append(" values (?,?,?,?)");
			isBack = true;
		}

		// 删除或备份主表、从表的pkm表
		for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
			String pkmTable = ArchiveName.of(archiveConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
			// 有数据
			if (isBack && cnt > 0) {
				// The generated name is "archi_" followed by a new long id in lowercase base 36.
				String mapName = "archi_" + ID.longTo36Radix(ID.genLongId()).toLowerCase();
				TableManager.get().backTable(configuration.getFromRoute(), pkmTable, mapName);
				// Here ftable_name records the pkm table name, whereas the tran loop below records
				// the config's base table name.
				DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true),
						new Object[] { ID.genLongId(), configuration.getTaskEntity().getId(), pkmTable, mapName });
			} else {
				TableManager.get().dropTable(configuration.getFromRoute(), pkmTable);
			}
		}

		// 删除或备份tran表
		for (ArchiveConfig ac : configuration.getConfigs()) {
			// Tran tables are handled for every config, not only the sort-key set.
			String tranTable = ArchiveName.of(ac.getTable()).getArchiveTranTable(splitTaskEntity.getSeq());
			// 有数据
			if (isBack && cnt > 0) {
				String mapName = "archi_" + ID.longTo36Radix(ID.genLongId()).toLowerCase();
				TableManager.get().backTable(configuration.getFromRoute(), tranTable, mapName);
				DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true),
						new Object[] { ID.genLongId(), configuration.getTaskEntity().getId(), ac.getTable(),
								mapName });
			} else {
				TableManager.get().dropTable(configuration.getFromRoute(), tranTable);
			}

		}

		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitTempCleanService doArchive end,entitynumber:{0}, taskId:{1}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

		// With no next node, the base archive() marks the split task successful after this false.
		return false;
	}

}
