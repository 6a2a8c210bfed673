/*
 * Holds insert, update and delete counts for one time window, plus an average delay and stored
 * synced and sended totals, as filled by DtsStatusQueryImpl.queryCounts. The add methods
 * accumulate sums from several aggregation groups, while the set methods overwrite a value.
 */
package kd.bos.dts.log.query;

public class SyncStatistics {
    private int insert;
    private int delete;
    private int update;

    private double avgDelay;

    private int syncedTotal;

    private int sendedTotal;

    public int getInsert() {
        return insert;
    }

    public void setInsert(int insert) {
        this.insert = insert;
    }

    public int getDelete() {
        return delete;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }

    public int getUpdate() {
        return update;
    }

    /**
     * Adds to the running count, so several aggregation groups of the same operation sum together.
     */
    public void addUpdate(int update) {
        this.update += update;
    }

    public void addInsert(int insert) {
        this.insert += insert;
    }

    public void addDelete(int delete) {
        this.delete += delete;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public double getAvgDelay() {
        return avgDelay;
    }

    public void setAvgDelay(double avgDelay) {
        this.avgDelay = avgDelay;
    }

    /**
     * Computed on each call from the three counters; syncedTotal is a separate stored value.
     */
    public int getTotal() {
        return insert + update + delete;
    }

    public int getSyncedTotal() {
        return syncedTotal;
    }

    public void setSyncedTotal(int syncedTotal) {
        this.syncedTotal = syncedTotal;
    }

    public int getSendedTotal() {
        return sendedTotal;
    }

    public void setSendedTotal(int sendedTotal) {
        this.sendedTotal = sendedTotal;
    }
}
