/*
 * Describes one secondary index by its name, uniqueness, catalog type code and ordered columns.
 * The catalog reader fills it one column per index row.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A secondary index of a table; its column list stays null until a column is added.
 */
public class IndexInfo {
	private String indexType;
	private String indexName;
	private boolean unique;
	private String createIndexSql;
	private List<IndexColumnString> columnNameList;

	public String getIndexType() {
		return indexType;
	}

	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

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

	/**
	 * Returns the live list, or null for an index that has no columns yet, so callers must check
	 * before iterating.
	 */
	public List<IndexColumnString> getColumnNameList() {
		return columnNameList;
	}

	public void addIndexColumn(IndexColumnString column) {
		// The list is created lazily on the first add, and the order of additions becomes the
		// column order in the generated DDL.
		if (columnNameList == null) {
			columnNameList = new ArrayList<>(2);
		}
		columnNameList.add(column);
	}
}
