/*
 * Adds the recovery-task fields to the TxInfo bean it extends. All three are primitives, so values
 * that were never loaded read as 0.
 */
package kd.bos.kdtx.common.entity;

/**
 * A global transaction as the recovery tasks read it: with its task retry row and counts.
 */
public class TxInfoExtra extends TxInfo {

    private static final long serialVersionUID = 1L;

    private long retryStatId;
    /**
     * Commit and rollback attempts are counted in separate ints, each starting at 0 on a new
     * object.
     */
    private int commitRetryCount;
    private int rollbackRetryCount;

    public long getRetryStatId() {
        return retryStatId;
    }

    public void setRetryStatId(long retryStatId) {
        this.retryStatId = retryStatId;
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
}
