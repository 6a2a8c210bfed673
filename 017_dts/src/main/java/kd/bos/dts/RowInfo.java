package kd.bos.dts;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One row to apply at a destination: its kind (insert, update, delete), table, entity, key and
 * column values (by lower-case column name).
 */
public class RowInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private String table;
    private String entityNumber;
    private Object key;
    private Map<String, Object> data = new HashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
