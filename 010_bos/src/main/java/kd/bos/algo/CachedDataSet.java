package kd.bos.algo;

import java.util.List;

/**
 * A DataSet kept in a cache storage under an id, read back a page (a range of rows) at a time.
 */
public interface CachedDataSet {

	String getCacheId();

	RowMeta getRowMeta();

	int getRowCount();

	List<Row> getList(int start, int length);

	/**
	 * All its rows as a DataSet of the given Algo.
	 */
	DataSet toDataSet(Algo algo);

	/**
	 * Writes rows into a new cache.
	 */
	interface Builder {

		void append(Row row);

		CachedDataSet build();
	}
}
