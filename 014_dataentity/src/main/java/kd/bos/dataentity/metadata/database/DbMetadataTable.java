/*
 * Describes one table as plain data: its columns, the columns taking the key, version, sequence
 * and locale roles, full-text index settings, sort column names, relations and the child tables
 * beneath it. Every collection getter returns the live object, so a builder fills the table by
 * adding to those collections. The single-column roles use plain setters and stay null until set.
 * The table's entity type map can only be set from inside this package.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A table an entity type (or entry, or reference) maps to: its columns, its key, version, sequence
 * and language columns, its sort columns, its relation to the parent table and its child tables.
 */
public class DbMetadataTable extends DbMetadataBase {
    private static final long serialVersionUID = -4395617468466632087L;

    private final DbMetadataColumnCollection columns = new DbMetadataColumnCollection();
    private DbMetadataColumn primaryKey;
    private DbMetadataColumn versionColumn;
    private DbMetadataColumn seq;
    private DbMetadataColumn localeColumn;
    /**
     * Kept separately from localeColumn; setting one does not set the other.
     */
    private boolean locale;
    private String fullIndexName;
    private String billNo;
    /**
     * A LinkedHashMap, so iterating the indexed properties follows the order they were put in.
     */
    private final Map<String, ISimpleProperty> fullIndexProperties = new LinkedHashMap<>();
    private final List<String> sortColumns = new ArrayList<>();
    private final List<DbMetadataRelation> relations = new ArrayList<>();
    /**
     * Null until set; this class never adds the parent relation to relations, so the two are kept
     * apart.
     */
    private DbMetadataRelation parentRelation;
    private final DbMetadataCollection<DbMetadataTable> childTables = new DbMetadataCollection<>();
    /**
     * Transient: after Java deserialization this field is null, while the columns, relations and
     * child tables are serialized with the table.
     */
    private transient DataEntityTypeMap dataEntityTypeMap;

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DbMetadataColumn primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DbMetadataColumn getVersionColumn() {
        return versionColumn;
    }

    public void setVersionColumn(DbMetadataColumn versionColumn) {
        this.versionColumn = versionColumn;
    }

    public DbMetadataColumn getSeq() {
        return seq;
    }

    public void setSeq(DbMetadataColumn seq) {
        this.seq = seq;
    }

    public DbMetadataColumn getLocaleColumn() {
        return localeColumn;
    }

    public void setLocaleColumn(DbMetadataColumn localeColumn) {
        this.localeColumn = localeColumn;
    }

    /**
     * True for the table of an entity's language rows.
     */
    public boolean isLocale() {
        return locale;
    }

    public void setLocale(boolean locale) {
        this.locale = locale;
    }

    public String getFullIndexName() {
        return fullIndexName;
    }

    public void setFullIndexName(String fullIndexName) {
        this.fullIndexName = fullIndexName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * The full-text indexed properties by column name.
     */
    public Map<String, ISimpleProperty> getFullIndexProperties() {
        return fullIndexProperties;
    }

    public List<String> getSortColumns() {
        return sortColumns;
    }

    public List<DbMetadataRelation> getRelations() {
        return relations;
    }

    public DbMetadataRelation getParentRelation() {
        return parentRelation;
    }

    public void setParentRelation(DbMetadataRelation parentRelation) {
        this.parentRelation = parentRelation;
    }

    public DbMetadataCollection<DbMetadataTable> getChildTables() {
        return childTables;
    }

    public DataEntityTypeMap getDataEntityTypeMap() {
        return dataEntityTypeMap;
    }

    void setDataEntityTypeMap(DataEntityTypeMap dataEntityTypeMap) {
        this.dataEntityTypeMap = dataEntityTypeMap;
    }
}
