/*
 * Holds one table's mapping: the table name and language flag are fixed at construction, the
 * entity name is set later, and FieldMeta entries are collected by column name.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mapped table: its entity, whether it is a language table, and its fields by column name.
 */
public class TableMeta {
    private final String tableName;
    private final boolean multLangTable;
    private String entityName;
    /**
     * Keyed by FieldMeta.getFiledName(); LinkedHashMap keeps the order in which fields were added,
     * and getFields returns them in that order.
     */
    private final Map<String, FieldMeta> fields = new LinkedHashMap<>();

    public TableMeta(String tableName, boolean multLangTable) {
        this.tableName = tableName;
        this.multLangTable = multLangTable;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isMultLangTable() {
        return multLangTable;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public FieldMeta getField(String filedName) {
        return fields.get(filedName);
    }

    /**
     * A field with a column name already present replaces the earlier one but keeps the earlier
     * one's position; the key is read once here, so renaming the field afterwards leaves it under
     * its old name.
     */
    public void addField(FieldMeta field) {
        fields.put(field.getFiledName(), field);
    }

    /**
     * A new array is built on each call, so changing it leaves the map alone; a table without
     * fields gives a zero-length array.
     */
    public FieldMeta[] getFields() {
        return fields.values().toArray(new FieldMeta[0]);
    }
}
