/*
 * Tracks how far the data move for one table has got. The state is Java-serialized to a Base64
 * string and written to `t_cbs_shard_progress.fprogresssign` for the task id. `of()` rebuilds the
 * object from that string when a run resumes. Each `store()` adds the time elapsed since the last
 * checkpoint to `tsUsed`, saves the string, and can publish an operation log. That log joins the
 * parent `ShardMovingProgress` percentage with the p1–p3 descriptions and the last SQL. Because
 * `parentSp` is a non-transient field, the serialized string also carries the parent's state. The
 * parent must be set before any `store()` call, since the counter key reads its progress type.
 */
package kd.bos.xdb.service.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDExceptionKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.xdb.cache.XDBManagerCache;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.util.DateUtil;

public class DataMovingProgress implements Serializable {

	private static final long serialVersionUID = 8384640737012615429L;

	private static final Log log = LogFactory.getLog(DataMovingProgress.class);

	/**
	 * A null or blank string gives a new object with the given `taskId` and `entitynumber`. A
	 * string that decodes returns the stored object, which keeps its stored `taskId` and
	 * `entitynumber`; the parameters are ignored in that case. A decode failure falls back to a
	 * new object.
	 */
	public static DataMovingProgress of(long taskId, String entitynumber, String s) {
		DataMovingProgress sp;
		if (s == null || s.trim().length() == 0) {
			sp = new DataMovingProgress();
		} else {
			try {
				sp = unserialize(s);
				// Restarting the clock here means the first `store()` of this run measures from
				// now, so the idle time between runs never reaches `tsUsed`.
				sp.tsLastFrom = System.currentTimeMillis();// 以此次启动的时间作为开始
				sp.setExecSql(null);
				// Each resume from a stored string counts as one more round, which `progress()`
				// reports.
				sp.runRound++;
				return sp;
			} catch (Exception e) {
				sp = new DataMovingProgress();
			}
		}
		sp.taskId = taskId;
		sp.entitynumber = entitynumber;
		return sp;
	}

	private long taskId;
	private String entitynumber; // 本次任务的实体编码
	
	private String movingTable;

	private ShardMovingProgress parentSp;

	private boolean originTableCreated = false;

	private int runRound = 0;
	private long tsUsed = 0;
	private long tsLastFrom = 0;

	private Object toPk = null; // 查询条件

	/**
	 * Transient fields come back as 0 after deserialization, which is why `store()` treats 0 as
	 * the first checkpoint of a run.
	 */
	private transient long tsLastStore = 0;// 上一次的保存时间，不需要持久化

	private String execSql;// 记录最后一次执行的sql

	/**
	 * Holds up to three levels of description under the keys p1, p2 and p3.
	 */
	private Map<String, Object> progressDescMap = new HashMap<>();

	public DataMovingProgress() {
		tsLastFrom = System.currentTimeMillis();
	}

	public Object getToPk() {
		return toPk;
	}

	public void setToPk(Object toPk) {
		this.toPk = toPk;
	}


	/**
	 * A null value removes the key, so `progressDesc()` shows only the levels that are set.
	 */
	private void setProgressDesc(String key, Object value) {
		if (value == null) {
			progressDescMap.remove(key);
		} else {
			progressDescMap.put(key, value);
		}
	}
	
	/**
	 * Setting level 1 clears levels 2 and 3, so stale lower-level details from the previous step
	 * never remain. Null values are not logged.
	 */
	public void setProgressDesc_1(Object value) {
		setProgressDesc("p1", value);
		setProgressDesc_2(null);
		setProgressDesc_3(null);
		if(value != null) {
			log.info("[进度信息] " + value);
		}
	}

	/**
	 * Setting level 2 clears only level 3.
	 */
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

	public String getMovingTable() {
		return movingTable;
	}

	public void setMovingTable(String movingTable) {
		this.movingTable = movingTable;
	}

	public ShardMovingProgress getParentSp() {
		return parentSp;
	}

	public void setParentSp(ShardMovingProgress parentSp) {
		this.parentSp = parentSp;
	}

	public String getExecSql() {
		return execSql;
	}

	public void setExecSql(String execSql) {
		this.execSql = execSql;
	}

	/**
	 * Takes the percentage and the source table count from the parent, but the round, used time
	 * and latest start time from this object.
	 */
	String progress() {
		return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_0", "{0}, 源表{1}个, 已执行{2}次, 已用时{3}, 最近开始时间{4}",
				new Object[] { getParentSp().recordPercent(), getParentSp().getSourceTableCount(), runRound, formatUsedTS(),
						DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tsLastFrom)) });
	}

	/**
	 * Splits `tsUsed` into hours, minutes and seconds. For example, 3,725,000 ms gives s=3725 and
	 * m=62, so the result is h=1 and shows 1时2分钟5秒.
	 */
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

	String progressDesc() {
		return progressDescMap.toString();
	}

	String progressSign() {
		return serialize();
	}


	public boolean isOriginTableCreated() {
		return originTableCreated;
	}

	public void setOriginTableCreated(boolean originTableCreated) {
		this.originTableCreated = originTableCreated;
	}

	/**
	 * Any I/O or serialization error is rethrown as a runtime exception, so `store()` fails before
	 * the update runs.
	 */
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

	private static DataMovingProgress unserialize(String s) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
			ObjectInputStream is = new ObjectInputStream(in);
			return (DataMovingProgress) is.readObject();
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	/**
	 * Adds the time since the previous checkpoint, or since `tsLastFrom` on the first call, to
	 * `tsUsed`. It then saves the serialized state. For example, stores at 30 s and 50 s after
	 * start add 30000 ms and then 20000 ms.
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
		String sql = "update t_cbs_shard_progress set fprogresssign = ? where fid = ? ";
		Object[] parmas = new Object[] { progressSign(), taskId };
		
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, parmas);

		// When `isLog` is set, the log is tagged with the parent's progress type and the moving
		// table, joined by `#`.
		if (isLog) {
			String msg =progress() + "\r\n" + progressDesc();
			if (!StringUtils.isEmpty(execSql)) {
				msg += "\r\n" + execSql;
			}
			
			ShardLogPublish.get().publishOperationLog(taskId, entitynumber, msg,getParentSp().getProgressType()+"#" + movingTable);
		}
		
		//SP 存储使用计数 方便观察
		String cacheKey = "xdb-move-task#" + taskId +"#"+getParentSp().getProgressType()+  "store";
		XDBManagerCache.get().inc(cacheKey, 2L);
	}

	/**
	 * Saves the state and always publishes the log.
	 */
	public void store() {
		store(true);
	}
}
