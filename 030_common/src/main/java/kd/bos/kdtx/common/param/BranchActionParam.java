/*
 * Carries the data for one branch action as a Serializable bean: resource, paras, bizId and seq
 * alongside txCode and branchCode, plus the outcome of the branch prepare step as an int code and
 * an exception string. Each field is private with a plain getter and setter and no checks, so null
 * strings and zero numbers pass through as given.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

public class BranchActionParam implements Serializable {
    private String resource;
    private String paras;
    private String txCode;
    private String branchCode;
    /**
     * A primitive int, so an unset prepare result reads as 0, never null.
     */
    private int branchPrepareRet;
    private String branchPrepareException;
    private String bizId;

    /**
     * A long that defaults to 0 until setSeq is called.
     */
    private long seq;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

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

    public String getTxCode() {
        return txCode;
    }

    public void setTxCode(String txCode) {
        this.txCode = txCode;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public int getBranchPrepareRet() {
        return branchPrepareRet;
    }

    public void setBranchPrepareRet(int branchPrepareRet) {
        this.branchPrepareRet = branchPrepareRet;
    }

    public String getBranchPrepareException() {
        return branchPrepareException;
    }

    public void setBranchPrepareException(String branchPrepareException) {
        this.branchPrepareException = branchPrepareException;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
