package kd.bos.orm.datasync;

import java.util.List;

/**
 * The rows a delete removed from a table, for data sync: the table, its entity and the rows' keys.
 */
public class DeleteDataSyncValue extends DataSyncValue {
    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String entityNumber;
    private final List<Object> oids;

    public DeleteDataSyncValue(String tableName, String entityNumber, List<Object> oids) {
        this.tableName = tableName;
        this.entityNumber = entityNumber;
        this.oids = oids;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    public List<Object> getOids() {
        return oids;
    }

    @Override
    public int getCount() {
        return oids.size();
    }
}
