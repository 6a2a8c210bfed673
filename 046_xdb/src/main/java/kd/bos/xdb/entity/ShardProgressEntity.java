/*
 * A mutable bean for one progress row. It has plain getters and setters with no checks, so numbers
 * start at 0 and strings at null until set.
 */
package kd.bos.xdb.entity;

/**
 * One row of t_cbs_shard_progress: the move of one table of a sharding task, with its stored
 * moving progress (fprogresssign).
 */
public class ShardProgressEntity {

    private long id;
    private String shardTable;
    private long shardIndex;
    private long shardTotalRecord;
    /**
     * The stored moving progress is kept as an opaque string; nothing in this class reads or
     * parses it.
     */
    private String progresssign;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getShardTable() {
        return shardTable;
    }

    public void setShardTable(String shardTable) {
        this.shardTable = shardTable;
    }

    public long getShardIndex() {
        return shardIndex;
    }

    public void setShardIndex(long shardIndex) {
        this.shardIndex = shardIndex;
    }

    public long getShardTotalRecord() {
        return shardTotalRecord;
    }

    public void setShardTotalRecord(long shardTotalRecord) {
        this.shardTotalRecord = shardTotalRecord;
    }

    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }
}
