/*
 * Holds a table's primary key: a name set once known, and its columns with their sort direction,
 * kept in the order they are added.
 */
package kd.bos.archive.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A table's primary key: its name and columns.
 */
public class PkInfo {
    private String indexName;
    private final List<IndexColumnString> columnNameList = new ArrayList<>(2);

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * Appends without checking for duplicates, so the list follows call order.
     */
    public void addColumn(String column, boolean asc) {
        columnNameList.add(new IndexColumnString(column, asc));
    }

    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }
}
