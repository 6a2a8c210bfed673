/*
 * Writes rows into a DataSetCacheSpi and wraps the spi, together with the meta it returns, as a
 * CachedDataSet. The constructor opens the spi, append passes rows through, and build finishes it.
 * CachedDataSetImpl then reads rows back through the same spi by offset.
 */
package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.cache.kv.KVSpiImpl;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.storage.FileKVStorage;

/**
 * Writes rows into a cache of the hint's storage type ("file": the FileKVStorage) and gives the
 * CachedDataSet; get() opens a cached DataSet by its id.
 */
public class CachedDataSetBuilder implements CachedDataSet.Builder {

	private final DataSetCacheSpi spi;

	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
		this.spi = createSpi(hint.getStorageType());
		// Opened here, so append may be called as soon as the builder exists.
		spi.open(rowMeta, hint);
	}

	static DataSetCacheSpi createSpi(String storageType) {
		// Any storage type other than FileKVStorage.NAME fails with an AlgoException.
		if (FileKVStorage.NAME.equals(storageType)) {
			return new KVSpiImpl(FileKVStorage.get());
		}
		throw AlgoException.create("Not supported cache storage type: %s", storageType);
	}

	@Override
	public void append(Row row) {
		spi.append(row);
	}

	@Override
	public CachedDataSet build() {
		return new CachedDataSetImpl(spi, spi.finish());
	}

	/**
	 * The cached DataSet of an id, or null.
	 */
	public static CachedDataSet get(String cacheId) {
		// Looks up only in the file storage, the one type createSpi supports.
		DataSetCacheSpi spi = createSpi(FileKVStorage.NAME);
		DataSetCacheMeta meta = spi.getMeta(cacheId);
		return meta == null ? null : new CachedDataSetImpl(spi, meta);
	}

	/** A cached DataSet read through its spi. */
	static class CachedDataSetImpl implements CachedDataSet {
		private final DataSetCacheSpi spi;
		private final DataSetCacheMeta meta;

		CachedDataSetImpl(DataSetCacheSpi spi, DataSetCacheMeta meta) {
			this.spi = spi;
			this.meta = meta;
		}

		@Override
		public String getCacheId() {
			return meta.getId();
		}

		@Override
		public RowMeta getRowMeta() {
			return meta.getRowMeta();
		}

		@Override
		public int getRowCount() {
			return meta.getRowCount();
		}

		@Override
		public List<Row> getList(int start, int length) {
			// start is a row offset and length a row count, both passed to the spi unchanged.
			return spi.getList(meta, start, length);
		}

		@Override
		public DataSet toDataSet(Algo algo) {
			List<Object[]> rows = new ArrayList<>();
			// Reads every row into memory at once and rebuilds a DataSet from their value arrays,
			// which may be the rows' own arrays.
			for (Row row : getList(0, meta.getRowCount())) {
				rows.add(((AbstractRow) row).values());
			}
			return algo.createDataSet(new CollectionInput(meta.getRowMeta(), rows));
		}
	}
}
