/*
 * Runs the sub-tasks of one split-task move node, either one after another or on a thread pool, as
 * ArchiveServiceConfig.isEnableParallel decides. Subclasses fix the node in the constructor and
 * create the sub-tasks in archiveInit. doArchive maps the node to a sub-task type, and doMove
 * loads that type's unexecuted sub-tasks and runs a SplitMoveWork for each. It then checks that
 * none are left unclosed before marking the node done. Progress text goes through the shared mp
 * object, which is stored after each change.
 */
package kd.bos.archive.task.service.split.move;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.service.parallel.ArchiveThreadPool;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.service.split.SplitTaskServiceAbst;
import kd.bos.archive.task.service.split.move.work.SplitMoveWork;
import kd.bos.archive.task.service.split.move.work.SplitMoveWorkRunner;
import kd.bos.bundle.BosRes;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.Threads;

/**
 * 对分割任务的切面数据进行迁移的处理
 */
abstract class SplitMoveServiceAbst extends SplitTaskServiceAbst {

	/**
	 * 迁移服务
	 * 
	 * @param splitTaskEntity 任务节点内容
	 * @param taskNodeEnum 节点的类型
	 * @param configuration 配置内容
	 */
	public SplitMoveServiceAbst(ArchiveSplitTaskEntity splitTaskEntity, ArchiveTaskNodeEnum taskNodeEnum,
			Configuration configuration) {
		super(splitTaskEntity, taskNodeEnum, configuration);
	}

	/**
	 * 执行迁移
	 * 
	 * @return 执行完毕返回false
	 * @throws Exception
	 */
	@Override
	public boolean doArchive() throws Exception {
		// CROSSMOVE maps to CROSS and DATACLEAN maps to CLEAN; any other node, such as DATAMOVE,
		// falls through to SAME.
		ArchiveSubTaskTypeEnum subTaskTypeEnum = null;
		if (taskNodeEnum == ArchiveTaskNodeEnum.CROSSMOVE) {
			subTaskTypeEnum = ArchiveSubTaskTypeEnum.CROSS;
		} else if (taskNodeEnum == ArchiveTaskNodeEnum.DATACLEAN) {
			subTaskTypeEnum = ArchiveSubTaskTypeEnum.CLEAN;
		} else {
			subTaskTypeEnum = ArchiveSubTaskTypeEnum.SAME;
		}
		return doMove(subTaskTypeEnum);
	}

