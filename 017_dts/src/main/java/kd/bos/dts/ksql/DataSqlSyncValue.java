package kd.bos.dts.ksql;

import kd.bos.orm.datasync.DataSyncValue;

/**
 * A write captured from the SQL that made it: the table, its entity and how many rows.
 */
public class DataSqlSyncValue extends DataSyncValue {
    private static final long serialVersionUID = 1L;

    private final int count;

    public DataSqlSyncValue(String tableName, String entityNumber, int count) {
        super(tableName, entityNumber);
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }
}
