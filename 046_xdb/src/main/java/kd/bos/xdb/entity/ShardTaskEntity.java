/*
 * Mutable record of one shard task: its entity number, its type, node, status and warning state as
 * enums, its timing, run node, progress text and record counts. Each field has a plain getter and
 * setter with no validation, defaults or derived values, so all consistency rests with the callers
 * that fill it.
 */
package kd.bos.xdb.entity;

import java.util.Date;

import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;

public class ShardTaskEntity {
	/**
	 * id and configid are primitive longs, so an unset value reads 0 and callers cannot tell "not
	 * set" apart from zero.
	 */
	private long id;
	private String entitynumber;
	/**
	 * The four enum fields start null, and no setter rejects null, so a new entity has no type,
	 * node, status or warning state until one is set.
	 */
	private ShardTaskTypeEnum tasktype;
	private ShardTaskNodeEnum tasknode;
	private ShardTaskStatusEnum taskstatus;
	private ShardTaskWarningStatusEnum warningstatus;
	/**
	 * Dates are stored and returned by reference without a copy, so changing a Date after passing
	 * it to a setter or reading it from a getter changes this entity's value too.
	 */
	private Date starttime;
	private Date endtime;
	private int count;
	private String runnode;
	/**
	 * progress, progressdesc and progresssign are free-form strings that this class neither parses
	 * nor checks against one another.
	 */
	private String progress;
	private String progressdesc;
	private String progresssign;
	private Date createtime;
	private Date modifytime;
	/**
	 * totalRecord and movingRecord are set separately; nothing here keeps movingRecord within
	 * totalRecord or updates one from the other.
	 */
	private long totalRecord;
	private long movingRecord;
	private long configid;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getEntitynumber() {
		return entitynumber;
	}
	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}
	public ShardTaskTypeEnum getTasktype() {
		return tasktype;
	}
	public void setTasktype(ShardTaskTypeEnum tasktype) {
		this.tasktype = tasktype;
	}
	public ShardTaskNodeEnum getTasknode() {
		return tasknode;
	}
	public void setTasknode(ShardTaskNodeEnum tasknode) {
		this.tasknode = tasknode;
	}
	public ShardTaskStatusEnum getTaskstatus() {
		return taskstatus;
	}
	public void setTaskstatus(ShardTaskStatusEnum taskstatus) {
		this.taskstatus = taskstatus;
	}
	public ShardTaskWarningStatusEnum getWarningstatus() {
		return warningstatus;
	}
	public void setWarningstatus(ShardTaskWarningStatusEnum warningstatus) {
		this.warningstatus = warningstatus;
	}
	public Date getStarttime() {
		return starttime;
	}
	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}
	public Date getEndtime() {
		return endtime;
	}
	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getRunnode() {
		return runnode;
	}
	public void setRunnode(String runnode) {
		this.runnode = runnode;
	}
	public String getProgress() {
		return progress;
	}
	public void setProgress(String progress) {
		this.progress = progress;
	}
	public String getProgressdesc() {
		return progressdesc;
	}
	public void setProgressdesc(String progressdesc) {
		this.progressdesc = progressdesc;
	}
	public String getProgresssign() {
		return progresssign;
	}
	public void setProgresssign(String progresssign) {
		this.progresssign = progresssign;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public Date getModifytime() {
		return modifytime;
	}
	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}
	public long getTotalRecord() {
		return totalRecord;
	}
	public void setTotalRecord(long totalRecord) {
		this.totalRecord = totalRecord;
	}
	public long getMovingRecord() {
		return movingRecord;
	}
	public void setMovingRecord(long movingRecord) {
		this.movingRecord = movingRecord;
	}
	public long getConfigid() {
		return configid;
	}
	public void setConfigid(long configid) {
		this.configid = configid;
	}

}
