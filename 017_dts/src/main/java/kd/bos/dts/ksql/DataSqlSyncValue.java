package kd.bos.dts.ksql;

import kd.bos.orm.datasync.DataSyncValue;

/**
 * A write captured from the SQL that made it: the table, its entity and how many rows.
 */
public class DataSqlSyncValue extends DataSyncValue {
    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String entityNumber;
    private final int count;

    public DataSqlSyncValue(String tableName, String entityNumber, int count) {
        this.tableName = tableName;
        this.entityNumber = entityNumber;
        this.count = count;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public int getCount() {
        return count;
    }
}
