/*
 * Describes one index of a table: its name, whether it is unique, its key columns and the DDL that
 * recreates it. MySQLMetaImpl.queryIndexInfos fills it from one statistics row per column.
 * MySQLMetaImpl.queryPkInfo copies the primary key's columns into a PkInfo. addIndex turns it back
 * into a CREATE INDEX statement.
 */
package kd.bos.archive.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of a table: name, uniqueness, columns and the statement that creates it.
 */
public class IndexInfo {
    private String indexName;
    private boolean unique;
    private String createIndexSql;
    /**
     * Columns in key order, in the order addIndexColumn was called. The list is never replaced, so
     * readers see later additions.
     */
    private final List<IndexColumnString> columnNameList = new ArrayList<>(2);

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }

    public void addIndexColumn(IndexColumnString column) {
        columnNameList.add(column);
    }

    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }
}
