package kd.bos.algo.dataset.cache;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * What a cache storage keeps about one cached DataSet: its id, row meta, row count, page size
 * and storage.
 */
public interface DataSetCacheMeta extends Serializable {

	String getId();

	RowMeta getRowMeta();

	int getRowCount();

	int getPageSize();

	String getStorageType();
}
