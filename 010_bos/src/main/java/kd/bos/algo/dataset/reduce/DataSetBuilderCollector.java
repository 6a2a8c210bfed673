/*
 * Appends each collected row's values to the wrapped builder; getResultDataSet builds the DataSet
 * from the rows appended up to that call.
 */
package kd.bos.algo.dataset.reduce;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * Collects a reduce function's rows into a DataSetBuilder.
 */
public class DataSetBuilderCollector implements Collector {

	private final DataSetBuilder builder;

	public DataSetBuilderCollector(DataSetBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void collect(RowX row) {
		builder.append(row.values());
	}

	public DataSet getResultDataSet() {
		return builder.build();
	}
}
