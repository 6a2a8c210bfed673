/*
 * Tracks the progress of a whole sharding data move. It is kept as columns of `t_cbs_shard_task`
 * (progress text, description, serialized sign, total and moved counts) and as one row per shard
 * table in `t_cbs_shard_progress`. `of()` rebuilds it from a Base64 Java-serialized string, marks
 * the run as a continuation and recreates its semaphore. The record counters write through to the
 * database on every change and bump counters in the distributed `xdb_region` cache. `store()` adds
 * up elapsed time and writes the summary columns. `DataMovingProgress` objects use this one as
 * their parent for the percentage, the table count and the progress type.
 */
package kd.bos.xdb.service.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDExceptionKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.xdb.cache.XDBManagerCache;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.util.DateUtil;

public class ShardMovingProgress implements Serializable {

	private static final long serialVersionUID = -5029384120877610858L;

	private static final Log log = LogFactory.getLog(ShardMovingProgress.class);

	/**
	 * Static, so it is shared by all instances and never serialized.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("xdb_region");

	/**
	 * 创建进度对象
	 */
	public static ShardMovingProgress of(long taskId, String entitynumber, String s) {
		// Unlike `DataMovingProgress.of`, a resume does not increment `runRound`; callers use
		// `incRunRound()` for that. A decodable string keeps its stored `taskId` and
		// `entitynumber`, and a decode failure falls back to a new object.
		ShardMovingProgress sp;
		if (s == null || s.trim().length() == 0) {
			sp = new ShardMovingProgress();
		} else {
			try {
				sp = unserialize(s);
				sp.tsLastFrom = System.currentTimeMillis();// 以此次启动的时间作为开始
				// Only a state restored from a stored string is flagged as continuing; new objects
				// keep `false`.
				sp.continueSharding = true;
				sp.setExecSql(null);
				// The semaphore is transient, so a deserialized object holds null here until it is
				// reassigned.
				sp.deletePKSemaphore = new Semaphore(1);
				return sp;
			} catch (Exception e) {
				sp = new ShardMovingProgress();
			}
		}

		sp.taskId = taskId;
		sp.entitynumber = entitynumber;
		return sp;
	}

	private long taskId;
	private String entitynumber; // 本次任务的实体编码
	
	private int sourceTableCount = 0;
	private long totalRecord = 0;
	/**
	 * Changed under the object lock by `incMovedRecord` and `decMovedRecord`. `setMovedRecord`
	 * replaces the instance, so a reference taken earlier from `getMovedRecord()` no longer tracks
	 * the count.
	 */
	private AtomicLong movedRecord = new AtomicLong(0);
	
	private int runRound = 0;
	private long tsUsed = 0;
	private long tsLastFrom = 0;
	
	private boolean continueSharding = false; //是否继续之前的分库
	
	private boolean dataMovingStep = false; //是否开始放数阶段
	private Object toPk; //全量数据放数的from_pk的记录，用于中断后重跑时继续放数
	private long movingShardingIndex = -1L;//当前执行的分片索引
	private transient long tsLastStore = 0;// 上一次的保存时间，不需要持久化
	
	/**
	 * Must be set before `store()`, because its lower-cased value is part of the counter key
	 * there.
	 */
	private String progressType;  //处理进度类型
	private String execSql;// 记录最后一次执行的sql
	private Map<String, Object> progressDescMap = new HashMap<>();

	private transient Semaphore deletePKSemaphore = new Semaphore(1);

	public ShardMovingProgress() {
		tsLastFrom = System.currentTimeMillis();
	}

	public Semaphore getDeletePKSemaphore() {
		return deletePKSemaphore;
	}

	public Object getToPk() {
		return toPk;
	}

	public void setToPk(Object toPk) {
		this.toPk = toPk;
	}
	
	public void setMovingShardingIndex(long movingShardingIndex) {
		this.movingShardingIndex = movingShardingIndex;
	}

	public long getMovingShardingIndex() {
		return movingShardingIndex;
	}

	private void setProgressDesc(String key, Object value) {
		if (value == null) {
			progressDescMap.remove(key);
		} else {
			progressDescMap.put(key, value);
		}
	}
	
	public void setProgressDesc_1(Object value) {
		setProgressDesc("p1", value);
		setProgressDesc_2(null);
		setProgressDesc_3(null);
		if(value != null) {
			log.info("[进度信息] " + value);
		}
	}

	public void setProgressDesc_2(Object value) {
		setProgressDesc("p2", value);
		setProgressDesc_3(null);
		if(value != null) {
			log.info("[进度信息] " + value);
		}
	}

