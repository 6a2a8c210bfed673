/*
 * Turns off sharding for an entity's tables as one step in a chain of sharding actions. doMoving
 * acts only when the task sits at the DATAMOVE node: it calls doDataMoving, then moves the task to
 * CLUSTERTBUNLOCK, sets the config to DISABLE, saves a new read/write mark, reloads the sharding
 * config and then hands control to the next action. doDataMoving counts rows per original table
 * and creates one progress row per original table. It then runs the moves one at a time or on a
 * thread pool, and finally drops the moving tables and every sharding table. Progress lives in the
 * inherited sp object, which is stored after each phase.
 */
package kd.bos.xdb.service.action;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.ShardingTerminateServiceHelper;
import kd.bos.xdb.service.action.parallel.DisableDataMoveCallable;
import kd.bos.xdb.service.action.parallel.DisableDataMoveCallableHandler;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.calc.CountShardingTableCall;
import kd.bos.xdb.service.calc.CountTableCall;
import kd.bos.xdb.service.progress.DataMovingProgress;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Threads;

/**
 * 
 * close data moving
 *
 */
public final class ShardActionDisableDataMove extends ShardActionMoveAbst {
	
	private static final Log log = LogFactory.getLog(ShardActionDisableDataMove.class);
	
	/**
	 * Cached pool used only for the row-count calls in doDataMoving; a new thread is created for a
	 * submitted count whenever none is idle.
	 */
	private final ExecutorService es = Executors.newCachedThreadPool();

	public ShardActionDisableDataMove(ShardTaskEntity taskEntity) {
		super(taskEntity);
	}
	@Override
	public void doMoving() throws Exception {
		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMove begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
		}
		// Any other task node skips the move entirely but still falls through to the next action
		// in the chain below.
		if (taskEntity.getTasknode() == ShardTaskNodeEnum.DATAMOVE) {
			
			if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
				log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMove doDataMoving,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
			}
			
