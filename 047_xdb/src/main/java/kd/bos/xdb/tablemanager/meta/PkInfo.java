package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A table's primary key; the name is null when the table has none.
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

	public List<IndexColumnString> getColumnNameList() {
		return columnNameList;
	}
}
