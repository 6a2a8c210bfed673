/*
 * Serializable bean for one log row, with a getter and setter per field and no logic. It joins
 * transaction-level fields (xid, txDesc) with branch-level ones (branchXid, branchDesc,
 * branchClazz); any of them stays null unless set. actionType and triggerType are free strings
 * rather than enums, so whatever text the writer stores passes through unchecked.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One action log row of a transaction (t_cbs_dtx_logs) as the compensation console lists it.
 */
public class TxLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String xid;
    private String txDesc;
    private String actionType;
    private String triggerType;
    /**
     * result is a primitive int, so an unset result reads as 0 and cannot be told apart from a
     * stored 0.
     */
    private int result;
    private String branchXid;
    private String branchDesc;
    private String branchClazz;
    private String remark;
    /**
     * Date is mutable, and the getters return the stored object itself, so changing a returned
     * date changes this bean as well.
     */
    private Date createTime;
    private Date updatedTime;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public void setBranchDesc(String branchDesc) {
        this.branchDesc = branchDesc;
    }

    public String getBranchClazz() {
        return branchClazz;
    }

    public void setBranchClazz(String branchClazz) {
        this.branchClazz = branchClazz;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }
}
