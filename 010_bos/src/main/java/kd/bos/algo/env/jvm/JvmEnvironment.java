/*
 * Implements Algo's factory methods for local execution. Inputs become an InputDataSet, and rows
 * given to a builder go into a sequence store that build() wraps in a StoreDataSet. Hash tables
 * are built on a key field index, and cached data sets are looked up by id. The DataSets it
 * creates carry this environment, so the data sets derived from them share it.
 */
package kd.bos.algo.env.jvm;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.HashTable;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.hashjoin.HashTableFactory;
import kd.bos.algo.dataset.input.InputDataSet;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreDataSet;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.env.Environment;

/**
 * The Algo that runs DataSets in this JVM, on its heap and its temporary files.
 */
public class JvmEnvironment extends Algo implements Environment {

	private final String name;

	public JvmEnvironment(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DataSet createDataSet(Input... inputs) {
		if (inputs == null || inputs.length == 0) {
			throw new AlgoException("Inputs is empty.");
		}
		return new InputDataSet(this, inputs);
	}

	@Override
	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		// Each builder gets its own store. Both append methods write to it, and build() hands it
		// to the StoreDataSet.
		final Store store = StoreFactory.createSequenceStore(rowMeta);
		return new DataSetBuilder() {
			@Override
			public DataSetBuilder append(Row row) {
				store.write(row);
				return this;
			}

			@Override
			public DataSetBuilder append(Object[] values) {
				// Raw values become a row of the builder's row meta before they are written.
				store.write(RowFactory.createRow(rowMeta, values));
				return this;
			}

			@Override
			public DataSet build() {
				return new StoreDataSet(JvmEnvironment.this, store);
			}
		};
	}

	@Override
	public HashTable createHashTable(DataSet dataSet, String keyField) {
		// Resolves keyField to its column index in the data set's own row meta before the table is
		// built.
		return HashTableFactory.createHashTable(dataSet, dataSet.getRowMeta().getFieldIndex(keyField));
	}

	@Override
	public CachedDataSet getCacheDataSet(String cacheId) {
		return CachedDataSetBuilder.get(cacheId);
	}
}
