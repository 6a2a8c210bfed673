/*
 * Holds the resumable state of an archive run: round count, elapsed time, last processed key,
 * sharding position and a three-level progress description. It turns this state into a Base64
 * string of Java serialization, so a run can be saved and later rebuilt. Subclasses supply
 * store(boolean), which writes that string together with the text from progress() and
 * progressDesc(); store() is the logging shorthand. Fields that are not transient travel inside
 * the string. tsLastStore is transient, so it restarts at zero in every rebuilt copy.
 */
package kd.bos.archive.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.archive.ArchiveLogable;
import kd.bos.bundle.BosRes;
import kd.bos.exception.KDExceptionKit;
import kd.bos.xdb.util.DateUtil;

abstract class BaseProgress implements IProgress, Serializable, ArchiveLogable {

	private static final long serialVersionUID = -8345327702729155660L;

	/**
	 * 归档任务id
	 */
	protected long taskId;

	/**
	 * 归档实体
	 */
	protected String entitynumber;
	
	/**
	 * 执行的轮次,记录的是本次已执行的轮数,所以初始值是 0
	 */
	protected int runRound = 0;

	/**
	 * 已用时间戳
	 */
	protected long tsUsed = 0; 
	
	/**
	 * 最后开始计时的时间戳
	 */
	protected long tsLastFrom = 0;
	
	/**
	 * 继续分表的标志
	 */
	protected boolean continueSharding = false; 
	
	/**
	 * 最后一次执行的标志值
	 */
	protected Object toPk = null;
	
	/**
	 * 移动业务表分表的当前区间索引
	 */
	protected long movingShardingIndex = -1;
	
	/**
	 * 上次保存的时间
	 */
	protected transient long tsLastStore = 0;
	
	/**
	 * 进度类型
	 */
	protected String progressType;
	
	/**
	 * 执行的SQL
	 */
	protected String execSql;
	
	/**
	 * Keys p1, p2 and p3 form a hierarchy of detail. A null value removes a key instead of storing
	 * it, so toString never shows null entries.
	 */
	protected Map<String, Object> progressDescMap = new HashMap<>(); 
	
	
	
	public Object getToPk() {
		return toPk;
	}
	
	public void setToPk(Object toPk) {
		this.toPk = toPk;
	}
	
	public long getMovingShardingIndex() {
		return movingShardingIndex;
	}
	
	public void setMovingShardingIndex(long movingShardingIndex) {
		this.movingShardingIndex = movingShardingIndex;
	}
	
	public void setProgressDesc(String key, Object value) {
		if (value == null) {
			progressDescMap.remove(key);
		} else {
			progressDescMap.put(key, value);
		}
	}

	/**
	 * Setting a level clears every deeper level. For example, setProgressDesc_1(x) leaves only
	 * p1=x, so detail from an earlier step is not shown under the new one.
	 */
	public void setProgressDesc_1(Object value) {
		setProgressDesc("p1", value);
		setProgressDesc_2(null);
		setProgressDesc_3(null);
	}

	public void setProgressDesc_2(Object value) {
		setProgressDesc("p2", value);
		setProgressDesc_3(null);
	}

	public void setProgressDesc_3(Object value) {
		setProgressDesc("p3", value);
	}
	
	public void incRunRound() {
		runRound++;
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
	
	/**
	 * Splits tsUsed, in milliseconds, into the largest units that fit. For example, 3725000 ms is
	 * 3725 s, which is 62 min, giving 1 hour, 2 minutes and 5 seconds.
	 */
	public String formatUsedTS() {
		long seconds = tsUsed / 1000;
		if (seconds < 60) {
			return BosRes.get("bos-archive", "ArchiveProgress_1", "{0}秒", new Object[] {seconds});
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return BosRes.get("bos-archive", "ArchiveProgress_2", "{0}分钟{1}秒", new Object[] {minutes, seconds % 60});
		}
		long hours = minutes / 60;
		return BosRes.get("bos-archive", "ArchiveProgress_3", "{0}时{1}分钟{2}秒", new Object[] {hours, minutes % 60, seconds % 60});
	}
	
	public String progressDesc() {
		return progressDescMap.toString();
	}

	public String progressSign() {
		return serialize();
	}
	
	public String serialize() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(this);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	/**
	 * Any decoding or class failure is rethrown as a runtime exception. The cast also fails inside
	 * the try when the string holds a different type.
	 */
	public static BaseProgress unserialize(String sign) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(sign));
			ObjectInputStream is = new ObjectInputStream(in);
			return (BaseProgress) is.readObject();
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	/**
	 * Reports false when no toPk was recorded, even if the flag is set.
	 */
	public boolean isContinueSharding() {
		return continueSharding && toPk != null;
	}
	
	public void setContinueSharding(boolean continueSharding) {
		this.continueSharding = continueSharding;
	}

	public String progress() {
		return BosRes.get("bos-archive", "ArchiveProgress_0", "已执行{0}次, 已用时{1}, 最近开始时间{2}", new Object[] {runRound, formatUsedTS(), DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tsLastFrom))});
	}

	public abstract void store(boolean isLog);
	
	public void store() {
		this.store(true);
	}
	
}
