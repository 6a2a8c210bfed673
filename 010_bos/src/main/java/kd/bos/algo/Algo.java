package kd.bos.algo;

import kd.bos.algo.env.jvm.JvmEnvironment;

/**
 * Entry to the dataset engine: creates DataSets from inputs, builders, hash tables and reads
 * cached DataSets. Each named Algo is the environment its DataSets run in.
 */
public abstract class Algo {

	public static Algo create(String name) {
		return new JvmEnvironment(name);
	}

	public abstract String getName();

	/**
	 * Several inputs of one row meta are read in parallel.
	 */
	public abstract DataSet createDataSet(Input... inputs);

	public abstract DataSetBuilder createDataSetBuilder(RowMeta rowMeta);

	public abstract HashTable createHashTable(DataSet dataSet, String keyField);

	/**
	 * Null when no cache has that id.
	 */
	public abstract CachedDataSet getCacheDataSet(String cacheId);
}
