/*
 * First node of a split task's chain: it fills per-seq pkm tables with primary keys. The base
 * class's archive() calls archiveInit, then doArchive, and only when the stored node is PKINSERT.
 * archiveInit makes sure a pkm table exists for each table in the sort-key configs. doArchive then
 * runs a reader/writer task group that streams keys into those tables, resuming from the stored
 * toPk if a previous run was interrupted. On failure the error is logged, published and rethrown;
 * on success the resume position is cleared and false is returned, so the base advances the node.
 */
package kd.bos.archive.task.service.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.PkSplitDbReader;
import kd.bos.archive.task.taskgroup.pk.PkSplitWriter;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitPkInsertService extends SplitTaskServiceAbst {

	public SplitPkInsertService(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.PKINSERT, configuration);
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();

		for (ArchiveConfig archiveConfig : configuration.getSortKey()) {
			// Reference comparison: true only when this config is the very object returned as the
			// main config; the flag is passed on to table creation.
			boolean isMain = archiveConfig == configuration.getMainArchiveConfig();
			// PERF 第一次运行创建临时表
			boolean isExist = TableManager.get().existTable(configuration.getFromRoute(),
					ArchiveName.of(archiveConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq()));
			// The existence check keeps init repeatable on reruns, so tables created by an earlier
			// attempt of this seq are not created again.
			if (!isExist) {
				TableManager.get().createTranMvTable(configuration.getFromRoute(), archiveConfig.getTable(), isMain,
						splitTaskEntity.getSeq(), getPkTypeEnum());
			}
		}
	}

	@Override
	public boolean doArchive() throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitPkInsertService doArchive begin,entitynumber:{0}, splitTaskId:{1}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

		// A null prePk makes the reader start from the beginning rather than from a stored
		// position.
		Object prePk = null;
		/**
		 * PERF 如果是断点续归档,不是从头开始的，而是以上一次最后的位置
		 */
		if (mp.isContinueSharding()) {
			// Resumes from the last pk stored by the interrupted run, so keys already written are
			// not read again.
			prePk = mp.getToPk();
			mp.setProgressDesc_1(
					BosRes.get("bos-archive", "ArchivePkInsertService_0", "继续pk中间表数据生成,中断位置pk:{0}", prePk));
		} else {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_1", "开始pk中间表数据生成,首次执行..."));
		}

		// Persists the start description before the long-running task group begins.
		mp.store();

		Reader pkReader = new PkSplitDbReader(splitTaskEntity, configuration, prePk);
		// The writer shares mp, the same progress object this method later clears and stores.
		Writer pkWriter = new PkSplitWriter(splitTaskEntity, configuration, mp);

		Communication runnerCommunication = new Communication();
		TaskGroupExecutor pkGroupExecutor = new TaskGroupExecutor(pkWriter, pkReader, configuration,
				runnerCommunication, "SPLIT#" + taskNodeEnum.getKey());
		// The outcome is read from runnerCommunication right after doStart returns, not from an
		// exception thrown by doStart.
		pkGroupExecutor.doStart();

		// 完成，成功或者异常
		if(runnerCommunication.getState() == State.FAILED){
			StringWriter sw = new StringWriter();
			runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format("ArchiveTaskHandler SplitPkInsertService doArchive stateReturnFailed error,entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), sw.toString());
			ArchiveUtil.logError(error, runnerCommunication.getThrowable());
			ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, getProgressType());
			// Rethrowing leaves archive() before the node is advanced, so the stored node stays
			// PKINSERT and the exception reaches SplitTaskContainer's catch.
			throw ExceptionUtil.asRuntimeException(sw.toString(),runnerCommunication.getThrowable());
		}

		mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3", "pk中间表数据生成完成"));
		// Clears the resume position so no stale pk stays stored once generation has finished.
		mp.setToPk(null);
		mp.store();

		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitPkInsertService doArchive  end,entitynumber:{0}, taskId:{1}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

		// False tells the base archive() that the step is complete, so it moves the stored node to
		// the next service.
		return false;
	}

}
