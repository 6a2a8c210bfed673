/*
 * Runs the slice-analysis step of a sharding task. It pages through the main table in ascending
 * primary-key order and computes each row's sharding index from its sharding-field values. It then
 * writes the keys into one moving table per index and keeps the progress record sp up to date.
 * doMoving drives doDataMoving and, when analysis ends without a pause, moves the task node on to
 * data moving before calling the next action. Pages are handled either inline or by a single
 * worker thread that reads the rows the query loop puts on queryQueue; queryFinish and
 * insertFinish coordinate the two sides.
 */
package kd.bos.xdb.service.action;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.cache.XDBManagerCache;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.EnableAnalysisCallableHandler;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Threads;

public final class ShardActionEnableAnalysis extends ShardActionMoveAbst {

	private static final Log log = LogFactory.getLog(ShardActionEnableAnalysis.class);

	/**
	 * Bounded hand-off buffer of five pages for the parallel path. put blocks when it is full, so
	 * the query loop cannot outrun the worker by more than five pages.
	 */
	public BlockingQueue<MovingRow> queryQueue = new ArrayBlockingQueue<>(5 * PAGE_SIZE);
	/**
	 * Set to true by the parallel query loop once it stops producing rows, whether because of a
	 * pause, an empty page or insertFinish.
	 */
	public AtomicBoolean queryFinish = new AtomicBoolean(false);
	/**
	 * Read, never set, in this class. Once it is true, the parallel query loop stops issuing
	 * queries and the row reader stops reading the current result set.
	 */
	public AtomicBoolean insertFinish = new AtomicBoolean(false);

	/**
	 * Set in doDataMoving before any page is processed. shardingIndexMap depends on it and on fts,
	 * so it must not be called earlier.
	 */
	private AbstractShardingStrategy mainShardingStrategy;
	private FilterType[] fts;

	public ShardActionEnableAnalysis(ShardTaskEntity taskEntity) {
		super(taskEntity);
	}

	/**
	 * Does work only when the task node is SLICEANALYSIS. A paused analysis leaves the node
	 * unchanged so that a later run resumes at this step.
	 */
	@Override
	public void doMoving() throws Exception {
		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(MessageFormat.format("ShardTaskMovingHandler sliceanalysis begin,entitynumber:{0}, taskId:{1}",
					taskEntity.getEntitynumber(), taskEntity.getId()));
		}

