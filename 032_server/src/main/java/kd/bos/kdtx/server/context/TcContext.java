/*
 * Carries per-thread state for one coordinator request: the transaction and branch identifiers,
 * the action being run, retry flags and async options. Static methods keep one instance per thread
 * in a ThreadLocal. getOrCreate or create installs an instance, and get reads it. copy or
 * copyAndSet carries the state into a new instance, for example before work moves to another
 * thread. remove clears the slot when the request ends.
 */
package kd.bos.kdtx.server.context;

import java.util.List;

import kd.bos.kdtx.common.constant.ActionType;

public class TcContext {
    /**
     * Each thread sees only its own instance. Pooled threads keep their value until remove is
     * called, so a later task could otherwise read a stale context.
     */
    private static ThreadLocal<TcContext> current = new ThreadLocal<>();
    //标志：是否是任务重试
    private boolean taskRetry;
    //标志：是否是人工重试
    private boolean manuallyRetry;
    private String xid;
    private String txType;
    private String txCode;

    //标志：分支事务服务
    private String branchCode;
    private ActionType actionType;
    private String branchId;
    private String resource;
    private String paras;
    private String contextBranchSeq;
    private String contextBusinessType;
    private List<String> contextBusinessIds;

    private boolean asyncCommit;
    private boolean asyncRollback;

    private String bizId; //业务流水号

    /**
     * Reuses the thread's existing context if there is one. Otherwise it creates a new context and
     * installs it, so repeated calls on one thread return the same object.
     */
    public static TcContext getOrCreate() {
        TcContext tc = get();
        if (tc == null) {
            tc = create();
        }
        return tc;
    }

    public static TcContext create() {
        return create(true);
    }

    /**
     * With setCurrent false, the new instance is returned without touching the thread's slot. copy
     * relies on this so it does not overwrite the caller's context.
     */
    public static TcContext create(boolean setCurrent) {
        TcContext tc = new TcContext();
        if (setCurrent) {
            TcContext.set(tc);
        }
        return tc;
    }

    public static TcContext get() {
        return current.get();
    }

    public static void set(TcContext rc) {
        current.set(rc);
    }

    /**
     * A null argument yields an empty, unattached context. Copying is field by field, and bizId is
     * not included. The business-id list reference is shared, not duplicated, so changes to that
     * list show in both contexts.
     */
    public static TcContext copy(TcContext tc) {
        TcContext copy = TcContext.create(false);
        if (tc != null) {
            copy.setTaskRetry(tc.taskRetry);
            copy.setManuallyRetry(tc.manuallyRetry);
            copy.setXid(tc.xid);
            copy.setTxType(tc.txType);
            copy.setTxCode(tc.txCode);
            copy.setBranchCode(tc.branchCode);
            copy.setActionType(tc.actionType);
            copy.setBranchId(tc.branchId);
            copy.setResource(tc.resource);
            copy.setParas(tc.paras);
            copy.setContextBranchSeq(tc.contextBranchSeq);
            copy.setContextBusinessType(tc.contextBusinessType);
            copy.setContextBusinessIds(tc.contextBusinessIds);
            copy.setAsyncCommit(tc.asyncCommit);
            copy.setAsyncRollback(tc.asyncRollback);
        }
        return copy;
    }

    /**
     * Replaces whatever context the calling thread held with the new copy.
     */
    public static TcContext copyAndSet(TcContext tc) {
        TcContext copy = copy(tc);
        TcContext.set(copy);
        return copy;
    }

    public static void remove() {
        current.remove();
    }

    /**
     * True when either the scheduled-task flag or the manual flag is set.
     */
    public boolean isRetry() {
        return isTaskRetry() || isManuallyRetry();
    }

    public boolean isTaskRetry() {
        return taskRetry;
    }

    public void setTaskRetry(boolean taskRetry) {
        this.taskRetry = taskRetry;
    }

    public boolean isManuallyRetry() {
        return manuallyRetry;
    }

    public void setManuallyRetry(boolean manuallyRetry) {
        this.manuallyRetry = manuallyRetry;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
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

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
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

    public String getContextBranchSeq() {
        return contextBranchSeq;
    }

    public void setContextBranchSeq(String contextBranchSeq) {
        this.contextBranchSeq = contextBranchSeq;
    }

    public String getContextBusinessType() {
        return contextBusinessType;
    }

    public void setContextBusinessType(String contextBusinessType) {
        this.contextBusinessType = contextBusinessType;
    }

    public List<String> getContextBusinessIds() {
        return contextBusinessIds;
    }

    public void setContextBusinessIds(List<String> contextBusinessIds) {
        this.contextBusinessIds = contextBusinessIds;
    }

    public boolean isAsyncCommit() {
        return asyncCommit;
    }

    public void setAsyncCommit(boolean asyncCommit) {
        this.asyncCommit = asyncCommit;
    }

    public boolean isAsyncRollback() {
        return asyncRollback;
    }

    public void setAsyncRollback(boolean asyncRollback) {
        this.asyncRollback = asyncRollback;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }
}
