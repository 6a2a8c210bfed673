/*
 * Ends a task by handling the temporary primary-key table of its main table on the source route.
 * For archive and unarchive tasks, it makes sure the table-name map table exists and prepares an
 * insert into it. When such a task also has a positive total count, the key table is backed up
 * under a generated name and the mapping is recorded. In every other case the key table is
 * dropped.
 */
package kd.bos.archive.task.service;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.Configuration;
import kd.bos.db.DB;
import kd.bos.id.ID;

/**
 * 清理临时物化视图表
 */
public class TempCleanService extends TaskServiceAbst {
	public TempCleanService(ArchiveTaskEntity taskEntity, Configuration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.TEMPCLEAN, configuration);
	}

	@Override
	public boolean doArchive() throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler TempCleanService doArchive begin,entitynumber:{0}, taskId:{1}",
				taskEntity.getEntitynumber(), taskEntity.getId()));
		// Total row count of the task; at zero or below, there are no keys worth keeping and the
		// table is dropped.
		long cnt = taskEntity.getTotalcount();
		// 主表归档物化视图名称
		String mainMvTable = ArchiveName.of(configuration.getMainTable())
				.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
		// 是否需要备份
		boolean isBack = false;

		StringBuilder sql = new StringBuilder();
		if (taskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE
				|| taskEntity.getTasktype() == ArchiveTaskTypeEnum.ARCHIVE) {
			// 归档或解归档才备份
			ArchiveName tn = ArchiveName.of(configuration.getMainTable());
			String tableNameMapTable = tn.getArchiveTableNameMapTable();
			boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), tableNameMapTable);
			if (!isExist) {
				// 表名映射表已不存在。重新创建。
				TableManager.get().createTableNameMapTable(configuration.getFromRoute(),
						configuration.getMainTable());
			}
			// Built here but run only when cnt is positive.
			sql.append("insert into ").append(tableNameMapTable);
			sql.append("(fid ,ftaskid,ftable_name,fmap_name)").append(" values (?,?,?,?)");
			isBack = true;
		}

		if (isBack && cnt > 0) {
			// 归档、解归档需要保留主键表
			String mapName = "archi_" + ID.longTo36Radix(ID.genLongId()).toLowerCase();
			TableManager.get().backTable(configuration.getFromRoute(), mainMvTable, mapName);
			// The parameters follow the column list: a new row id, the task id, the original
			// key-table name and its backup name.
			DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true),
					new Object[] { ID.genLongId(), taskEntity.getId(), mainMvTable, mapName });
		} else {
			TableManager.get().dropTable(configuration.getFromRoute(), mainMvTable);
		}
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler TempCleanService doArchive end,entitynumber:{0}, taskId:{1}",
				taskEntity.getEntitynumber(), taskEntity.getId()));
		return false;
	}
}
