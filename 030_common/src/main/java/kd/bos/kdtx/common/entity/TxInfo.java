/*
 * Serializable record of one global distributed transaction: its xid, status, tenant and account,
 * type, signature code, scene transaction id, rollback reason and timestamps. Most fields use an f
 * prefix while the accessors are plain bean getters and setters. The one exception is status,
 * which is stored as an int but converted when read.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.kdtx.common.constant.GlobalTxStatus;

public class TxInfo implements Serializable {

	private static final long serialVersionUID = -7968623489638597061L;

	private long fid;

	/**
	 * xid
	 */
	private String fxid;

	/**
	 * 分布式事务状态
	 */
	private int ftransStatus;

	/**
	 * 租户ID
	 */
	private String ftenantId;

	/**
	 * 账号ID
	 */
	private long faccountId;

	/**
	 * 事务回滚原因
	 */
	private String frollbackReason;

	/**
	 * 创建事务的时间
	 */
	private Date fcreateTime;

	/**
	 * 记录更新时间
	 */
	private Date fupdateTime;

	/**
	 * 事务名称
	 */
	private String txName;

	/**
	 * 事务类型
	 */
	private int ftxType;

	/**
	 * 签名码
	 */
	private String fsignCode;

	/**
	 * 场景事务id
	 */
	private long fscenesTxId;

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public String getFxid() {
		return fxid;
	}

	public void setFxid(String fxid) {
		this.fxid = fxid;
	}

	/**
	 * Maps the stored int through GlobalTxStatus.get on each call, so the setter takes an int
	 * while the getter returns a GlobalTxStatus; copying status from one TxInfo to another needs
	 * that value's numeric form, not this return value.
	 */
	public GlobalTxStatus getFtransStatus() {
		return GlobalTxStatus.get(ftransStatus);
	}

	public void setFtransStatus(int ftransStatus) {
		this.ftransStatus = ftransStatus;
	}

	public String getFtenantId() {
		return ftenantId;
	}

	public void setFtenantId(String ftenantId) {
		this.ftenantId = ftenantId;
	}

	public long getFaccountId() {
		return faccountId;
	}

	public void setFaccountId(long faccountId) {
		this.faccountId = faccountId;
	}

	public String getFrollbackReason() {
		return frollbackReason;
	}

	public void setFrollbackReason(String frollbackReason) {
		this.frollbackReason = frollbackReason;
	}

	/**
	 * Date fields are stored and returned by reference, so changing a returned Date changes this
	 * record.
	 */
	public Date getFcreateTime() {
		return fcreateTime;
	}

	public void setFcreateTime(Date fcreateTime) {
		this.fcreateTime = fcreateTime;
	}

	public Date getFupdateTime() {
		return fupdateTime;
	}

	public void setFupdateTime(Date fupdateTime) {
		this.fupdateTime = fupdateTime;
	}

	public String getTxName() {
		return txName;
	}

	public void setTxName(String txName) {
		this.txName = txName;
	}

	public int getFtxType() {
		return ftxType;
	}

	public void setFtxType(int ftxType) {
		this.ftxType = ftxType;
	}

	public String getFsignCode() {
		return fsignCode;
	}

	public void setFsignCode(String fsignCode) {
		this.fsignCode = fsignCode;
	}

	public long getFscenesTxId() {
		return fscenesTxId;
	}

	public void setFscenesTxId(long fscenesTxId) {
		this.fscenesTxId = fscenesTxId;
	}
}
