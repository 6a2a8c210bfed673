/*
 * Serializable summary of a transaction for retry handling, keyed by xid, with its status,
 * creation time, scene id, description and type name. Retry counts sit in four separate fields,
 * split by commit versus rollback and by scheduled task versus manual retry, so each path reads
 * and updates only its own counter.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

public class TxRetryInfo implements Serializable {

	private static final long serialVersionUID = -3478759262164012821L;

	/**
	 * xid
	 */
	private String xid;
	/**
	 * 状态
	 */
	private int status;

	/**
	 * 事务创建时间
	 */
	private Date txCreatedTime;

	/**
	 * 场景事务id
	 */
	private long txSceneId;

	/**
	 * 定时任务的提交补偿次数
	 */
	private int taskCommitRetryCount;

	/**
	 * 定时任务的回滚补偿次数
	 */
	private int taskRollbackRetryCount;

	/**
	 * 人工提交补偿次数
	 */
	private int manCommitRetryCount;

	/**
	 * 人工回滚补偿次数
	 */
	private int manRollbackRetryCount;

	/**
	 * 事务描述
	 */
	private String txDesc;

	/**
	 * 事务类型
	 */
	private String txTypeName;

	public String getXid() {
		return xid;
	}

	public void setXid(String xid) {
		this.xid = xid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getTxCreatedTime() {
		return txCreatedTime;
	}

	public void setTxCreatedTime(Date txCreatedTime) {
		this.txCreatedTime = txCreatedTime;
	}

	public long getTxSceneId() {
		return txSceneId;
	}

	public void setTxSceneId(long txSceneId) {
		this.txSceneId = txSceneId;
	}

	public int getTaskCommitRetryCount() {
		return taskCommitRetryCount;
	}

	public void setTaskCommitRetryCount(int taskCommitRetryCount) {
		this.taskCommitRetryCount = taskCommitRetryCount;
	}

	public int getTaskRollbackRetryCount() {
		return taskRollbackRetryCount;
	}

	public void setTaskRollbackRetryCount(int taskRollbackRetryCount) {
		this.taskRollbackRetryCount = taskRollbackRetryCount;
	}

	public String getTxDesc() {
		return txDesc;
	}

	public void setTxDesc(String txDesc) {
		this.txDesc = txDesc;
	}

	public int getManCommitRetryCount() {
		return manCommitRetryCount;
	}

	public void setManCommitRetryCount(int manCommitRetryCount) {
		this.manCommitRetryCount = manCommitRetryCount;
	}

	public int getManRollbackRetryCount() {
		return manRollbackRetryCount;
	}

	public void setManRollbackRetryCount(int manRollbackRetryCount) {
		this.manRollbackRetryCount = manRollbackRetryCount;
	}

	public String getTxTypeName() {
		return txTypeName;
	}

	public void setTxTypeName(String txTypeName) {
		this.txTypeName = txTypeName;
	}
}
