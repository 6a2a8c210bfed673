/*
 * Serializable data holder for one branch of a distributed transaction, linked to its global
 * transaction by xid and carrying a seq number, branch id, resource, parameters, result, status
 * and retry counters. Every field starts at 0 or null until its setter runs, and nothing here
 * checks the values.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

public class TxBranchInfo implements Serializable {

	private static final long serialVersionUID = 6841929752451940178L;

	private long id;
	
	private String xid;
	
	private long seq;

	private long branchId;
	
	private String resource;
	
	private String paras;
	
	private String result;
	
	private int commitRetryCount;
	
	/**
	 * Commit and rollback retries are counted in separate fields, so a branch retried on both
	 * paths keeps both counts.
	 */
	private int rollbackRetryCount;

	/**
	 * 分支状态
	 */
	private int branchStatus;

	public String getResource() {
		return resource;
	}


	public void setResource(String resource) {
		this.resource = resource;
	}


	public String getParas() {
		return paras;
	}


	public void setParas(String paras) {
		this.paras = paras;
	}


	public int getCommitRetryCount() {
		return commitRetryCount;
	}


	public void setCommitRetryCount(int commitRetryCount) {
		this.commitRetryCount = commitRetryCount;
	}


	public int getRollbackRetryCount() {
		return rollbackRetryCount;
	}


	public void setRollbackRetryCount(int rollbackRetryCount) {
		this.rollbackRetryCount = rollbackRetryCount;
	}


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getXid() {
		return xid;
	}

	public void setXid(String xid) {
		this.xid = xid;
	}

	public int getBranchStatus() {
		return branchStatus;
	}

	public void setBranchStatus(int branchStatus) {
		this.branchStatus = branchStatus;
	}

	public long getBranchId() {
		return branchId;
	}

	public void setBranchId(long branchId) {
		this.branchId = branchId;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