	/**
	 * 执行指定类型的子表任务
	 * 
	 * @throws Exception
	 */
	protected boolean doMove(ArchiveSubTaskTypeEnum subTaskTypeEnum) throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitMoveServiceAbst doMove begin,entitynumber:{0}, taskId:{1}, tasknode:{2}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));
		

		// 设置进度条信息
		if (ArchiveServiceConfig.isEnableParallel()) {
			mp.setProgressDesc_1(
					BosRes.get("bos-archive", "MoveServiceAbst_0", "并行迁移数据", new Object[0]));
		} else {
			mp.setProgressDesc_1(
					BosRes.get("bos-archive", "MoveServiceAbst_1", "串行迁移数据", new Object[0]));
		}
		mp.store();

		List<ArchiveSubTaskEntity> subTaskEntities = ArchiveSubTaskRepository.get()
				.loadUnexecutedSubTaskList(splitTaskEntity.getId(), subTaskTypeEnum);
		// An empty list while sub-tasks of this type are still unclosed is treated as an error.
		// With none unclosed it only logs and falls through: the loops below do nothing and the
		// final check passes.
		if (subTaskEntities.isEmpty()) {
			long countSubTaskUnclosed = ArchiveSubTaskRepository.get()
					.countSubTaskUnclosed(splitTaskEntity.getId(), subTaskTypeEnum);
			if (countSubTaskUnclosed > 0) {
				throw new RuntimeException(
						BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务", new Object[0]));
			} else {
				// 没有待执行的子任务
				ArchiveUtil.logInfo(MessageFormat.format(
						"ArchiveTaskHandler SplitMoveServiceAbst doMove end,entitynumber:{0}, taskId:{1}, subTaskCount:{2}, tasknode:{3}",
						splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), subTaskEntities.size(),
						taskNodeEnum.getKey()));

			}
		}

		boolean isPaused = false;
		if (!ArchiveServiceConfig.isEnableParallel()) {
			// 循环迁移归档
			for (ArchiveSubTaskEntity subTask : subTaskEntities) {
				// Each sub-task gets its own SubTaskProgress, bound to the shared mp and keyed by
				// the sub-task id and its progress sign.
				SubTaskProgress sp = SubTaskProgress.of(subTask.getId(), splitTaskEntity.getEntitynumber(),
						subTask.getProgresssign(), mp);
				sp.setProgressType(getProgressType());
				// A true result from doWork means the work paused. The loop then stops and the
				// later sub-tasks stay unexecuted, after which the unclosed-count check below runs
				// as usual.
				isPaused = new SplitMoveWork(splitTaskEntity, subTask, configuration, sp).doWork();
				if (isPaused) {
					break;
				}
				// The SQL text is cleared before the final store, and only for sub-tasks that
				// finished without pausing.
				sp.setExecSql(null);
				sp.store(false);
			}
		} else {
			try {
				// try-with-resources closes the pool on every exit, including the throw below. The
				// outer finally then releases the main thread's ThreadLocals.
				try (ArchiveThreadPool threadPool = new ArchiveThreadPool()) {
					threadPool.setTable(configuration.getMainTable());
					threadPool.setName("ARCHIVE-SplitParallelThread-");
					threadPool.start();

					// Futures are kept in submission order, so results are read in that order
					// rather than in completion order.
					List<Future<Boolean>> futureList = new ArrayList(subTaskEntities.size());
					for (ArchiveSubTaskEntity subTask : subTaskEntities) {
						SubTaskProgress sp = SubTaskProgress.of(subTask.getId(), splitTaskEntity.getEntitynumber(),
								subTask.getProgresssign(), mp);
						sp.setProgressType(getProgressType());
						Future<Boolean> future = threadPool
								.submit(Threads.wrapCallable(new SplitMoveWorkRunner(
										new SplitMoveWork(splitTaskEntity, subTask, configuration, sp), subTask)));
						futureList.add(future);
					}
					boolean isException = false;// 结束所有运行中的线程时会自动设置isPaused，所以不能用isPaused做异常标记，在这里维护一个isException
					String firstErrorInfo = "";
					// Example with three futures where the second throws: the first is awaited;
					// the second's exception is logged and published and its stack trace is kept;
					// the third is cancelled with interruption instead of being awaited.
					for (Future<Boolean> future : futureList) {
						try {
							if (isException) {
								future.cancel(true);
								continue;// 如果导致isPaused的子线程已经执行完毕，则需要遍历剩余的future对象，将其中的线程终止，不能直接跳出循环
							}
							// Once a future reports a pause, later ones are still awaited so that
							// no worker is left running, but their results no longer change
							// isPaused.
							if (!isPaused) {
								isPaused = future.get();
							} else {
								future.get();// 确保所有的线程都结束了
							}

						} catch (Throwable e) {
							// The full stack trace becomes the error text, used both for the log
							// and for the message published for this task.
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String error = MessageFormat.format(
									"ArchiveTaskHandler SplitMoveServiceAbst doMove future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}",
									splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), isException,
									sw.toString());
							ArchiveUtil.logError(error, e);
							ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(),
									splitTaskEntity.getEntitynumber(), error, getProgressType());
							// Only the first failure's trace is kept, for the exception thrown
							// after all futures have been handled.
							if (!isException) {
								firstErrorInfo = sw.toString();
								isException = true;
							}
						}
					}

					// shutdown stops new work, and the loop polls every 200 ms until the pool has
					// terminated, so no worker is still running when the error is rethrown.
					if (isException) {
						threadPool.shutdown();
						while (true) {
							if (threadPool.isTerminated())
								break;
							Thread.sleep(200L);
						}
						throw new RuntimeException(firstErrorInfo);
					}
				}
			} finally {
				// 主线程threadlocal清理
				ThreadLocals.release();
			}
		}
		
		// 查找任务未执行的完成次数
		long countSubTaskUnclosed = ArchiveSubTaskRepository.get()
				.countSubTaskUnclosed(splitTaskEntity.getId(), subTaskTypeEnum);
		// Whether the run was serial, parallel or stopped by a pause, any sub-task of this type
		// that is still unclosed makes the node fail here instead of being reported complete.
		if (countSubTaskUnclosed > 0) {
			throw new RuntimeException(
					BosRes.get("bos-archive", "MoveServiceAbst_2", "存在未完成的迁移子任务", new Object[0]));
		}
		// 设置进度条信息
		mp.setProgressDesc_1(BosRes.get("bos-archive", "MoveServiceAbst_3", "{0}迁移完成",
				new Object[] { taskNodeEnum.getValue() }));
		// The completion text is stored only after the unclosed check has passed.
		mp.store();
		
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitMoveServiceAbst doMove end,entitynumber:{0}, taskId:{1}, tasknode:{2}",
				splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), taskNodeEnum.getKey()));
		// Every normal exit returns false, including after a pause; failures leave by exception
		// instead.
		return false;
	}
}
