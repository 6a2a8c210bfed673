package kd.bos.orm.datasync;

import java.util.List;

/**
 * The rows a delete removed from a table, for data sync: the table, its entity and the rows' keys.
 */
public class DeleteDataSyncValue extends DataSyncValue {
    private static final long serialVersionUID = 1L;

    private final List<Object> oids;

    public DeleteDataSyncValue(String tableName, String entityNumber, List<Object> oids) {
        super(tableName, entityNumber);
        this.oids = oids;
    }

    public List<Object> getOids() {
        return oids;
    }

    @Override
    public int getCount() {
        return oids.size();
    }
}
