/*
 * Bundles filter and paging criteria for listing transaction logs: xid, scene id, a start-time
 * range held as strings, branch xid, description and class, action, trigger and result codes, plus
 * start, limit and isSplitPage. It is a Serializable bean with no logic. Both constructors only
 * assign, so no value is checked or defaulted beyond Java's own defaults.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

public class ListTxLogParam implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable between builds while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 8662355532009330365L;
    private String xid;
    /**
     * Unlike ListTxInfoParam, the scene id here is a plain int that is serialized directly, with
     * no string copy.
     */
    private int txSceneId;
    private String startTimeFrom;
    private String startTimeTo;
    private String branchXid;
    private String branchDesc;
    private String branchClazz;
    /**
     * actionType, triggerType and result are ints, so an unset filter reads as 0 and these fields
     * alone cannot tell it apart from a real 0.
     */
    private int actionType;
    private int triggerType;
    private int result;
    private int start;
    private int limit;
    private boolean isSplitPage;

    /**
     * Leaves all fields at their defaults for filling through setters.
     */
    public ListTxLogParam() {
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(int txSceneId) {
        this.txSceneId = txSceneId;
    }

    public String getStartTimeFrom() {
        return startTimeFrom;
    }

    public void setStartTimeFrom(String startTimeFrom) {
        this.startTimeFrom = startTimeFrom;
    }

    public String getStartTimeTo() {
        return startTimeTo;
    }

    public void setStartTimeTo(String startTimeTo) {
        this.startTimeTo = startTimeTo;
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

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isSplitPage() {
        return isSplitPage;
    }

    public void setSplitPage(boolean splitPage) {
        isSplitPage = splitPage;
    }

    /**
     * Assigns all thirteen fields in parameter order; callers must keep actionType, triggerType
     * and result in order, since the three share one type.
     */
    public ListTxLogParam(String xid, int txSceneId, String startTimeFrom, String startTimeTo, String branchXid, String branchDesc, String branchClazz, int actionType, int triggerType, int result, int start, int limit, boolean isSplitPage) {
        this.xid = xid;
        this.txSceneId = txSceneId;
        this.startTimeFrom = startTimeFrom;
        this.startTimeTo = startTimeTo;
        this.branchXid = branchXid;
        this.branchDesc = branchDesc;
        this.branchClazz = branchClazz;
        this.actionType = actionType;
        this.triggerType = triggerType;
        this.result = result;
        this.start = start;
        this.limit = limit;
        this.isSplitPage = isSplitPage;
    }
}