	public void setProgressDesc_3(Object value) {
		setProgressDesc("p3", value);
		if(value != null) {
			log.info("[进度信息] " + value);
		}
	}


	/**
	 * With `isDb` false, only the in-memory total changes; the column and the cache counter stay
	 * as they were.
	 */
	public void setTotalRecord(long totalRecord, boolean isDb) {
		this.totalRecord = totalRecord;
		
		if (isDb) {
			storeTotalRecord();
		} 
	}
	
	/**
	 * Always writes the new total through to the database and cache.
	 */
	public void incTotalRecord(long incTotalRecord) {
		this.totalRecord = this.totalRecord + incTotalRecord;
		storeTotalRecord();
	}

	public long getTotalRecord() {
		return totalRecord;
	}
	
	public void setMovedRecord(long movedRecord) {
		this.movedRecord = new AtomicLong(movedRecord);
	}

	/**
	 * The add and its database write run under the object lock, so concurrent updates write the
	 * count in the order they were applied.
	 */
	public synchronized void incMovedRecord(long incMovedRecord) {
		this.movedRecord.getAndAdd(incMovedRecord);
		storeMovingRecord();
	}

	public synchronized void decMovedRecord(long decMovedRecord) {
		this.movedRecord.getAndAdd(-decMovedRecord);
		storeMovingRecord();
	}

	public AtomicLong getMovedRecord() {
		return movedRecord;
	}

	/**
	 * Rounds are counted only when callers call this method.
	 */
	public void incRunRound() {
		runRound++;
	}

	public int getSourceTableCount() {
		return sourceTableCount;
	}

	public void setSourceTableCount(int sourceTableCount) {
		this.sourceTableCount = sourceTableCount;
	}
	
	public String getProgressType() {
		return progressType;
	}

	public void setProgressType(String progressType) {
		this.progressType = progressType;
	}

	public String getExecSql() {
		return execSql;
	}

	public void setExecSql(String execSql) {
		this.execSql = execSql;
	}

