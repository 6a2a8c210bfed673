/*
 * Holds the name chosen for a new index together with the CREATE INDEX statement that builds it.
 * MySQLMetaImpl.createIndexSql returns one of these for each non-primary index of the source
 * table.
 */
package kd.bos.archive.tablemanager.meta;

/**
 * The statement that creates one index on a copied table.
 */
public class CreateIndexSqlInfo {
    private String indexName;
    private String createIndexSql;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }
}