			boolean isPaused = this.doDataMoving();
			if (!isPaused) {
				//update task node 
				try {
					// row counts the task rows switched from DATAMOVE to CLUSTERTBUNLOCK; only
					// when at least one switched is the progress reset to no moving shard and not
					// continuing.
					int row = ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), ShardTaskNodeEnum.DATAMOVE, ShardTaskNodeEnum.CLUSTERTBUNLOCK);
					if (row > 0) {
						sp.setMovingShardingIndex(-1);
						sp.setContinueSharding(false);
						sp.store(false);
					}		
					// Config status goes from DISANLING to DISABLE, and the mark returned by the
					// limit-table notification for the root alias is saved against the DISABLE
					// status before the config reload is broadcast.
					ShardConfigRepository.get().setConfigstatus(configEntity.getId(), ShardConfigStatusEnum.DISANLING, ShardConfigStatusEnum.DISABLE);
					String rwMark = ShardingManager.get().notifyLimitTableRW(rootDT.getAlias(), true);
					ShardConfigRepository.get().setConfigRWmark(configEntity.getId(), rwMark, ShardConfigStatusEnum.DISABLE);
					ShardingManager.get().notifyReloadShardingConfig(entitynumber);
					ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
							ShardTaskNodeEnum.DATAMOVE + BosRes.get("bos-xdb-manager", "ShardActionClusterTbLock_0", "任务节点执行完成"), sp.getProgressType());
				} catch (Throwable e) {
					//update failed
					ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), ShardTaskNodeEnum.CLUSTERTBUNLOCK, ShardTaskNodeEnum.DATAMOVE);
					// Any failure in the switch rolls the node back to DATAMOVE and marks the task
					// FAILED from EXECUTING; the full stack trace goes into both the log and the
					// published operation log.
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String error = MessageFormat.format("Setting next step to <ClustertbUnlock> error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
							taskEntity.getId(), entitynumber, sw.toString());
					log.error(error, e);
					ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING,
							ShardTaskStatusEnum.FAILED);
					ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber, error, "TASKSWITCHERROR");
				}
			}
		}
		// Runs whether this step moved data, switched nodes or caught a failure, so the chain
		// continues in every case that does not throw.
		if (this.getNext() != null) {
			this.getNext().doSharding();
		}
		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMove end,entitynumber:{0}, taskId:{1}", 
					taskEntity.getEntitynumber(), taskEntity.getId()));
		}
	}
	
	public boolean doDataMoving() throws Exception {
		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMove doDataMoving begin,entitynumber:{0}, taskId:{1}", 
					taskEntity.getEntitynumber(), taskEntity.getId()));
		}
		// When quick disable is configured, counting, moving and moving-table cleanup are all
		// skipped and only the sharding tables are dropped.
		if(!ShardTaskConfig.isShardingMovingDisableQuick()) {
			// generate all of moving table and count sum record
			AtomicLong totalCount = new AtomicLong(0);
			List<Future<CountTableCall>> results = new ArrayList<>(shardingConfigs.size());
			Map<String, List<String>> oriName2ShardTableMap = new HashMap<>();
			for (int seq = 0; seq < shardingConfigs.size(); ++ seq) {
				ShardingConfig sc = shardingConfigs.get(seq);
				String originalName = TableName.of(sc.getTable()).getOriginalName();
				// Shard table names are gathered per original table even for a continued task,
				// because the move callables take this map in both modes.
				List<String> shardTables = oriName2ShardTableMap.computeIfAbsent(originalName, k -> new ArrayList<>());
				shardTables.addAll(Arrays.asList(tm.getShardingTable(originalName)));
				// 'continue sharding task' need not cut table
				if (!sp.isContinueSharding()) {
					// maybe that table is empty
					if (shardTables.size() == 0) {
						results.add(es.submit(Threads.wrapCallable(new CountShardingTableCall(route, TableName.of(originalName).getPrototypeTable(), originalName))));
					} else {
						for(String table : shardTables) {
							results.add(es.submit(Threads.wrapCallable(new CountShardingTableCall(route, table, originalName))));
						}
					}
				}
			}
			//calc moving
			if (!sp.isContinueSharding()) {
				List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
				for (Future<CountTableCall> f : results) {
					countTableCalls.add(f.get());
				}
				// Counts are grouped by original table; e.g. shard tables holding 10, 20 and 5
				// rows give originalNameCount 35 for that table's progress row and add 35 to
				// totalCount.
				Map<String, List<CountTableCall>> originalNameMap = countTableCalls.stream().collect(Collectors.groupingBy(CountTableCall::getOriginalName));
				for (Map.Entry<String, List<CountTableCall>> entry : originalNameMap.entrySet()) {
					String originalName = entry.getKey();
					List<CountTableCall> callList = entry.getValue();
					AtomicLong originalNameCount = new AtomicLong(0);
					for (CountTableCall tableCall : callList) {
						totalCount.addAndGet(tableCall.getCount());
						originalNameCount.addAndGet(tableCall.getCount());
					}
					String mvTable = TableName.of(originalName).getMovingTable(-1);
					// The moving table with index -1 and its progress row are created together; if
					// the table already exists, no new progress row is inserted.
					if (! tm.existTable(mvTable)) {
						tm.createMovingTable(mvTable, -1, super.getPkTypeEnum());
						sp.insertProgressTable(originalName, -1, originalNameCount.get());
					}
				}
				sp.setTotalRecord(totalCount.get(), true);
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_2", "开始数据迁移,首次执行..."));
				sp.setTotalRecord(taskEntity.getTotalRecord(), false);
				sp.setMovedRecord(0);
				sp.store(true);
			} else {
				// A continued task keeps its existing progress rows and resumes the moved-record
				// count from the task entity.
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_1", "继续数据迁移"));
				sp.setMovedRecord(taskEntity.getMovingRecord());
			}
			sp.store(true);
			//block moving
			List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);
			if (shardProgressEntities.isEmpty()) {
				if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0) {
					throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_3", "存在未完成的并行迁移任务"));
				}
				return false;
			}
			if (!ShardTaskConfig.isEnableMovingParallel()) {
				//single moving
				for (ShardProgressEntity progressEntity : shardProgressEntities) {
					DataMovingProgress mp = DataMovingProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
					mp.setParentSp(sp);
					
					DisableDataMoveCallable disableDataMoveCallable = new DisableDataMoveCallable(taskEntity, progressEntity, mp, shardingConfigs, oriName2ShardTableMap, route);
					boolean isPaused = disableDataMoveCallable.doMoving();
					if (isPaused) {
						break;
					}
					// The exec SQL is cleared and progress stored only after a row's move returns
					// unpaused.
					sp.setExecSql(null);
					sp.store(false);
				}
			} else {
				//parallel moving
				try (ShardThreadPool threadPool = new ShardThreadPool();) {
					threadPool.setTable(mainTable);
					threadPool.setName("XDB-MoveParallelThread-");
					threadPool.start();
					
					List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
					for (ShardProgressEntity progressEntity : shardProgressEntities) {
						DataMovingProgress mp = DataMovingProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
						mp.setParentSp(sp);
						Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new DisableDataMoveCallableHandler(taskEntity, progressEntity, shardingConfigs, mp, oriName2ShardTableMap, route)));
						futureList.add(future);
					}
					boolean isException = false;
					String stackTrace = "";
					// Futures are awaited in submission order; after the first failure every later
					// future is cancelled instead of awaited, and only that first stack trace is
					// kept for the thrown error.
					for (Future<Boolean> future : futureList) {
						try {
							if (isException) {
								future.cancel(true);
							} else {
								future.get();
							}
						} catch (Throwable e) {
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							log.error(MessageFormat.format("ShardTaskMovingHandler DisableDataMove doDataMoving future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}", 
									taskEntity.getEntitynumber(), taskEntity.getId(), isException, sw.toString()));
							if (!isException) {
								stackTrace = sw.toString();
								isException = true;
							}
						}
					}
					if (isException) {
						// Before rethrowing, the pool is shut down and polled every 200 ms until
						// all running handlers have finished.
						threadPool.shutdown();
						while(!threadPool.isTerminated()) {
							Thread.sleep(200);
						}
						throw ExceptionUtil.wrap(stackTrace);
					}
				}
			}
			//check unclosed
			long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
			if (unclosed > 0) {
				throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_3", "存在未完成的并行迁移任务"));
			}
			//drop moving table
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_3", "删除中间表"));
			sp.store(true);
			
			// Moving table names are derived from each config's table with index -1, matching
			// those created above; each is dropped and then evicted from the table manager cache.
			for (int seq = 0; seq < shardingConfigs.size(); ++ seq) {
				ShardingConfig sc = shardingConfigs.get(seq);
				String mvTable = TableName.of(sc.getTable()).getMovingTable(-1);
				ActionUtil.dropTable(route, mvTable);
				tm.removeCahce(mvTable);
			}
		}
		sp.setProgressDesc_2(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_4", "删除所有分片表"));
		sp.store(true);
		//delete sharding table
		for (ShardingConfig shardingConfig : shardingConfigs) {
			ShardingTerminateServiceHelper.dropShardingTables(route, shardingConfig, tm, sp);
		}
		sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_5", "迁移完毕"));
		sp.store(true);
		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(MessageFormat.format("ShardTaskMovingHandler DisableDataMove doDataMoving end,entitynumber:{0}, taskId:{1}", 
					taskEntity.getEntitynumber(), taskEntity.getId()));
		}
		// Every path that returns from this method returns false, so doMoving always goes on to
		// switch the task node.
		return false;
	}
}
