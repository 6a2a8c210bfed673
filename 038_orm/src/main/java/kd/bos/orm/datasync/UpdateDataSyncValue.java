/*
 * Holds the data of one batch update for data sync. The constructor fixes the table, the entity
 * and the locale flag; setters fill the rest. setColumnsLs replaces the column names and addColumn
 * appends one more. The key columns given as DbMetadataColumn are kept only by name. The *Str
 * setters store a separate string beside each of those names. The row values, the table keys and
 * the entity keys are kept as the lists passed in.
 */
package kd.bos.orm.datasync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * The rows a batch update wrote to a table, for data sync: the table, its entity, the columns (by
 * name), the rows' values, the rows' keys and, for language rows, their owners' keys.
 */
public class UpdateDataSyncValue extends DataSyncValue {
    private static final long serialVersionUID = 1L;

    private final boolean locale;
    private final List<String> columns = new ArrayList<>();
    private List<Object[]> rows;
    private List<Object> tableOids;
    private String tablePkField;
    private String tablePkFieldStr;
    private String mainPKName;
    private String entityPkField;
    private String entityPkFieldStr;
    private List<Object> entityOids;
    private int count;

    public UpdateDataSyncValue(String tableName, String entityNumber, boolean locale) {
        super(tableName, entityNumber);
        this.locale = locale;
    }

    /**
     * Clears before refilling, so a later addColumn appends after these names, and calling this
     * after addColumn drops the names added earlier.
     */
    public void setColumnsLs(DbMetadataColumn[] columns) {
        this.columns.clear();
        for (DbMetadataColumn c : columns) {
            this.columns.add(c.getName());
        }
    }

    /**
     * No duplicate check: a name already in the list is listed twice.
     */
    public void addColumn(DbMetadataColumn column) {
        columns.add(column.getName());
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public void setTableOids(List<Object> tableOids) {
        this.tableOids = tableOids;
    }

    /**
     * Only the column's name is kept; a null column fails here with a NullPointerException, and so
     * does setEntityPkField.
     */
    public void setTablePkField(DbMetadataColumn tablePkField) {
        this.tablePkField = tablePkField.getName();
    }

    public void setTablePkFieldStr(String tablePkFieldStr) {
        this.tablePkFieldStr = tablePkFieldStr;
    }

    public void setMainPKName(String mainPKName) {
        this.mainPKName = mainPKName;
    }

    public void setEntityPkField(DbMetadataColumn entityPkField) {
        this.entityPkField = entityPkField.getName();
    }

    public void setEntityPkFieldStr(String entityPkFieldStr) {
        this.entityPkFieldStr = entityPkFieldStr;
    }

    public void setEntityOids(List<Object> entityOids) {
        this.entityOids = entityOids;
    }

    /**
     * As in the insert value, the count is stored, not computed from rows or tableOids, and stays
     * 0 until set.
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

    public List<Object[]> getRows() {
        return rows;
    }

    public List<Object> getTableOids() {
        return tableOids;
    }

    public String getTablePkField() {
        return tablePkField;
    }

    public String getTablePkFieldStr() {
        return tablePkFieldStr;
    }

    public String getMainPKName() {
        return mainPKName;
    }

    public String getEntityPkField() {
        return entityPkField;
    }

    public String getEntityPkFieldStr() {
        return entityPkFieldStr;
    }

    public List<Object> getEntityOids() {
        return entityOids;
    }

    public int getCount() {
        return count;
    }
}
