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

	/**
	 * The rows of a JDBC result (read to its end) under the row meta.
	 */
	public DataSet createDataSet(java.sql.ResultSet rs, RowMeta rowMeta) {
		java.util.List<Object[]> rows = new java.util.ArrayList<>();
		try {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (java.sql.SQLException e) {
			throw new AlgoException(e);
		}
		return createDataSet(new kd.bos.algo.input.CollectionInput(rowMeta, rows));
	}

	/**
	 * The rows an iterator gives under the row meta.
	 */
	public DataSet createDataSet(java.util.Iterator<Object[]> it, RowMeta rowMeta) {
		java.util.List<Object[]> rows = new java.util.ArrayList<>();
		it.forEachRemaining(rows::add);
		return createDataSet(new kd.bos.algo.input.CollectionInput(rowMeta, rows));
	}

	/**
	 * The rows of a collection under the row meta.
	 */
	public DataSet createDataSet(java.util.Collection<Object[]> rows, RowMeta rowMeta) {
		return createDataSet(new kd.bos.algo.input.CollectionInput(rowMeta, new java.util.ArrayList<>(rows)));
	}

	public abstract HashTable createHashTable(DataSet dataSet, String keyField);

	/**
	 * Null when no cache has that id.
	 */
	public abstract CachedDataSet getCacheDataSet(String cacheId);
}