	public String progress() {
		return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_0", "{0}, 源表{1}个, 已执行{2}次, 已用时{3}, 最近开始时间{4}",
				new Object[] { recordPercent(), sourceTableCount, runRound, formatUsedTS(),
						DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tsLastFrom)) });
	}

	private String formatUsedTS() {
		long s = tsUsed / 1000;
		if (s < 60) {
			return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_4", "{0}秒", new Object[] { s });
		}
		long m = s / 60;
		if (m < 60) {
			return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_5", "{0}分钟{1}秒", new Object[] { m, s % 60 });
		}
		long h = m / 60;
		return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_6", "{0}时{1}分钟{2}秒", new Object[] { h, m % 60, s % 60 });
	}

	/**
	 * Returns "0%, 0/0" when the total is 0, which avoids division by zero. For example, 1 moved
	 * of 3 gives 100/3 rounded half-down to two decimals, which is "33.33%, 1/3".
	 */
	public String recordPercent() {
		if (totalRecord == 0) {
			return "0%, 0/0";
		}
		BigDecimal p = new BigDecimal(movedRecord + "").multiply(new BigDecimal("100"))
				.divide(new BigDecimal(totalRecord + ""), 2, BigDecimal.ROUND_HALF_DOWN);
		return p + "%, " + movedRecord + "/" + totalRecord;
	}
	
	String progressDesc() {
		return progressDescMap.toString();
	}

	String progressSign() {
		return serialize();
	}

	private String serialize() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(this);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	private static ShardMovingProgress unserialize(String s) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
			ObjectInputStream is = new ObjectInputStream(in);
			return (ShardMovingProgress) is.readObject();
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	public boolean isContinueSharding() {
		return continueSharding;
	}

	public void setContinueSharding(boolean continueSharding) {
		this.continueSharding = continueSharding;
	}
	
	public boolean isDataMovingStep() {
		return dataMovingStep;
	}

	public void setDataMovingStep(boolean dataMovingStep) {
		this.dataMovingStep = dataMovingStep;
	}


	/**
	 * Writes the progress text, the description and the serialized sign in one update keyed by
	 * `taskId`. The message is built on every call but published only when `isLog` is set. The
	 * time accounting is the same as in `DataMovingProgress.store`.
	 */
	public void store(boolean isLog) {
		long segUsed;
		if (tsLastStore == 0) {
			segUsed = System.currentTimeMillis() - tsLastFrom; // 第一次
		} else {
			segUsed = System.currentTimeMillis() - tsLastStore; 
		}
		tsUsed += segUsed;
		tsLastStore = System.currentTimeMillis();
		// table t_cbs_shard_task
		// progress progressDesc progress_sign
		String sql = "update t_cbs_shard_task set fprogress = ?, fprogressdesc = ?, fprogresssign = ? where fid = ? ";

		Object[] parmas = new Object[] { progress(), progressDesc(), progressSign(), taskId };
		
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, parmas);

		String msg =progress() + "\r\n" + progressDesc();
		if (!StringUtils.isEmpty(execSql)) {
			msg += "\r\n" + execSql;
		}
		if (isLog) {
			ShardLogPublish.get().publishOperationLog(taskId, entitynumber, msg, progressType);
		}
		
		//SP 存储使用计数 方便观察
		String cacheKey = "xdb-move-task#" + taskId +"#"+progressType.toLowerCase()+  "store";
		XDBManagerCache.get().inc(cacheKey, 2L);
	}
	
	/**
	 * Bumps the distributed counter under the task's `#total` key on every total update, alongside
	 * the column write.
	 */
	private synchronized void storeTotalRecord() {
		String sql = "update t_cbs_shard_task set ftotal_record=? where fid =? ";
		Object[] parmas = new Object[] { totalRecord, taskId };
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, parmas);

		//MoveTask加分布式计数
		String cacheKey = "xdb-move-task#" + taskId + "#total";
		cache.inc(cacheKey, 2, TimeUnit.DAYS);
	}
	
	/**
	 * Writes the current `movedRecord` value, not the delta, so the column reflects the in-memory
	 * count.
	 */
	private synchronized void storeMovingRecord() {
		String sql = "update t_cbs_shard_task set fmoving_record = ? where fid = ? ";
		Object[] parmas = new Object[] { movedRecord.longValue(), taskId };
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, parmas);

		//MoveTask加分布式计数
		String cacheKey = "xdb-move-task#" + taskId + "#moving";
		cache.inc(cacheKey, 2, TimeUnit.DAYS);
	}

	//保存单个子任务下的分片表进度
	public void insertProgressTable(String shardTable, long index, long totalRecord) {
		// Each shard table row gets a new id from `IDUtil`, starts with 0 moved records and
		// UNEXECUTED status, and records the current time.
		String sql = "insert into t_cbs_shard_progress "
				+ "(fid,ftaskid,fentitynumber,fshard_table,fshard_index"
				+ ",fshard_total_record,fshard_moving_record,ftaskstatus,fcreatetime"
				+ ") values (?,?,?,?,?,?,?,?,?)";
		sql = ActionUtil.wrapSQL(sql, true, true);
		long id = IDUtil.id();
		Object[] parmas = new Object[]{ id, taskId, entitynumber, shardTable, index
				, totalRecord, 0, ShardTaskStatusEnum.UNEXECUTED.getKey(), new Date()
		};
		DB.execute(DBRoute.base, sql, parmas);
	}
	
	public void incrProgressTotalRecord(String shardTable, long totalRecord) {
		// The amount is placed in the SQL text as a literal, while the task id and table are
		// bound. Every row matching that pair is updated.
		String sql = "update t_cbs_shard_progress set fshard_total_record = fshard_total_record +" + totalRecord + " where ftaskid = ? and fshard_table = ? ";
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, new Object[] {taskId, shardTable});
		//进度表加分布式计数
		String cacheKey = "xdb-move-task#" + taskId + "#total#progress";
		cache.inc(cacheKey, 2, TimeUnit.DAYS);
	}
	
	public void incrProgressMovingRecord(String shardTable, Object movingRecord) {
		// The `movingRecord` object's string form becomes part of the SQL text, so it must render
		// as a number.
		String sql = "update t_cbs_shard_progress set fshard_moving_record = fshard_moving_record + " + movingRecord + " where ftaskid = ? and fshard_table = ? ";
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, new Object[] {taskId, shardTable});
		//进度表加分布式计数
		String cacheKey = "xdb-move-task#" + taskId + "#moving#progress";
		cache.inc(cacheKey, 2, TimeUnit.DAYS);
	}
	
	public void decrProgressMovingRecord(String shardTable, Object movingRecord) {
		// Unlike the increments, this does not bump a cache counter.
		String sql = "update t_cbs_shard_progress set fshard_moving_record = fshard_moving_record -" + movingRecord + " where ftaskid = ? and fshard_table = ? ";
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, new Object[] {taskId, shardTable});
	}

}
