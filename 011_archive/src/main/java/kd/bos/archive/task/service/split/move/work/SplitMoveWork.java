/*
 * Runs one archive split sub-task to completion. It claims the sub-task as executing, records a
 * start or resume message in the progress, builds a reader and writer pair for the sub-task type
 * (clean, cross-database move, or same-database move), and drives them through a
 * TaskGroupExecutor. The progress object and the resume primary key carry state from an earlier
 * run. Once claimed, the sub-task row ends either as success, or as failed with the exception
 * rethrown.
 */
package kd.bos.archive.task.service.split.move.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.split.CrossDataReader;
import kd.bos.archive.task.taskgroup.pk.split.CrossDataWriter;
import kd.bos.archive.task.taskgroup.pk.split.DataCleanWriter;
import kd.bos.archive.task.taskgroup.pk.split.DataMoveWriter;
import kd.bos.archive.task.taskgroup.pk.split.PkKeyTableReader;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class SplitMoveWork implements IWork, ArchiveLogable {

	protected ArchiveSplitTaskEntity splitTaskEntity;
	protected ArchiveSubTaskEntity subTaskEntity;
	protected Configuration configuration;
	/**
	 * Progress record, also handed to the writers built in doWork. Its toPk, when set, marks where
	 * a previous run stopped.
	 */
	protected SubTaskProgress sp;
	/**
	 * Resume key passed to the reader; it stays null on a fresh run.
	 */
	protected Object prePk = null;

	public SplitMoveWork(ArchiveSplitTaskEntity splitTaskEntity, ArchiveSubTaskEntity subTaskEntity,
			Configuration configuration, SubTaskProgress sp) {
		this.splitTaskEntity = splitTaskEntity;
		this.subTaskEntity = subTaskEntity;
		this.configuration = configuration;
		this.sp = sp;
	}

	/**
	 * Returns false on each normal exit, success included, so the outcome is read from the
	 * sub-task status rather than the return value. Failures surface as a runtime exception.
	 */
	@Override
	public boolean doWork() throws Exception {

		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitMoveWork begin,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
				subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(),
				subTaskEntity.getId()));

		// An interrupted thread gives up before claiming the sub-task, so its status is left
		// unchanged.
		if (Thread.currentThread().isInterrupted()) {
			ArchiveUtil.logInfo(MessageFormat.format(
					"ArchiveTaskHandler SplitMoveWork interrupted,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
					subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(),
					subTaskEntity.getId()));
			return false;
		}

		// Repository and progress writes below run under a TX.notSupported handle, which
		// try-with-resources closes on every exit, including the early return.
		try (TXHandle tx = TX.notSupported("SplitMoveWork.doWork")) {
			int row = ArchiveSubTaskRepository.get().updateSubTaskExecuting(subTaskEntity.getId());
			// No updated row means the sub-task could not be set to executing. The work quits with
			// false, and because it returns from inside the try, the sub-task is not marked
			// failed.
			if (row <= 0) {
				ArchiveUtil.logInfo(MessageFormat.format(
						"ArchiveTaskHandler SplitMoveWork updateSubTaskExecuting error,entitynumber:{0}, taskType:{1},taskId:{2}, subTaskId:{3}",
						subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(),
						splitTaskEntity.getId(), subTaskEntity.getId()));
				return false;
			}

			// A stored toPk means an earlier run got partway. That key becomes prePk, which is
			// passed to the reader and makes the progress message say resume instead of start.
			boolean isContinue = false;
			if (sp.getToPk() != null) {
				prePk = sp.getToPk();
				isContinue = true;
			}
			if (isContinue) {
				if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "DataCleanWork_0", "数据清理,继续清理,任务表:{0},lastIndex:{1},lastPk:{2}",
							subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk));
				} else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "CrossMoveWork_0", "跨库迁移,继续迁移,mvtable:{0},lastIndex:{1},lastPk:{2}",
							subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk));
				} else {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "DataMoveWork_0", "同库迁移,继续迁移,任务表:{0},lastIndex:{1},lastPk:{2}",
							subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk));
				}
			} else {
				if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
					sp.setProgressDesc_1(
							BosRes.get("bos-archive", "DataCleanWork_1", "数据清理,开始清理,任务表:{0}", subTaskEntity.getMvtable()));
				} else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "CrossMoveWork_1", "跨库迁移,开始迁移,mvtable:{0}",
							subTaskEntity.getMvtable()));
				} else {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "DataMoveWork_1", "同库迁移,开始迁移,任务表:{0}",
							subTaskEntity.getMvtable()));
				}
			}
			// Persist the start or resume message before the executor begins.
			sp.store();

			// Throws if no configuration matches the sub-task's table; the catch below then fails
			// the sub-task.
			ArchiveConfig config = this.getArchiveConfig();

			Reader reader;
			Writer writer;

			// Clean and same-database move share the primary-key table reader and differ only in
			// the writer. Any type other than CLEAN or CROSS takes the move branch.
			if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
				reader = new PkKeyTableReader(splitTaskEntity, configuration, config, prePk);
				writer = new DataCleanWriter(splitTaskEntity, configuration, config, sp);
			} else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
				// A cross-database copy needs an explicit column list, taken from the transfer
				// table for this split's sequence. The same string goes to both reader and writer,
				// so both use one column order.
				String pkField = config.getPrimaryKey();
				ArchiveName archiveName = ArchiveName.of(subTaskEntity.getMvtable());
				String tableName = archiveName.getArchiveTranTable(splitTaskEntity.getSeq());
				String columns = getColumns(tableName, pkField);
				reader = new CrossDataReader(splitTaskEntity, configuration, config, columns, prePk);
				writer = new CrossDataWriter(splitTaskEntity, configuration, config, columns, sp);
				// Only the cross writer gets its buffer size set here, to DATA_INSERT_PAGE_SIZE.
				writer.setBufferSize(ArchiveConstant.DATA_INSERT_PAGE_SIZE);
			} else {
				reader = new PkKeyTableReader(splitTaskEntity, configuration, config, prePk);
				writer = new DataMoveWriter(splitTaskEntity, configuration, config, sp);
			}
			// The executor's outcome is read from this Communication once doStart returns. The
			// name SPLIT# plus the type key is also used as the tag for published logs.
			Communication runnerCommunication = new Communication();
			TaskGroupExecutor taskGroupExecutor = new TaskGroupExecutor(writer, reader, configuration,
					runnerCommunication, "SPLIT#" + subTaskEntity.getTasktype().getKey());
			taskGroupExecutor.doStart();
			// On FAILED, the stack trace is logged and published, then rethrown. That throw is
			// caught by the catch below, which logs it again and marks the sub-task failed.
			if (runnerCommunication.getState() == State.FAILED) {
				StringWriter sw = new StringWriter();
				runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));

				String error = MessageFormat.format(
						"ArchiveTaskHandler SplitMoveWork stateReturnFailed,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}",
						splitTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(),
						splitTaskEntity.getId(), subTaskEntity.getId(), sw.toString());
				ArchiveUtil.logError(error, runnerCommunication.getThrowable());
				ArchiveLogPublish.get().publishLog(subTaskEntity.getId(), splitTaskEntity.getEntitynumber(),error,"SPLIT#" + subTaskEntity.getTasktype().getKey());

				throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
			}
			// The completion text uses the cross-move resource key for every sub-task type.
			sp.setProgressDesc_1(
					BosRes.get("bos-archive", "CrossMoveWork_6", "跨库迁移,mvtable:{0},迁移完成", subTaskEntity.getMvtable()));
			// Clear the recorded SQL before the final store of the progress.
			sp.setExecSql(null);
			sp.store();
		} catch (Throwable throwable) {
			StringWriter sw = new StringWriter();
			throwable.printStackTrace(new PrintWriter(sw));
			String errorinfo = sw.toString();
			ArchiveUtil.logError(MessageFormat.format(
					"ArchiveTaskHandler SplitMoveWork error, entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}",
					splitTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(),
					splitTaskEntity.getId(), subTaskEntity.getId(), errorinfo), throwable);
			ArchiveSubTaskRepository.get().setSubTaskFailedBySubTaskId(subTaskEntity.getId());
			throw ExceptionUtil.asRuntimeException(errorinfo, throwable);
		}

		// Reached only when the block finished without throwing, after the transaction handle has
		// closed.
		ArchiveSubTaskRepository.get().updateSubTaskSuccess(subTaskEntity.getId());
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitMoveWork end,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
				subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(),
				subTaskEntity.getId()));

		return false;
	}

	/**
	 * Picks the first configuration whose table equals the sub-task's mvtable, ignoring case. With
	 * no match it throws.
	 */
	private ArchiveConfig getArchiveConfig() {
		List<ArchiveConfig> configs = configuration.getConfigs();
		for (ArchiveConfig config : configs) {
			if (config.getTable().equalsIgnoreCase(subTaskEntity.getMvtable())) {
				return config;
			}
		}
		throw new RuntimeException(subTaskEntity.getMvtable() + ":ArchiveConfigruntime is null.");
	}

	/**
	 * Builds a comma-separated list of the table's columns on the source route, with the primary
	 * key moved to the front. The other columns keep the order returned by TableManager.
	 */
	private String getColumns(String tableName, String pkField) throws SQLException {
		List<Column> columns = TableManager.get().getColumns(configuration.getFromRoute(), tableName);
		StringBuilder columnStr = new StringBuilder();
		int columnCount = columns.size();
		for (int i = 0; i < columnCount; i++) {
			String columnName = columns.get(i).getColumnName();
			// The key column is skipped where it stands. If it is the last column, the comma left
			// after the previous column is trimmed.
			if (columnName.equalsIgnoreCase(pkField)) {
				if (i == columnCount - 1 && columnStr.length() > 0) {
					// 主键是最后一列时去掉末尾多余的逗号
					columnStr.setLength(columnStr.length() - 1);
				}
			} else {
				columnStr.append(columns.get(i).getColumnName());
				if (i != columnCount - 1) {
					columnStr.append(',');
				}
			}
		}
		// 主键放在字段列表首位
		columnStr.insert(0, columnStr.length() > 0 ? pkField + ',' : pkField);
		// Example: columns A, ID, B with key ID give A,B, then ID,A,B. Columns A, B, ID give A,B,
		// trimmed to A,B, then ID,A,B. A table with only ID gives ID. The key is prepended even
		// when no column matches it.
		return columnStr.toString();
	}
}
