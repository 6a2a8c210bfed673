package kd.bos.orm.datasync;

import java.io.Serializable;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A captured write handed to data sync: its table and entity, the number of rows, an id of the batch
 * (gid) and the time it was captured.
 */
public abstract class DataSyncValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long gid = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    private final long timestap = System.currentTimeMillis();
    private final String tableName;
    private final String entityNumber;

    protected DataSyncValue(String tableName, String entityNumber) {
        this.tableName = tableName;
        this.entityNumber = entityNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public abstract int getCount();

    public long getGid() {
        return gid;
    }

    public long getTimestap() {
        return timestap;
    }
}
