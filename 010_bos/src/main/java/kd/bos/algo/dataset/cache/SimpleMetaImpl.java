/*
 * Holds the five values a cache storage records about one cached DataSet; all are set once in the
 * constructor and only read back through the getters.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.RowMeta;

/**
 * A DataSetCacheMeta of plain values.
 */
public class SimpleMetaImpl implements DataSetCacheMeta {

	private static final long serialVersionUID = 6217905934925592014L;

	private final String id;
	private final RowMeta rowMeta;
	private final int rowCount;
	private final int pageSize;
	private final String storageType;

	/**
	 * No value is checked here, so a null id or row meta, or a zero page size, is kept exactly as
	 * given.
	 */
	public SimpleMetaImpl(String id, RowMeta rowMeta, int rowCount, int pageSize, String storageType) {
		this.id = id;
		this.rowMeta = rowMeta;
		this.rowCount = rowCount;
		this.pageSize = pageSize;
		this.storageType = storageType;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public String getStorageType() {
		return storageType;
	}
}
