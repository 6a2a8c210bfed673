package kd.bos.algo;

/**
 * Collects rows into a new DataSet.
 */
public interface DataSetBuilder {

	DataSetBuilder append(Row row);

	DataSetBuilder append(Object[] values);

	DataSet build();
}
