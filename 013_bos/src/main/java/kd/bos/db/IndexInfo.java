package kd.bos.db;

import java.util.List;

/**
 * An index of a table: its name and its fields in index order, each with its sort order.
 */
public class IndexInfo {
    private final String indexName;
    private final List<IndexFieldInfo> indexFieldInfos;

    public IndexInfo(String indexName, List<IndexFieldInfo> indexFieldInfos) {
        this.indexName = indexName;
        this.indexFieldInfos = indexFieldInfos;
    }

    public String getIndexName() {
        return indexName;
    }

    public List<IndexFieldInfo> getIndexFieldInfos() {
        return indexFieldInfos;
    }

    public void addIndexFieldInfo(IndexFieldInfo info) {
        indexFieldInfos.add(info);
    }

    @Override
    public String toString() {
        return indexName + indexFieldInfos;
    }

    /**
     * A field of an index and its sort order (ASC or DESC).
     */
    public static class IndexFieldInfo {
        private final String fieldName;
        private final String sortType;

        public IndexFieldInfo(String fieldName, String sortType) {
            this.fieldName = fieldName;
            this.sortType = sortType;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getSortType() {
            return sortType;
        }

        @Override
        public String toString() {
            return fieldName + ' ' + sortType;
        }
    }
}
