package kd.bos.xdb.tablemanager.meta;

import java.util.List;

/**
 * Reads a table's structure and writes the DDL that copies it, for one database type.
 */
public interface Imeta {
	List<Column> queryColumns(String table);

	String createTableSql(String table, List<Column> columns);

	PkInfo queryPkInfo(String table);

	String createPkIndexSql(String table, PkInfo pkInfo);

	/**
	 * The DDL of likeTable's secondary indexes (not its primary key) for table.
	 */
	List<CreateIndexSqlInfo> createIndexSql(String table, String likeTable, PkInfo pkInfo);

	CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo);

	List<IndexInfo> queryIndexInfos(String table);

	void dropIndex(String table, String indexName);

	void dropPkIndex(String table, String indexName);
}
