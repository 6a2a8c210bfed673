/*
 * Pairs an index name with the full CREATE INDEX statement for it. Both are fixed at construction,
 * so they always describe the same index.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * The DDL that creates one index.
 */
public class CreateIndexSqlInfo {
	private final String indexName;
	private final String createIndexSql;

	public CreateIndexSqlInfo(String indexName, String createIndexSql) {
		this.indexName = indexName;
		this.createIndexSql = createIndexSql;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getCreateIndexSql() {
		return createIndexSql;
	}
}