		if (taskEntity.getTasknode() == ShardTaskNodeEnum.SLICEANALYSIS) {
			if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
				log.info(MessageFormat.format(
						"ShardTaskMovingHandler sliceanalysis doDataMoving,entitynumber:{0}, taskId:{1}",
						taskEntity.getEntitynumber(), taskEntity.getId()));
			}
			// A false result means the whole table was analysed. Only then is the node switched to
			// DATAMOVE.
			if (!doDataMoving()) {
				try {
					// The switch is conditional on the current node, so row is 0 if another run
					// already moved it. In that case the progress flags are left alone.
					int row = ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(),
							ShardTaskNodeEnum.SLICEANALYSIS, ShardTaskNodeEnum.DATAMOVE);
					if (row > 0) {
						// Resets the progress record so the data-move step starts fresh: no
						// current index, no resume.
						sp.setDataMovingStep(true);
						sp.setMovingShardingIndex(-1);
						sp.setContinueSharding(false);
						sp.store(false);
					}
					ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
							ShardTaskNodeEnum.SLICEANALYSIS + BosRes.get("bos-xdb-manager",
									"ShardActionClusterTbLock_0", "任务节点执行完成"),
							sp.getProgressType());
				} catch (Throwable e) {
					// Rolls the node back to SLICEANALYSIS and marks the task FAILED, so a failed
					// switch is not left looking like a finished analysis.
					ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), ShardTaskNodeEnum.DATAMOVE,
							ShardTaskNodeEnum.SLICEANALYSIS);
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String error = MessageFormat.format(
							"Setting next step to <DataMoving> error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
							taskEntity.getId(), entitynumber, sw.toString());
					log.error(error, e);
					ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING,
							ShardTaskStatusEnum.FAILED);
					ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber, error, "TASKSWITCHERROR");
				}
			}
		}
		// call next step
		if (null != getNext()) {
			// Reached after a pause, a failed switch or a skipped node as well, as long as no
			// exception escapes.
			getNext().doSharding();
		}
		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(MessageFormat.format(
					"ShardTaskMovingHandler sliceanalysis end,entitynumber:{0}, taskId:{1}",
					taskEntity.getEntitynumber(), taskEntity.getId()));
		}
	}

	/**
	 * return true:暂停
	 * 
	 * @throws Exception
	 */
	private boolean doDataMoving() throws Exception {
		// Returns true when a pause stopped the analysis, and false when every page was processed.
		// Progress is stored along the way so a later call can continue from sp.
		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(MessageFormat.format(
					"ShardTaskMovingHandler sliceanalysis doDataMoving begin,entitynumber:{0}, taskId:{1}",
					taskEntity.getEntitynumber(), taskEntity.getId()));
		}
		String[] fields = mainShardingConfig.getShardingFields();
		String pkField = rootDT.getPrimaryKey().getAlias().toLowerCase();

		// Each sharding field is filtered by equality, so the strategy maps one row's exact values
		// to an index.
		fts = new FilterType[fields.length];
		for (int i = 0; i < fields.length; i++) {
			fts[i] = FilterType.eq;
		}
		mainShardingStrategy = (AbstractShardingStrategy) mainShardingConfig.getShardingStrategy();

		// update sourceTableCount
		sp.setSourceTableCount(shardingConfigs.size());
		mainShardingStrategy.ensureTableInited();

		long lastIndex = -1;
		Object lastPk = null;
		// On resume, toPk is the end of the last fully processed page, and movingShardingIndex is
		// the last index of the interrupted page whose keys were written. That page is re-read and
		// only higher indexes are kept.
		if (sp.isContinueSharding()) {
			lastIndex = sp.getMovingShardingIndex();
			lastPk = sp.getToPk();
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableAnalysis_0",
					"继续分片分析,中断位置pk:{0},index:{1}", lastPk, lastIndex));
		} else {
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableAnalysis_2", "开始分片分析,首次执行..."));
			sp.setTotalRecord(0L, false);
			sp.setMovedRecord(0L);
		}
		// Saves the resume or reset state before any query runs.
		sp.store(true);
		Object formPK = lastPk;
		// A TreeMap makes shardingIndexMapInsert visit indexes in ascending order, which the
		// resume filter on lastIndex depends on.
		Map<Long, List<Object>> shardingIndexMap = new TreeMap<>();
		boolean isPaused = false;
		XDBManagerCache cache = XDBManagerCache.get();
		// Inline path: query a page, group its keys, write them, then repeat.
		if (!ShardTaskConfig.isEnableMovingParallel()) {
			while (true) {
				// check pause
				if (shardTaskRuntime.isTaskPaused(mainTable)) {
					isPaused = true;
					break;
				}

				long ts = System.currentTimeMillis();
				// Reads up to PAGE_SIZE keys greater than formPK. When formPK is null, reading
				// starts from the first key.
				MovingRange range = queryPageRangePK(mainTable, pkField, fields, formPK);
				long ms = System.currentTimeMillis() - ts;
				String cacheQuerypkKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType()
						+ "#querypkbill";
				// Per-task timing counters in the shared cache, keyed by task id and progress
				// type.
				cache.inc(cacheQuerypkKey, 2L);
				String cacheTotalMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType()
						+ "#querypkbill#ms";
				cache.inc(cacheTotalMsKey, (int) ms);

				if (range.size == 0) {
					break;
				}

				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableAnalysis_3",
						"表头分片分析:fromPK={0}, toPK={1}, pks={2}", range.fromPK, range.toPK, range.size));

				// 2. build list shardingIndex
				for (int i = 0; i < range.segValuesList.size(); i++) {
					// For example, resuming with lastIndex 2 on a page whose rows map to indexes
					// 0, 2 and 5 keeps only the keys for index 5.
					shardingIndexMap(range.pks.get(i), range.segValuesList.get(i), lastIndex, shardingIndexMap);
				}

				// 3. insert table
				if (shardingIndexMapInsert(shardingIndexMap)) {
					isPaused = true;
					break;
				}

				// The resume filter applies only to the first page after a restart. Later pages
				// keep every index.
				lastIndex = -1;
				sp.setMovingShardingIndex(lastIndex);
				sp.setToPk(range.toPK);
				sp.store(true);

				shardingIndexMap.clear();

				// A short page means the table is exhausted, which saves one empty query.
				if (range.size != PAGE_SIZE) {
					break;
				}
				formPK = range.toPK;
			}
		} else {
			// One worker runs EnableAnalysisCallableHandler on this object, while this thread
			// keeps filling queryQueue. The pool is closed when the block exits.
			try (ShardThreadPool threadPool = new ShardThreadPool(1, 1)) {
				threadPool.setTable(mainTable);
				threadPool.setName("XDB-AnalysisParallelThread-");
				threadPool.start();
				Future<Boolean> future = threadPool
						.submit(Threads.wrapCallable(new EnableAnalysisCallableHandler(this, taskEntity, route)));
				// Unlike the inline loop, this loop ends only on a pause, an empty page or
				// insertFinish, so a short page is followed by one more query that comes back
				// empty.
				while (true) {
					// check pause
					if (shardTaskRuntime.isTaskPaused(mainTable)) {
						queryFinish.compareAndSet(false, true);
						break;
					} else {
						long ts = System.currentTimeMillis();
						// Rows go to queryQueue instead of the returned range. The range only
						// supplies the next starting key and the row count.
						MovingRange range = queryPageRangePK(mainTable, pkField, fields, formPK, queryQueue);
						long ms = System.currentTimeMillis() - ts;
						String cacheQuerypkKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType()
								+ "#querypkbill";
						cache.inc(cacheQuerypkKey, 2L);
						String cacheTotalMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType()
								+ "#querypkbill#ms";
						cache.inc(cacheTotalMsKey, (int) ms);

						if (range.size != 0 && !insertFinish.get()) {
							formPK = range.toPK;
						} else {
							queryFinish.compareAndSet(false, true);
							break;
						}
					}

				}
				try {
					// The worker's result becomes the paused flag. Waiting here ensures every
					// queued row has been handled before progress is finalised.
					isPaused = future.get();
				} catch (Throwable e1) {
					StringWriter sw = new StringWriter();
					e1.printStackTrace(new PrintWriter(sw));
					String error = MessageFormat.format(
							"ShardTaskMovingHandler sliceanalysis doDataMoving future.get error,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
							taskEntity.getEntitynumber(), taskEntity.getId(), sw.toString());
					log.error(error, e1);

					// Waits for the worker to stop before the error is published and rethrown as a
					// wrapped exception.
					threadPool.shutdown();
					while (!threadPool.isTerminated()) {
						Thread.sleep(200);
					}
					ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error,
							getProgressType());
					throw ExceptionUtil.wrap(sw.toString());
				}

			}
		}
		// Suspends the task so it is not treated as finished. The true result keeps doMoving from
		// advancing the node.
		if (isPaused) {
			ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
			if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
				log.info(MessageFormat.format(
						"ShardTaskMovingHandler sliceanalysis doDataMoving paused,entitynumber:{0}, taskId:{1}",
						taskEntity.getEntitynumber(), taskEntity.getId()));
			}
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(), entitynumber,
					BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "任务暂停"), getProgressType());
			return true;
		}

		sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableAnalysis_5", "分片分析已完成"));
		// Clearing toPk ensures a later run does not resume from a stale key.
		sp.setToPk(null);
		sp.store(true);

		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(MessageFormat.format(
					"ShardTaskMovingHandler sliceanalysis doDataMoving end,entitynumber:{0}, taskId:{1}",
					taskEntity.getEntitynumber(), taskEntity.getId()));
		}
		return false;
	}

	/**
	 * Uses only the first index the strategy returns. A key is dropped when its index is not above
	 * lastIndex, which is how a resumed page skips indexes already written.
	 */
	public void shardingIndexMap(Object pk, Object[] segValues, long lastIndex,
			Map<Long, List<Object>> shardingIndexMap) {
		long index = mainShardingStrategy.shardingIndex(fts, segValues)[0];
		if (index > lastIndex) {
			List<Object> list = shardingIndexMap.computeIfAbsent(index, k -> new ArrayList<>());
			list.add(pk);
		}
	}

	/**
	 * Returns true if a pause was seen before an index was processed. The stored index is set
	 * before writing and saved after it, so after a pause it names the last index fully written.
	 */
	public Boolean shardingIndexMapInsert(Map<Long, List<Object>> shardingIndexMap) throws Exception {
		Iterator<Map.Entry<Long, List<Object>>> iterator = shardingIndexMap.entrySet().iterator();
		while (iterator.hasNext()) {
			if (shardTaskRuntime.isTaskPaused(mainTable)) {
				return true;
			}
			Map.Entry<Long, List<Object>> entry = iterator.next();
			sp.setMovingShardingIndex(entry.getKey());
			doShardingPlan(entry.getKey(), entry.getValue(), route, mainShardingConfig);
			sp.store(true);
		}
		return false;
	}

	/**
	 * An empty key list returns early, so no moving table is created for it.
	 */
	public void doShardingPlan(long shardingIndex, List<Object> pks, DBRoute route,
			ShardingConfig mainShardingConfig) throws Exception {
		if (pks.isEmpty()) {
			return;
		}
		TableName mainTN = TableName.of(mainShardingConfig.getTable());
		// create table if not exists.
		String mainMvShardingTable = mainTN.getMovingTable(shardingIndex);
		String mainShardingTable = mainTN.getShardingTable(shardingIndex);
		// A moving table and its progress row with a zero count are created together, only on the
		// first write for that index.
		if (!tm.existTable(mainMvShardingTable)) {
			tm.createMovingTable(mainMvShardingTable, shardingIndex, getPkTypeEnum());
			// register progress record for the new sharding table
			sp.insertProgressTable(mainShardingTable, shardingIndex, 0);
		}
		// insert pk
		insertPKs(mainMvShardingTable, mainShardingTable, pks, route);
	}

	/**
	 * Sends keys in batches of INSERT_PAGE_SIZE. For example, with a batch size of 1000, 2500 keys
	 * go out as 1000, 1000 and 500.
	 */
	private void insertPKs(String mainMvShardingTable, String mainShardingTable, List<Object> pks,
			DBRoute route) {
		String sql = "insert into " + mainMvShardingTable + "(fid) values(?)";
		sql = ActionUtil.wrapSQL(sql, true, true);
		List<Object[]> paramsList = new ArrayList<Object[]>(Math.min(pks.size(), INSERT_PAGE_SIZE));
		for (Object obj : pks) {
			paramsList.add(new Object[] { obj });
			// The batch call clears paramsList, so the size goes back to zero after each full
			// batch and the modulo test fires again at the next full batch.
			if (paramsList.size() % INSERT_PAGE_SIZE == 0) {
				insertPKs(sql, mainMvShardingTable, mainShardingTable, paramsList, route);
			}
		}
		if (paramsList.size() > 0) {
			insertPKs(sql, mainMvShardingTable, mainShardingTable, paramsList, route);
		}
	}

	private void insertPKs(String sql, String mainMvShardingTable, String mainShardingTable,
			List<Object[]> paramsList, DBRoute route) {
		// Skips the whole batch when its first key is already in the moving table, so a batch
		// replayed after an interruption is not inserted twice.
		if (!existsPK(route, mainMvShardingTable, "fid", paramsList.get(0)[0])) {
			final long startTs = System.currentTimeMillis();
			DB.executeBatch(route, sql, paramsList);
			XDBManagerCache cache = XDBManagerCache.get();
			long ms = System.currentTimeMillis() - startTs;
			String cacheQuerypkKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType() + "#insertpk";
			cache.inc(cacheQuerypkKey, 2L);
			String cacheTotalMsKey = "xdb-move-task#" + taskEntity.getId() + "#" + getProgressType()
					+ "#insertpk#ms";
			cache.inc(cacheTotalMsKey, (int) ms);
			// Adds the batch size to both the task total and the total of the matching sharding
			// table.
			sp.incTotalRecord(paramsList.size());
			sp.incrProgressTotalRecord(mainShardingTable, paramsList.size());
		}
		// Always cleared, even when the batch is skipped, because the caller's batching depends on
		// an empty list.
		paramsList.clear();
	}

	/**
	 * 查询一页表头PK及分片维度值
	 */
	protected MovingRange queryPageRangePK(String tableName, String pkField, String[] shardingFields, final Object fromPK) {
		// Builds "select top PAGE_SIZE pk[, fields] from table [where pk > ?] order by pk". The
		// primary key is always column 1, and the other sharding fields follow from column 2.
		AtomicBoolean hasPkField = new AtomicBoolean(false);
		AtomicInteger pkFieldPos = new AtomicInteger(1);
		String fieldsAppend = removePkFieldAndGetResult(pkField, shardingFields, hasPkField, pkFieldPos);
		StringBuilder sql = new StringBuilder(128);
		sql.append("select top ").append(PAGE_SIZE).append(" ").append(pkField)
				.append((null != fieldsAppend && fieldsAppend.trim().length() > 0) ? ("," + fieldsAppend) : "")
				.append(" from ").append(tableName);
		List<Object> params = new ArrayList<Object>();
		if (fromPK != null) {
			sql.append(" where ");
		}
		if (fromPK != null) {
			sql.append(" ").append(pkField).append(">?");
			params.add(fromPK);
		}
		sql.append(" order by ").append(pkField);
		String s = ActionUtil.wrapSQL(sql.toString(), false, true);
		int n = shardingFields.length;

		return DB.query(route, s, params.toArray(), rs -> {
			MovingRange range = new MovingRange();
			range.pks = new ArrayList<Object>(PAGE_SIZE);
			range.segValuesList = new ArrayList<Object[]>(PAGE_SIZE);
			int size = 0;
			// With no rows, toPK stays null and size is 0, which ends the caller's loop.
			Object last = range.fromPK;
			while (rs.next()) {
				Object pk = rs.getObject(1);
				if (size == 0) {
					range.fromPK = pk;
				}
				last = pk;
				range.pks.add(pk);
				// 取维度值
				Object[] row = new Object[n];
				// Maps result columns back to the order of shardingFields. For example, with
				// fields [a, fid, b] and key fid, the query selects fid, a, b, so row[0] is column
				// 2, row[1] is column 1 and row[2] is column 3.
				for (int i = 0; i < n; i++) {
					if (hasPkField.get() == true) {
						if (i < pkFieldPos.get() - 1) {
							row[i] = rs.getObject(i + 2);
						} else if (i == pkFieldPos.get() - 1) {
							row[i] = rs.getObject(1);
						} else {
							row[i] = rs.getObject(i + 1);
						}
					} else {
						row[i] = rs.getObject(i + 2);
					}
				}
				range.segValuesList.add(row);
				size++;
			}
			range.toPK = last;
			range.size = size;
			return range;
		});
	}

	/**
	 * Same query as the inline version, but each row is put on blockingQueue as a MovingRow. put
	 * waits while the queue is full.
	 */
	protected MovingRange queryPageRangePK(String tableName, String pkField, String[] shardingFields, final Object fromPK,
			BlockingQueue<MovingRow> blockingQueue) {
		AtomicBoolean hasPkField = new AtomicBoolean(false);
		AtomicInteger pkFieldPos = new AtomicInteger(1);
		String fieldsAppend = removePkFieldAndGetResult(pkField, shardingFields, hasPkField, pkFieldPos);
		StringBuilder sql = new StringBuilder(128);
		sql.append("select top ").append(PAGE_SIZE).append(" ").append(pkField)
				.append((null != fieldsAppend && fieldsAppend.trim().length() > 0) ? ("," + fieldsAppend) : "")
				.append(" from ").append(tableName);
		List<Object> params = new ArrayList<Object>();
		if (fromPK != null) {
			sql.append(" where ");
		}
		if (fromPK != null) {
			sql.append(" ").append(pkField).append(">?");
			params.add(fromPK);
		}
		sql.append(" order by ").append(pkField);
		String s = ActionUtil.wrapSQL(sql.toString(), false, true);
		int n = shardingFields.length;

		return DB.query(route, s, params.toArray(), rs -> {
			MovingRange range = new MovingRange();
			range.pks = new ArrayList<Object>(PAGE_SIZE);
			range.segValuesList = new ArrayList<Object[]>(PAGE_SIZE);
			int size = 0;
			Object last = range.fromPK;
			// Checking insertFinish on every row lets the reader stop in the middle of a page.
			while (rs.next() && !insertFinish.get()) {
				MovingRow movingRow = new MovingRow();
				Object pk = rs.getObject(1);
				if (size == 0) {
					range.fromPK = pk;
				}
				movingRow.pk = pk;
				last = pk;
				// 取维度值
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					if (hasPkField.get() == true) {
						if (i < pkFieldPos.get() - 1) {
							row[i] = rs.getObject(i + 2);
						} else if (i == pkFieldPos.get() - 1) {
							row[i] = rs.getObject(1);
						} else {
							row[i] = rs.getObject(i + 1);
						}
					} else {
						row[i] = rs.getObject(i + 2);
					}
				}
				movingRow.segValues = row;
				// Can block until the worker frees space, so this query's result set stays open
				// while the worker catches up.
				blockingQueue.put(movingRow);
				size++;
			}
			range.toPK = last;
			range.size = size;
			return range;
		});
	}

	/**
	 * Returns the comma-joined sharding fields without the primary key. When the key is among
	 * them, it sets hasPkField and leaves in pkFieldPos the key's 1-based position among the
	 * fields.
	 */
	private String removePkFieldAndGetResult(String pkField, String[] shardingFields, AtomicBoolean hasPkField,
			AtomicInteger pkFieldPos) {
		// A LinkedHashSet keeps the field order that the position count depends on, and drops
		// duplicate names.
		Set<String> fieldSet = new LinkedHashSet<>(3);
		fieldSet.addAll(Arrays.asList(shardingFields));
		// Exact string equality is used against the lower-cased key alias.
		if (fieldSet.contains(pkField)) {
			// find position
			for (String field : fieldSet) {
				if (pkField.equals(field)) {
					hasPkField.set(true);
					break;
				} else {
					// Counts the fields before the key. For example, with [a, b, fid] the position
					// ends at 3.
					pkFieldPos.getAndIncrement();
				}
			}
			fieldSet.remove(pkField);
			String[] fields = fieldSet.stream().collect(Collectors.toList()).toArray(new String[fieldSet.size()]);
			return ActionUtil.joinArray(fields, ",");
		}
		// When the key is not a sharding field, every field is selected after it unchanged.
		return ActionUtil.joinArray(shardingFields, ",");
	}
}
