package kd.bos.algo.dataset.cache;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Keeps DataSets in a cache storage, page by page: written at once (save) or row by row (open,
 * append, finish), read back a range of rows at a time.
 */
public interface DataSetCacheSpi {

	void open(RowMeta rowMeta, CacheHint hint);

	void append(Iterator<Row> iter);

	void append(Row row);

	DataSetCacheMeta finish();

	DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint);

	/**
	 * Null when the storage holds no such cache.
	 */
	DataSetCacheMeta getMeta(String id);

	void delete(DataSetCacheMeta meta);

	void delete(String id);

	List<Row> getList(DataSetCacheMeta meta, int begin, int length);
}
