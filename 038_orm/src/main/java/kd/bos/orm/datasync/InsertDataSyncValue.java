/*
 * Holds the data of one batch insert for data sync. The constructor fixes the table, the entity
 * and the locale flag. The setters then fill in the column names, the key names, the row values
 * and the count before the value is handed on. The column list belongs to this object and is
 * refilled only by setColumnsLs.
 */
package kd.bos.orm.datasync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * The rows a batch insert wrote to a table, for data sync: the table, its entity, the columns (by
 * name), the rows' values, the key columns.
 */
public class InsertDataSyncValue extends DataSyncValue {
    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor; no setter changes it, and isLocale only reads it back.
     */
    private final boolean locale;
    private final List<String> columns = new ArrayList<>();
    private String pkName;
    private String parentPkName;
    private List<Object[]> rows;
    private String mainPKName;
    private int count;

    public InsertDataSyncValue(String tableName, String entityNumber, boolean locale) {
        super(tableName, entityNumber);
        this.locale = locale;
    }

    /**
     * Clears the list first, so a second call replaces the names instead of adding to them; only
     * each column's name is kept, in the array's order.
     */
    public void setColumnsLs(DbMetadataColumn[] columns, String pkName, String parentPkName) {
        this.columns.clear();
        for (DbMetadataColumn c : columns) {
            this.columns.add(c.getName());
        }
        this.pkName = pkName;
        this.parentPkName = parentPkName;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public void setMainPKName(String mainPKName) {
        this.mainPKName = mainPKName;
    }

    /**
     * The count is stored, not derived from rows, so getCount returns 0 until setCount is called,
     * whatever rows holds.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public boolean isLocale() {
        return locale;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getPkName() {
        return pkName;
    }

    public String getParentPkName() {
        return parentPkName;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public String getMainPKName() {
        return mainPKName;
    }

    public int getCount() {
        return count;
    }
}
